/*
 * Tests MainActivity under Robolectric against a local HTTP server. The server answers the config
 * and prediction endpoints from the mutable config and prediction strings and records each
 * request. Each test saves a base URL and builds the activity. It then stands in for the WebView
 * engine by calling the WebViewClient and WebChromeClient callbacks itself, and for a user by
 * clicking views, pressing dialog buttons, dispatching touches and invoking the AndroidBridge
 * object by reflection. settle(), borrowed from AppLauncher, joins the app's worker threads and
 * idles the main looper, so each assertion sees the screen after the server's answers arrived.
 */
package com.pelberix.turbotool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The base URL expected whenever the saved one is reset. The tests only compare against it;
     * nothing here fetches it.
     */
    static final String DEFAULT = "https://server.example/";

    HttpServer server;
    String base;
    /**
     * Replies the server sends, volatile because tests change them on the test thread while server
     * threads read them. Tests that expect an ACTIVE badge turn floating to true with
     * replace("false", "true").
     */
    volatile String config = "{\"floating\":false,\"telegram\":\"https://t.me/lzr_test\",\"register_amount\":750}";
    volatile String prediction = "{\"status\":\"success\",\"prediction\":\"2.15x\",\"limit_left\":3}";
    /**
     * Every answered request in arrival order, as "GET <query>" or "POST <body>"; handlers add to
     * it from server threads under its own lock.
     */
    final List<String> requests = new ArrayList<>();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;

    @Before
    public void startServer() throws Exception {
        String host = InetAddress.getLocalHost().getHostName();
        server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        // The config endpoint is logged with its raw query, e.g. "GET device_id=hub-device"; the
        // prediction endpoint is logged with its form body.
        server.createContext("/api/get_config.php", ex -> answer(ex, "GET " + ex.getRequestURI().getRawQuery(), config));
        server.createContext("/api/get_prediction.php", ex -> answer(ex,
                "POST " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), prediction));
        server.start();
        base = "http://" + host + ":" + server.getAddress().getPort() + "/";
    }

    /**
     * Records the request, then always replies 200 with body and its exact byte length. The
     * recorded text is the only sign of which endpoint was hit.
     */
    void answer(com.sun.net.httpserver.HttpExchange ex, String request, String body) throws java.io.IOException {
        synchronized (requests) { requests.add(request); }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The fake WebView provider installed by installEngineFileChooserResult sits in a static
        // field. It is cleared after every test so later tests start without it.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
    }

    // ── helpers: start as the app is started, play the WebView engine and a person's hands ──

    void start(String savedBase) {
        // Must be written before building, because the activity reads the saved base during
        // setup().
        RuntimeEnvironment.getApplication().getSharedPreferences("lzr_turbo_prefs", Context.MODE_PRIVATE)
                .edit().putString("base_url", savedBase).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = (WebView) root().getChildAt(0);
        // setup() only asks the WebView to load the hub; no engine runs, so the finished-load
        // callbacks are delivered here by hand.
        pageLoaded();
    }

    /**
     * The activity's top container: the WebView at index 0 and the page progress bar at index 1
     * (see progressBarShowsWhileLoading).
     */
    ViewGroup root() { return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }

    ShadowWebView web() { return shadowOf(webView); }

    /** The engine's callbacks of a finished load of the last URL the WebView was asked for. */
    void pageLoaded() {
        // Replays the URL recorded by the last loadUrl without fetching it, unlike
        // AppLauncher.load, so the callbacks follow even for hosts that cannot be reached.
        String url = web().getLastLoadedUrl();
        web().getWebViewClient().onPageStarted(webView, url, null);
        web().getWebChromeClient().onProgressChanged(webView, 100);
        web().getWebViewClient().onPageFinished(webView, url);
    }

    /** Waits for the app's HTTP threads to answer, then runs the main looper. */
    void settle() throws InterruptedException {
        // Loops until a pass finds no worker thread alive, so requests started from callbacks of
        // earlier requests also finish.
        while (AppLauncher.runAppThreads()) { }
    }

    void tap(String text) throws InterruptedException {
        // Matches the exact, untrimmed text, unlike AppLauncher.find, and may pick a hidden view;
        // the test fails when no view has the text.
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        settle();
    }

    boolean shows(String text) {
        // Checks only the first view with that text in depth-first order; if that one is hidden,
        // the result is false even when another match is visible.
        View v = find(activity.getWindow().getDecorView(), text);
        return v != null && v.isShown();
    }

    Object bridge(String method, Object... args) throws Exception {
        Object bridge = web().getJavascriptInterface("AndroidBridge");
        // Picks the first declared method with that name whatever its parameter count. It settles
        // before returning, so requests the call starts are answered first; an unknown name fails
        // the test.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                settle();
                return result;
            }
        }
        throw new AssertionError(method);
    }

    void openGame(String title) throws Exception {
        // Called the way the hub page would call it, with device id hub-device, and then completes
        // the game load. The bridge acts only while the hub is the current page (see
        // bridgeServesTheHubPageOnly).
        bridge("openSiteWithFloat", base + "games/x", title, "hub-device");
        pageLoaded();
    }

    void mainFrameError() {
        // A main-frame error for whatever URL was last requested; the app answers it with the
        // overlay on the hub or a toast on a game site.
        web().getWebViewClient().onReceivedError(webView, AppLauncher.request(web().getLastLoadedUrl(), true), null);
    }

    AlertDialog dialog(String text) throws InterruptedException {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // A null text leaves the dialog's first field as the app filled it; otherwise the text
        // replaces it.
        if (text != null) ((EditText) AppLauncher.findEditText(d.getWindow().getDecorView())).setText(text);
        return d;
    }

    void press(AlertDialog d, int button) throws InterruptedException {
        // button is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL;
        // settling afterwards lets the resulting save or reload finish.
        d.getButton(button).performClick();
        settle();
    }

    String savedBase() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("lzr_turbo_prefs", Context.MODE_PRIVATE)
                .getString("base_url", null);
    }

    /**
     * The status badge is the header's second child, next to the title.
     */
    String badge() { return ((TextView) header().getChildAt(1)).getText().toString(); }

    /**
     * The header is the parent of the first text starting with ⚡, which is the game title, and the
     * panel is the header's parent. In minimiseExpandAndDragInsideScreen the panel's child 1 is
     * its body.
     */
    ViewGroup header() { return (ViewGroup) findStart(root(), "⚡").getParent(); }

    ViewGroup panel() { return (ViewGroup) header().getParent(); }

    static View findStart(View v, String prefix) { return find(v, text -> text.startsWith(prefix)); }

    static View find(View v, String text) { return find(v, text::equals); }

    /**
     * Depth-first search on the full, untrimmed text of every TextView, shown or not; the first
     * match wins.
     */
    static View find(View v, java.util.function.Predicate<String> match) {
        if (v instanceof TextView && match.test(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    // ── 1. Launch ──

    @Test
    public void launchShowsSplashStepsThenHub() {
        start(base);
        assertEquals(base + "webapp/", web().getLastLoadedUrl());
        View title = find(activity.getWindow().getDecorView(), "LZR TURBO");
        ViewGroup splash = (ViewGroup) title.getParent();
        // Splash children by index: 0 is the logo image, 3 the progress bar and 4 the status text;
        // the title's parent is the splash container.
        assertEquals(R.drawable.splash_logo, shadowOf(((ImageView) splash.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertTrue(shows("SECURE AI PREDICTION ENGINE v4.1.0"));
        ProgressBar bar = (ProgressBar) splash.getChildAt(3);
        int[] progress = {10, 45, 85, 100};
        String[] status = {"Initializing LZR Core...", "Loading Neural Modules...", "Connecting Secure Engine...", "Ready!"};
        // Steps are deltas, so the four states are due at 0, 400, 900 and 1400 ms after setup. The
        // splash then hides 400 ms later, at 1800 ms.
        long[] steps = {0, 400, 500, 500};
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(steps[i]));
            assertEquals(progress[i], bar.getProgress());
            assertEquals(status[i], ((TextView) splash.getChildAt(4)).getText().toString());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void savedLocalUrlIsResetToDefault() {
        // A saved localhost base is replaced by DEFAULT, both for the load and in the preference.
        start("http://localhost:8080/");
        assertEquals(DEFAULT + "webapp/", web().getLastLoadedUrl());
        assertEquals(DEFAULT, savedBase());
    }

    // ── 2. Server unreachable ──

    @Test
    public void hubLoadErrorShowsOverlayAndRetryReloads() throws Exception {
        start(base);
        // An error on a subresource (isForMainFrame false) must not show the overlay; only the
        // main-frame error below does.
        web().getWebViewClient().onReceivedError(webView, AppLauncher.request(base + "x.js", false), null);
        assertFalse(shows("SERVER UNREACHABLE"));
        mainFrameError();
        assertTrue(shows("SERVER UNREACHABLE"));
        assertTrue(findStart(root(), "Cannot reach: " + base).isShown());
        // Requests another URL first, so the last assertion proves Retry loaded the hub again
        // rather than finding the old value.
        webView.loadUrl("about:blank");
        tap("Retry Connection");
        assertFalse(shows("SERVER UNREACHABLE"));
        assertEquals(base + "webapp/", web().getLastLoadedUrl());
    }

    @Test
    public void gameSiteLoadErrorOnlyToasts() throws Exception {
        start(base);
        openGame("Aviator");
        // On a game site, a main-frame error leaves the overlay hidden and only shows a toast.
        mainFrameError();
        assertFalse(shows("SERVER UNREACHABLE"));
        assertEquals("Site failed to load. Check connection or tap ← LZR Hub.", ShadowToast.getTextOfLatestToast());
    }

    // ── 3. Server URL dialog ──

    @Test
    public void serverUrlDialogNormalisesSavesAndReloads() throws Exception {
        start(base);
        mainFrameError();
        tap("Change Server URL");
        press(dialog("my.server.test"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://my.server.test/", savedBase());
        assertEquals("https://my.server.test/webapp/", web().getLastLoadedUrl());
        assertFalse(shows("SERVER UNREACHABLE"));

        // A long press on the panel's hub button opens the same dialog; a blank entry saves
        // DEFAULT.
        find(root(), "← LZR Hub").performLongClick();
        press(dialog("  "), AlertDialog.BUTTON_POSITIVE);
        assertEquals(DEFAULT, savedBase());
    }

    @Test
    public void serverUrlDialogResetAndCancel() throws Exception {
        start(base);
        bridge("openServerSettings");
        // Negative cancels, so both the preference and the loaded URL stay as they were.
        press(dialog("http://other.test"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(base, savedBase());
        assertEquals(base + "webapp/", web().getLastLoadedUrl());

        bridge("openServerSettings");
        // Neutral resets to DEFAULT and reloads from it.
        press(dialog(null), AlertDialog.BUTTON_NEUTRAL);
        assertEquals(DEFAULT, savedBase());
        assertEquals(DEFAULT + "webapp/", web().getLastLoadedUrl());
    }

    // ── 4. JavaScript bridge ──

    @Test
    public void bridgeServesTheHubPageOnly() throws Exception {
        // Seeds ANDROID_ID so getDeviceId returns it; deviceIdFallsBackToModel covers the unset
        // case.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        start(base);
        assertEquals("abc123", bridge("getDeviceId"));
        assertEquals("4.1.0", bridge("getAppVersion"));
        bridge("openExternal", "https://example.org/help");
        assertEquals(Uri.parse("https://example.org/help"), shadowOf(activity).getNextStartedActivity().getData());

        // Two pages off the hub's origin, one differing by port and one by host. On both, every
        // bridge method must do nothing: a null device id, no intent, no dialog and no panel.
        String otherPort = base.replaceFirst(":\\d+/", ":1/");
        for (String page : new String[] {otherPort, "http://elsewhere.test:" + server.getAddress().getPort() + "/"}) {
            web().getWebViewClient().onPageStarted(webView, page, null);
            assertNull(bridge("getDeviceId"));
            bridge("openExternal", "https://example.org/help");
            bridge("openServerSettings");
            bridge("openSiteWithFloat", base + "games/x", "Aviator", "d");
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertFalse(shows("← LZR Hub"));
        }
    }

    @Test
    public void deviceIdFallsBackToModel() throws Exception {
        start(base);
        // With no ANDROID_ID, the id is android_ plus the model with each whitespace run turned
        // into one underscore, e.g. "Test  Phone" gives android_Test_Phone.
        assertEquals("android_" + android.os.Build.MODEL.replaceAll("\\s+", "_"), bridge("getDeviceId"));
    }

    // ── 5 and 6. Game site with the panel; activation check ──

    @Test
    public void gameOpensWithLockedPanelAndChecksAgain() throws Exception {
        start(base);
        openGame("Chicken Road");
        assertEquals(base + "games/x", web().getLastLoadedUrl());
        assertTrue(shows("← LZR Hub"));
        assertTrue(shows("⚡ Chicken Road"));
        // The first request is the config check, carrying the device id passed to
        // openSiteWithFloat. An inactive device then sees the register amount from config (750)
        // and a support button, but no game pills.
        assertEquals("GET device_id=hub-device", requests.get(0));
        assertEquals("● LOCKED", badge());
        assertTrue(shows("INACTIVE"));
        assertTrue(shows("Deposit ₹750 on MaanWin & play"));
        assertTrue(shows("Telegram Support"));
        assertFalse(shows("Aviator"));

        // Check Activation shows a toast and sends a second config request.
        tap("Check Activation");
        assertEquals("Checking activation status...", ShadowToast.getTextOfLatestToast());
        assertEquals(2, requests.size());
    }

    @Test
    public void gameIsPickedFromTheTitle() throws Exception {
        config = config.replace("false", "true");
        start(base);
        // For an activated device, opening a game also requests a prediction, requests.get(1),
        // with the game taken from the title. Aviator X gives aviator, Chicken Road gives chicken,
        // and both Win Go and null give wingo; a null title shows as LZR SIGNAL.
        String[][] cases = {{"Aviator X", "aviator"}, {"Chicken Road", "chicken"}, {"Win Go", "wingo"}, {null, "wingo"}};
        for (String[] c : cases) {
            requests.clear();
            openGame(c[0]);
            assertTrue(requests.get(1).endsWith("game=" + c[1]));
            assertTrue(shows("⚡ " + (c[0] == null ? "LZR SIGNAL" : c[0])));
            // Returns to the hub and completes its load, so the next openGame call comes from the
            // hub page.
            tap("← LZR Hub");
            pageLoaded();
        }
    }

    @Test
    public void badAnswerOrNoServerShowsError() throws Exception {
        // A config reply that is not JSON marks the badge ERROR. Later, with the server stopped,
        // the check fails the same way.
        config = "<html>not json</html>";
        start(base);
        openGame("Aviator");
        assertEquals("● ERROR", badge());
        assertTrue(shows("Connection error"));

        server.stop(0);
        tap("Check Activation");
        assertEquals("● ERROR", badge());
    }

    // ── 7. Get Next Signal ──

    @Test
    public void activatedSignalShowsPredictionAndCountsDown() throws Exception {
        config = config.replace("false", "true");
        start(base);
        openGame("Aviator");
        assertEquals("● ACTIVE", badge());
        assertTrue(shows("Get Next Signal"));
        assertFalse(shows("Telegram Support"));
        // The prediction request is a form body with the device id and the game picked from the
        // title.
        assertEquals("POST device_id=hub-device&game=aviator", requests.get(1));
        assertTrue(shows("2.15x"));
        // The prediction is valid for 45 s, counting down once a second on the main looper. It
        // expires 45 s after it arrived, which the two idles add up to.
        assertTrue(shows("Valid 45s • Quota left: 3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shows("Valid 44s • Quota left: 3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertTrue(shows("Cycle expired • Tap Get Next Signal"));
    }

    @Test
    public void refusedOrUnansweredSignal() throws Exception {
        config = config.replace("false", "true");
        // An error status shows LOCKED with the server's message. Later, with the server stopped,
        // a tap shows Network Error and leaves the button enabled.
        prediction = "{\"status\":\"error\",\"message\":\"Quota used up\"}";
        start(base);
        openGame("Win Go");
        assertTrue(shows("LOCKED"));
        assertTrue(shows("Quota used up"));

        server.stop(0);
        tap("Get Next Signal");
        assertTrue(shows("Network Error"));
        assertTrue(find(root(), "Get Next Signal").isEnabled());
    }

    // ── 8. Panel controls ──

    @Test
    public void pillsSwitchGameAndStopCountdown() throws Exception {
        config = config.replace("false", "true");
        start(base);
        openGame("Win Go");
        // Choosing a pill switches the game and stops the countdown: the hint is unchanged 2 s
        // later, and the next request names aviator.
        tap("Aviator");
        assertTrue(shows("Tap Get Next Signal (AVIATOR)"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shows("Tap Get Next Signal (AVIATOR)"));
        tap("Get Next Signal");
        assertTrue(requests.get(requests.size() - 1).endsWith("game=aviator"));
    }

    @Test
    public void minimiseExpandAndDragInsideScreen() throws Exception {
        start(base);
        openGame("Aviator");
        View body = panel().getChildAt(1);
        // Button texts include their spaces, " — " to minimise and " +" to expand, because find
        // matches exactly.
        tap(" — ");
        assertEquals(View.GONE, body.getVisibility());
        assertFalse(shows("● LOCKED"));
        tap(" +");
        assertEquals(View.VISIBLE, body.getVisibility());
        assertTrue(shows("● LOCKED"));

        tap(" — ");
        // A touch that moves only 3 px across and 4 px down counts as a tap on the header and
        // expands the panel.
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_UP, 103, 104);
        assertEquals(View.VISIBLE, body.getVisibility());

        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A large move is a drag whose end position is clamped inside the root: x at most root
        // width minus panel width, and y at least 0.
        touch(MotionEvent.ACTION_MOVE, 100000, -100000);
        touch(MotionEvent.ACTION_UP, 100000, -100000);
        assertEquals(root().getWidth() - panel().getWidth(), panel().getX(), 0.5f);
        assertEquals(0f, panel().getY(), 0.5f);
    }

    void touch(int action, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; settling after each event runs whatever the
        // handler posted.
        header().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        settle();
    }

    // ── 9. Telegram Support ──

    @Test
    public void telegramSupportOpensConfiguredUrl() throws Exception {
        start(base);
        openGame("Aviator");
        tap("Telegram Support");
        // The support button opens the URL from config as an ACTION_VIEW intent.
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(Uri.parse("https://t.me/lzr_test"), i.getData());
    }

    // ── 10. Links and downloads ──

    @Test
    public void linkRules() {
        start(base);
        WebViewClient client = web().getWebViewClient();
        // A plain https link stays in the WebView (false). The listed links and mailto: go to an
        // outside activity and are consumed (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://plain.test/page"));
        for (String external : new String[] {"https://t.me/chan", "https://wa.me/91", "mailto:a@b.test"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, external));
            assertEquals(Uri.parse(external), shadowOf(activity).getNextStartedActivity().getData());
        }
        // An intent: link becomes an intent with its scheme and the BROWSABLE category, while the
        // component named in the link is dropped.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;component=com.other/.Inner;end"));
        Intent fromWeb = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing", fromWeb.getScheme());
        assertNull(fromWeb.getComponent());
        assertTrue(fromWeb.hasCategory(Intent.CATEGORY_BROWSABLE));

        // With activity checking on, starting the unresolvable zxing intent fails, so
        // browser_fallback_url is loaded in the WebView. Without a fallback the link is still
        // consumed and nothing new loads.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Ffallback.test%2F;end"));
        assertEquals("https://fallback.test/", web().getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("https://fallback.test/", web().getLastLoadedUrl());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // A download is handed to an outside activity as a view of the file URL.
        web().getDownloadListener().onDownloadStart("https://files.test/a.apk", "ua", "", "application/octet-stream", 10);
        assertEquals(Uri.parse("https://files.test/a.apk"), shadowOf(activity).getNextStartedActivity().getData());
    }

    // ── 11. File upload ──

    @Test
    public void fileChooserHandsBackPickedFileOrNone() {
        start(base);
        // Must run before a chooser result is parsed, since the app's result handling goes through
        // the engine statics it installs.
        installEngineFileChooserResult();
        List<Object> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        WebChromeClient chrome = web().getWebChromeClient();
        // RESULT_OK with data yields a one-element array holding the picked URI; RESULT_CANCELED
        // yields null.
        assertTrue(chrome.onShowFileChooser(webView, callback, new Params()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertArrayEquals(new Uri[] {Uri.parse("content://files/1")}, (Uri[]) received.get(0));

        chrome.onShowFileChooser(webView, callback, new Params());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    /** The WebView engine's reading of a chooser's result, a host part that Robolectric lacks. */
    static void installEngineFileChooserResult() {
        Class<?> statics = WebViewFactoryProvider.Statics.class;
        // Returns a one-element array of the data URI only for RESULT_OK with a non-null intent
        // and data, and null otherwise. Every other proxied method returns null, so only
        // parseFileChooserResult and getStatics give results; stopServer clears the installed
        // provider.
        Object engineStatics = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {statics}, (p, m, a) ->
                m.getName().equals("parseFileChooserResult") && (int) a[0] == Activity.RESULT_OK && a[1] != null
                        && ((Intent) a[1]).getData() != null ? new Uri[] {((Intent) a[1]).getData()} : null);
        Object provider = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
                (p, m, a) -> m.getName().equals("getStatics") ? engineStatics : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    /**
     * Fixed chooser parameters for one image file; createIntent supplies the GET_CONTENT intent
     * the activity starts for its result.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    // ── 12. Back ──

    @Test
    public void backGoesThroughHistoryThenHubThenCloses() throws Exception {
        // Back first walks the page history. With no history left on a game site, it returns to
        // the hub with skip_boot=1 and hides the panel. On the loaded hub it closes the activity,
        // and destroying the activity destroys the WebView.
        start(base);
        openGame("Aviator");
        web().setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
        web().setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(base + "webapp/?skip_boot=1", web().getLastLoadedUrl());
        assertFalse(shows("← LZR Hub"));
        assertEquals(View.GONE, panel().getVisibility());
        // The hub load must finish before the next back, so the app sees the hub as the current
        // page.
        pageLoaded();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(web().wasDestroyCalled());
    }

    // ── 13. Page progress ──

    @Test
    public void progressBarShowsWhileLoading() {
        start(base);
        // Progress below 100 shows the bar with that value; 100 hides it.
        ProgressBar bar = (ProgressBar) root().getChildAt(1);
        web().getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        web().getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }
}
