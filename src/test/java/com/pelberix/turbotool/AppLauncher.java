/*
 * Drives the real MainActivity inside Robolectric as an interactive console session. It saves the
 * -Dserver URL as the app's base URL, builds the activity, and then acts out each command read
 * from standard input. A command can click a view, type into the open dialog, call the
 * AndroidBridge object by reflection, or ask the WebViewClient about a link. After every command,
 * settle() runs the main looper, joins the app's worker threads and turns any URL the WebView was
 * asked for into a real HTTP fetch plus load callbacks, until nothing is pending. It then prints
 * the visible texts, dialog, new toast and started intents.
 */
package com.pelberix.turbotool;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity in Robolectric against the server at -Dserver=<url> (not part of the test suite).
 * It plays the WebView engine's page loads and a person's hands: one command a line from standard input,
 * tap|hold|type <text>, back, wait <seconds>, js <method> <args…> ("quoted" for spaces), link <url>, quit; the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /**
     * The activity being driven and its WebView. The last toast already printed lets each toast be
     * reported once, and page holds the URL of the last page that loaded; settle() and load()
     * update these two.
     */
    MainActivity activity;
    WebView webView;
    Toast lastToast;
    String page;

    /**
     * Marked as a test only so the Robolectric runner supplies the Android environment; it blocks
     * on standard input until quit or end of stream.
     */
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity reads its base URL from this preference during setup, so it must be written
        // before the activity is built; commit() writes it synchronously. System.getProperty
        // returns null when -Dserver is not given.
        app.getSharedPreferences("lzr_turbo_prefs", Context.MODE_PRIVATE).edit()
                .putString("base_url", System.getProperty("server")).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Assumes the content view's first child is a container whose first child is the WebView;
        // MainActivityTest's root() relies on the same layout shape.
        webView = (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Settles once before reading input, so the page load started by setup is fetched and the
        // starting screen is printed.
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reading stops at end of input as well as at quit; spaces around a line are ignored.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            // Splits at the first space only, so "type hello world" gives cmd [type, hello world]
            // and arg keeps its inner spaces.
            String[] cmd = line.trim().split(" ", 2);
            String arg = cmd.length > 1 ? cmd[1] : "";
            // The dialog is looked up before the command runs so a showing dialog's views are
            // searched first; a latest dialog that is no longer showing counts as none.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
            switch (cmd[0]) {
                case "tap": case "hold": {
                    // A view inside a showing dialog wins over one with the same text on the
                    // screen behind it.
                    View v = dialogView != null ? find(dialogView, arg) : null;
                    if (v == null) v = find(activity.getWindow().getDecorView(), arg);
                    // An unmatched text is only reported; settle() still runs and reprints the
                    // screen.
                    if (v == null) System.out.println("no view shows: " + arg);
                    else if (cmd[0].equals("tap")) v.performClick();
                    else v.performLongClick();
                    break;
                }
                case "type": {
                    // Writes only into the first EditText of a showing dialog; fields on the main
                    // screen are not reached.
                    View v = dialogView == null ? null : findEditText(dialogView);
                    if (v == null) System.out.println("no dialog field");
                    else ((EditText) v).setText(arg);
                    break;
                }
                case "back": activity.onBackPressed(); break;
                // Takes fractional seconds: "wait 1.5" advances the main looper's clock by 1500
                // ms, running every task due in that span. A non-number throws and ends the run.
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000))); break;
                case "js": {
                    java.util.List<String> words = new java.util.ArrayList<>();
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(arg);
                    while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
                    callBridge(words.toArray(new String[0]));
                    break;
                }
                case "link":
                    // Asks the app's WebViewClient first, as the engine does for a link on the
                    // main frame. Only when it returns false is the URL loaded, and the following
                    // settle() fetches it.
                    if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(arg, true))) webView.loadUrl(arg);
                    break;
                default: System.out.println("commands: tap|hold|type <text>, back, wait <s>, js <method> <args>, link <url>, quit");
            }
            // Runs after every command, unknown ones included, so each command is followed by a
            // printed screen.
            settle();
            // Stops once the activity is finishing, such as after back on the last page.
            if (activity.isFinishing()) { System.out.println("(app closed)"); break; }
        }
    }

    /** Lets the app's threads answer, runs the main looper and the page loads, then prints the screen. */
    void settle() throws Exception {
        // Repeats until a pass finds neither a running worker thread nor a pending URL, since a
        // finished load can start more requests or another load.
        for (boolean busy = true; busy; ) {
            busy = runAppThreads();
            String url = shadowOf(webView).getLastLoadedUrl();
            busy |= url != null;
            if (url != null) {
                // Clears the shadow's record of the last requested URL so the same load is not
                // fetched again on the next pass; a later loadUrl sets it anew.
                ReflectionHelpers.setField(shadowOf(webView), "lastUrl", null);
                load(url);
            }
        }
        System.out.println("---- screen (web page: " + page + ") ----");
        print(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog ----");
            print(dialog.getWindow().getDecorView());
        }
        // Compares by identity with the toast last printed, so each toast appears once even though
        // the screen is reprinted after every command.
        if (ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Drains the queue of started activities, so each intent is printed once.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("intent started: " + i.getAction() + " " + i.getData());
        }
    }

    /** The engine's part: fetch the page; on an answer the callbacks of a finished load, else a main-frame error. */
    void load(String url) {
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("loading " + url);
        try {
            // Only reachability and a complete body matter: the content is read and discarded, and
            // a connect or read stall over 5 s counts as a failure.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.getInputStream().readAllBytes();
        } catch (Exception e) {
            // Any exception is reported as a main-frame error with a null error object. That
            // includes an HTTP error status, which makes getInputStream throw. The return leaves
            // page at the last good URL.
            shadow.getWebViewClient().onReceivedError(webView, request(url, true), null);
            return;
        }
        page = url;
        // Same order as a finished engine load: started, progress 100, finished.
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        shadow.getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * Calls the first declared method of the AndroidBridge object whose name and parameter count
     * match. Every argument is passed as a String, except the word null, which is passed as a null
     * reference. The printed result is whatever the method returned, null for a void method.
     */
    void callBridge(String[] words) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge");
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) args[i] = words[i + 1].equals("null") ? null : words[i + 1];
                m.setAccessible(true);
                System.out.println("js " + words[0] + " -> " + m.invoke(bridge, args));
                return;
            }
        }
        System.out.println("no bridge method " + words[0] + " with " + (words.length - 1) + " arguments");
    }

    /** Runs the main looper, waits for the app's HTTP threads, runs it again; true when any ran or still runs. */
    static boolean runAppThreads() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        boolean busy = false;
        // Worker threads are recognised only by the default name Thread-N that unnamed threads
        // get. Each is joined for at most 10 s and marks the pass busy because it was alive when
        // seen.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && t.isAlive()) { t.join(10000); busy = true; }
        }
        // A second idle delivers the callbacks those threads posted to the main looper before
        // ending.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.getName().startsWith("Thread-") && t.isAlive();
        return busy;
    }

    /**
     * Minimal request for the WebViewClient callbacks: always a GET with a user gesture, no
     * redirect and no headers, while mainFrame sets isForMainFrame().
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Prints every shown non-empty TextView in depth-first order, prefixing EditText fields; a
     * view that is not shown ends the walk of its whole subtree.
     */
    static void print(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof EditText ? "[field] " : "") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }

    /**
     * Depth-first search for the first shown TextView, buttons included, whose trimmed text equals
     * text. Children of a hidden view are still visited, but isShown() is false for them too, so
     * none of them can match.
     */
    static View find(View v, String text) {
        if (v.isShown() && v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * The first EditText in depth-first order, whether shown or not.
     */
    static View findEditText(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findEditText(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }
}
