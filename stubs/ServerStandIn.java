// Stand-in for the app's server (not the real one): serves the hub page webapp/, plain game pages,
// api/get_config.php and api/get_prediction.php. Activation is a purchase, so no device is ever activated.
// Start from the project root: java stubs/ServerStandIn.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class ServerStandIn {
    static final Properties settings = new Properties();

    public static void main(String[] args) throws IOException {
        try (Reader r = new FileReader("stubs/settings.properties", StandardCharsets.UTF_8)) { settings.load(r); }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/webapp/", ex -> send(ex, "text/html", hub()));
        server.createContext("/games/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/games/".length());
            send(ex, "text/html", "<html><body><h1>" + name + "</h1><p>Game table.</p></body></html>");
        });
        server.createContext("/api/get_config.php", ex -> {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (q.getOrDefault("device_id", "").isEmpty()) {
                send(ex, "application/json", "{\"status\":\"error\",\"message\":\"device_id required\"}");
                return;
            }
            send(ex, "application/json", "{\"floating\":false,\"telegram\":\"" + settings.getProperty("telegram")
                    + "\",\"register_amount\":" + Integer.parseInt(settings.getProperty("register_amount").trim()) + "}");
        });
        server.createContext("/api/get_prediction.php", ex -> {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String message = f.getOrDefault("device_id", "").isEmpty() ? "device_id required"
                    : f.getOrDefault("game", "").isEmpty() ? "game required"
                    : "Device not activated. Deposit ₹" + settings.getProperty("register_amount").trim() + " to unlock signals";
            send(ex, "application/json", "{\"status\":\"error\",\"message\":\"" + message + "\"}");
        });
        server.start();
        System.out.println("Server stand-in on port " + args[0]);
    }

    static String hub() {
        String game = "<li><a href=\"#\" onclick=\"AndroidBridge.openSiteWithFloat(location.origin + '/games/%s', '%s',"
                + " AndroidBridge.getDeviceId()); return false;\">%s</a></li>";
        return "<html><body><h1>LZR Hub</h1><ul>"
                + String.format(game, "aviator", "Aviator", "Aviator")
                + String.format(game, "chicken", "Chicken Road", "Chicken Road")
                + String.format(game, "wingo", "Win Go", "Win Go")
                + "</ul><a href=\"#\" onclick=\"AndroidBridge.openServerSettings(); return false;\">Server settings</a>"
                + " <a href=\"#\" onclick=\"AndroidBridge.openExternal('" + settings.getProperty("telegram")
                + "'); return false;\">Support</a><p id=\"v\"></p>"
                + "<script>document.getElementById('v').textContent = 'App ' + AndroidBridge.getAppVersion();</script>"
                + "</body></html>";
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void send(HttpExchange ex, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
