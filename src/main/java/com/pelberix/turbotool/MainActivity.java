package com.pelberix.turbotool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

    // ── Config ────────────────────────────────────────────────────────────────
    private static final String APP_VERSION  = "4.1.0";
    private static final String PREFS_NAME   = "lzr_turbo_prefs";
    private static final String KEY_BASE_URL = "base_url";
    private static final String DEFAULT_BASE_URL = "https://server.example/";
    private static final int    FILE_CHOOSER_REQUEST_CODE = 1001;

    // ── State ─────────────────────────────────────────────────────────────────
    private String  baseUrl;
    private String  deviceId;
    private volatile String currentPageUrl;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Views ─────────────────────────────────────────────────────────────────
    private FrameLayout rootLayout;
    private WebView     webView;
    private ProgressBar pageProgressBar;
    private LinearLayout errorOverlay;
    private TextView    errorSubText;

    private LinearLayout splashOverlay;
    private ProgressBar splashProgress;
    private TextView    splashStatusText;

    private ValueCallback<Uri[]> filePathCallback;
    private TextView    backToHubBtn;

    // ── Floating Signal Panel ─────────────────────────────────────────────────
    private LinearLayout floatingBox;
    private LinearLayout floatingBody;
    private TextView     floatHeaderTitle;
    private TextView     floatStatusBadge;
    private TextView     floatMinimizeBtn;
    private LinearLayout floatGameRow;
    private TextView     floatResultText;
    private TextView     floatSubText;
    private Button       floatActionBtn;
    private Button       floatSupportBtn;

    // ── Floating State ────────────────────────────────────────────────────────
    private boolean isFloatingApproved = false;
    private boolean isInExternalSite   = false;
    private boolean isMinimized        = false;
    private String  selectedGame       = "wingo";
    private String  telegramUrl        = "https://t.me/support";
    private int     registerAmount     = 600;
    private boolean hasPositionedFloat = false;
    private int     signalSecondsLeft  = 0;

    private final Runnable countdownRunnable = new Runnable() {
        @Override public void run() {
            if (signalSecondsLeft > 0) {
                signalSecondsLeft--;
                if (signalSecondsLeft == 0) {
                    floatSubText.setText("Cycle expired • Tap Get Next Signal");
                } else {
                    String currentText = floatSubText.getText().toString();
                    int separatorIndex = currentText.indexOf(" • ");
                    String endPart = separatorIndex >= 0 ? currentText.substring(separatorIndex) : "";
                    floatSubText.setText("Valid " + signalSecondsLeft + "s" + endPart);
                    mainHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    // ─── Lifecycle ────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setStatusBarColor(Color.parseColor("#09090E"));
        getWindow().setNavigationBarColor(Color.parseColor("#09090E"));

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
        if (saved == null || saved.contains("192.168.") || saved.contains("localhost") || saved.contains("127.0.0.1")) {
            prefs.edit().putString(KEY_BASE_URL, DEFAULT_BASE_URL).apply();
            saved = DEFAULT_BASE_URL;
        }
        baseUrl = normalizeUrl(saved);

        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = "android_" + Build.MODEL.replaceAll("\\s+", "_");
        }

        buildUI();
        setContentView(rootLayout);
        loadHub(false);
        startSplashAnimation();
    }

    // ─── URL helpers ─────────────────────────────────────────────────────────

    private String normalizeUrl(String raw) {
        if (raw == null || raw.trim().isEmpty()) return DEFAULT_BASE_URL;
        raw = raw.trim();
        if (!raw.startsWith("http://") && !raw.startsWith("https://")) raw = "https://" + raw;
        if (!raw.endsWith("/")) raw += "/";
        return raw;
    }

    // ─── Dimension helpers ────────────────────────────────────────────────────

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    private GradientDrawable roundBg(String color, int radiusDp, String strokeColor, int strokeDp) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(color));
        gd.setCornerRadius(dp(radiusDp));
        if (strokeColor != null && strokeDp > 0) {
            gd.setStroke(dp(strokeDp), Color.parseColor(strokeColor));
        }
        return gd;
    }

    // ─── Build UI ─────────────────────────────────────────────────────────────

    private void buildUI() {
        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.parseColor("#09090E"));

        rootLayout.addOnLayoutChangeListener((v, left, top, right, bottom, ol, ot, or, ob) -> {
            if (floatingBox != null && floatingBox.getVisibility() == View.VISIBLE) {
                clampFloatingPosition();
            }
        });

        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // Strip the WebView markers from the user agent
        String userAgent = ws.getUserAgentString();
        if (userAgent != null) {
            userAgent = userAgent.replace("; wv)", ")").replace("Version/4.0 ", "");
            ws.setUserAgentString(userAgent);
        }
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        CookieManager.getInstance().setAcceptCookie(true);

        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        webView.setDownloadListener((url, ua, cd, mime, len) -> openExternalUrl(url));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int newProgress) {
                if (pageProgressBar == null) return;
                if (newProgress > 0 && newProgress < 100) {
                    pageProgressBar.setVisibility(View.VISIBLE);
                    pageProgressBar.setProgress(newProgress);
                } else {
                    pageProgressBar.setVisibility(View.GONE);
                }
            }

            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallbackReceiver, FileChooserParams fileChooserParams) {
                if (filePathCallback != null) filePathCallback.onReceiveValue(null);
                filePathCallback = filePathCallbackReceiver;
                try {
                    Intent intent = fileChooserParams.createIntent();
                    startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
                    return true;
                } catch (Exception e) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(Intent.createChooser(intent, "Select File"), FILE_CHOOSER_REQUEST_CODE);
                        return true;
                    } catch (Exception ex) {
                        filePathCallback = null;
                        return false;
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrlNavigation(view, request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlNavigation(view, url);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                if (req.isForMainFrame()) {
                    if (!isInExternalSite) {
                        errorSubText.setText("Cannot reach: " + baseUrl + "\nEnsure internet is connected or update Server URL.");
                        errorOverlay.setVisibility(View.VISIBLE);
                    } else {
                        Toast.makeText(MainActivity.this, "Site failed to load. Check connection or tap ← LZR Hub.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        rootLayout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pageProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgressBar.setMax(100);
        pageProgressBar.setVisibility(View.GONE);
        pageProgressBar.getProgressDrawable().setColorFilter(Color.parseColor("#B6FF00"), PorterDuff.Mode.SRC_IN);
        rootLayout.addView(pageProgressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        errorOverlay = new LinearLayout(this);
        errorOverlay.setOrientation(LinearLayout.VERTICAL);
        errorOverlay.setGravity(Gravity.CENTER);
        errorOverlay.setBackgroundColor(Color.parseColor("#09090E"));
        errorOverlay.setPadding(dp(24), dp(24), dp(24), dp(24));
        errorOverlay.setVisibility(View.GONE);

        TextView errorTitle = new TextView(this);
        errorTitle.setText("SERVER UNREACHABLE");
        errorTitle.setTextColor(Color.parseColor("#B6FF00"));
        errorTitle.setTextSize(18);
        errorTitle.setTypeface(null, Typeface.BOLD);
        errorTitle.setGravity(Gravity.CENTER);
        errorOverlay.addView(errorTitle);

        errorSubText = new TextView(this);
        errorSubText.setTextColor(Color.parseColor("#A1A1AA"));
        errorSubText.setTextSize(13);
        errorSubText.setGravity(Gravity.CENTER);
        errorSubText.setPadding(0, dp(10), 0, dp(20));
        errorOverlay.addView(errorSubText);

        Button retryBtn = new Button(this);
        retryBtn.setText("Retry Connection");
        retryBtn.setBackground(roundBg("#B6FF00", 10, null, 0));
        retryBtn.setTextColor(Color.BLACK);
        retryBtn.setTypeface(null, Typeface.BOLD);
        retryBtn.setOnClickListener(v -> loadHub(false));
        errorOverlay.addView(retryBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));

        Button settingsBtn = new Button(this);
        settingsBtn.setText("Change Server URL");
        settingsBtn.setBackground(roundBg("#181820", 10, "#7D53FF", 1));
        settingsBtn.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        slp.topMargin = dp(10);
        settingsBtn.setOnClickListener(v -> showServerUrlDialog());
        errorOverlay.addView(settingsBtn, slp);

        rootLayout.addView(errorOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        backToHubBtn = new TextView(this);
        backToHubBtn.setText("← LZR Hub");
        backToHubBtn.setTextColor(Color.WHITE);
        backToHubBtn.setTextSize(12);
        backToHubBtn.setTypeface(null, Typeface.BOLD);
        backToHubBtn.setPadding(dp(12), dp(7), dp(12), dp(7));
        backToHubBtn.setBackground(roundBg("#DD121217", 20, "#7D53FF", 1));
        backToHubBtn.setVisibility(View.GONE);
        backToHubBtn.setElevation(dp(8));
        backToHubBtn.setOnClickListener(v -> returnToHub());
        backToHubBtn.setOnLongClickListener(v -> { showServerUrlDialog(); return true; });
        FrameLayout.LayoutParams btlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btlp.gravity = Gravity.TOP | Gravity.START;
        btlp.setMargins(dp(12), dp(14), 0, 0);
        rootLayout.addView(backToHubBtn, btlp);

        buildFloatingSignalBox();
        buildSplashScreen();
    }

    // ─── URL Navigation Handler ───────────────────────────────────────────────

    private boolean handleUrlNavigation(WebView view, String url) {
        if (url == null || url.isEmpty()) return false;
        String u = url.toLowerCase(Locale.ROOT);

        if (u.startsWith("intent://")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    try {
                        startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        String fallback = intent.getStringExtra("browser_fallback_url");
                        if (fallback != null && !fallback.isEmpty()) {
                            view.loadUrl(fallback);
                            return true;
                        }
                        return true;
                    }
                }
            } catch (Exception e) { /* fall through */ }
            return true;
        }

        if (u.startsWith("http://") || u.startsWith("https://")) {
            return (u.contains("://t.me/") ||
                    u.contains("://telegram.me/") ||
                    u.contains("://wa.me/") ||
                    u.contains("://api.whatsapp.com/")) && openExternalUrl(url);
        }

        openExternalUrl(url);
        return true;
    }

    private boolean isHubPage() {
        String page = currentPageUrl;
        String base = baseUrl;
        if (page == null || base == null) return false;
        Uri p = Uri.parse(page);
        Uri b = Uri.parse(base);
        return p.getScheme() != null && p.getScheme().equalsIgnoreCase(b.getScheme())
                && p.getHost() != null && p.getHost().equalsIgnoreCase(b.getHost())
                && p.getPort() == b.getPort();
    }

    private boolean openExternalUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) { return false; }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            if (filePathCallback != null) {
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ─── Splash Screen ────────────────────────────────────────────────────────

    private void buildSplashScreen() {
        splashOverlay = new LinearLayout(this);
        splashOverlay.setOrientation(LinearLayout.VERTICAL);
        splashOverlay.setGravity(Gravity.CENTER);
        splashOverlay.setBackgroundColor(Color.parseColor("#09090E"));
        splashOverlay.setPadding(dp(32), dp(32), dp(32), dp(32));

        ImageView logoImg = new ImageView(this);
        logoImg.setImageResource(R.drawable.splash_logo);
        LinearLayout.LayoutParams logolp = new LinearLayout.LayoutParams(dp(116), dp(116));
        logolp.bottomMargin = dp(20);
        splashOverlay.addView(logoImg, logolp);

        TextView title = new TextView(this);
        title.setText("LZR TURBO");
        title.setTextColor(Color.WHITE);
        title.setTextSize(26);
        title.setTypeface(null, Typeface.BOLD);
        title.setLetterSpacing(0.12f);
        title.setGravity(Gravity.CENTER);
        splashOverlay.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("SECURE AI PREDICTION ENGINE v" + APP_VERSION);
        subtitle.setTextColor(Color.parseColor("#C084FC"));
        subtitle.setTextSize(11);
        subtitle.setTypeface(null, Typeface.BOLD);
        subtitle.setLetterSpacing(0.15f);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(0, dp(6), 0, dp(28));
        splashOverlay.addView(subtitle);

        splashProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        splashProgress.setMax(100);
        splashProgress.setProgress(10);
        splashProgress.getProgressDrawable().setColorFilter(Color.parseColor("#B6FF00"), PorterDuff.Mode.SRC_IN);
        splashOverlay.addView(splashProgress, new LinearLayout.LayoutParams(dp(220), dp(6)));

        splashStatusText = new TextView(this);
        splashStatusText.setText("Initializing LZR Core...");
        splashStatusText.setTextColor(Color.parseColor("#A1A1AA"));
        splashStatusText.setTextSize(11);
        splashStatusText.setGravity(Gravity.CENTER);
        splashStatusText.setPadding(0, dp(10), 0, 0);
        splashOverlay.addView(splashStatusText);

        rootLayout.addView(splashOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void startSplashAnimation() {
        mainHandler.postDelayed(() -> { splashProgress.setProgress(45); splashStatusText.setText("Loading Neural Modules..."); }, 400);
        mainHandler.postDelayed(() -> { splashProgress.setProgress(85); splashStatusText.setText("Connecting Secure Engine..."); }, 900);
        mainHandler.postDelayed(() -> {
            splashProgress.setProgress(100);
            splashStatusText.setText("Ready!");
            splashOverlay.animate().alpha(0f).setDuration(300).withEndAction(() -> splashOverlay.setVisibility(View.GONE)).start();
        }, 1400);
    }

    // ─── Dynamic Floating Slider-Box ─────────────────────────────────────────

    private void buildFloatingSignalBox() {
        floatingBox = new LinearLayout(this);
        floatingBox.setOrientation(LinearLayout.VERTICAL);
        floatingBox.setBackground(roundBg("#EB111118", 14, "#B6FF00", 2));
        floatingBox.setPadding(dp(12), dp(10), dp(12), dp(12));
        floatingBox.setVisibility(View.GONE);
        floatingBox.setElevation(dp(12));

        LinearLayout headerRow = new LinearLayout(this);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);

        floatHeaderTitle = new TextView(this);
        floatHeaderTitle.setText("⚡ LZR SIGNAL");
        floatHeaderTitle.setTextColor(Color.parseColor("#B6FF00"));
        floatHeaderTitle.setTextSize(12);
        floatHeaderTitle.setTypeface(null, Typeface.BOLD);
        floatHeaderTitle.setSingleLine(true);
        headerRow.addView(floatHeaderTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        floatStatusBadge = new TextView(this);
        floatStatusBadge.setText("CHECKING");
        floatStatusBadge.setTextColor(Color.parseColor("#FBBF24"));
        floatStatusBadge.setTextSize(10);
        floatStatusBadge.setTypeface(null, Typeface.BOLD);
        floatStatusBadge.setPadding(dp(6), dp(2), dp(6), dp(2));
        headerRow.addView(floatStatusBadge);

        floatMinimizeBtn = new TextView(this);
        floatMinimizeBtn.setText(" — ");
        floatMinimizeBtn.setTextColor(Color.WHITE);
        floatMinimizeBtn.setTextSize(14);
        floatMinimizeBtn.setTypeface(null, Typeface.BOLD);
        floatMinimizeBtn.setPadding(dp(6), 0, dp(2), 0);
        floatMinimizeBtn.setOnClickListener(v -> toggleMinimizeFloating());
        headerRow.addView(floatMinimizeBtn);

        floatingBox.addView(headerRow);

        // Drag the box by its header; a tap on the minimized box expands it
        headerRow.setOnTouchListener(new View.OnTouchListener() {
            float dx, dy, startX, startY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dx = floatingBox.getX() - event.getRawX();
                        dy = floatingBox.getY() - event.getRawY();
                        startX = event.getRawX();
                        startY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float maxX = Math.max(0, rootLayout.getWidth() - floatingBox.getWidth());
                        float newX = Math.max(0, Math.min(maxX, event.getRawX() + dx));
                        float maxY = Math.max(0, rootLayout.getHeight() - floatingBox.getHeight());
                        float newY = Math.max(0, Math.min(maxY, event.getRawY() + dy));
                        floatingBox.setX(newX);
                        floatingBox.setY(newY);
                        hasPositionedFloat = true;
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (Math.abs(event.getRawX() - startX) < 12 && Math.abs(event.getRawY() - startY) < 12) {
                            if (isMinimized) toggleMinimizeFloating();
                        }
                        return true;
                }
                return false;
            }
        });

        floatingBody = new LinearLayout(this);
        floatingBody.setOrientation(LinearLayout.VERTICAL);
        floatingBody.setPadding(0, dp(8), 0, 0);

        floatGameRow = new LinearLayout(this);
        floatGameRow.setOrientation(LinearLayout.HORIZONTAL);
        floatGameRow.setGravity(Gravity.CENTER);

        String[] games = {"aviator", "wingo", "chicken"};
        for (String g : games) {
            TextView pill = new TextView(this);
            pill.setText(g.substring(0,1).toUpperCase(Locale.ROOT) + g.substring(1));
            pill.setTextSize(10);
            pill.setTypeface(null, Typeface.BOLD);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding(dp(8), dp(5), dp(8), dp(5));
            pill.setTag(g);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            plp.setMargins(dp(2), 0, dp(2), dp(8));
            pill.setOnClickListener(v -> {
                if (!selectedGame.equals(g)) {
                    selectedGame = g;
                    updateGamePills();
                    stopSignalCountdown();
                    if (isFloatingApproved) {
                        floatResultText.setText("READY");
                        floatSubText.setText("Tap Get Next Signal (" + g.toUpperCase(Locale.ROOT) + ")");
                    }
                }
            });
            floatGameRow.addView(pill, plp);
        }
        floatingBody.addView(floatGameRow);
        updateGamePills();

        LinearLayout resultBox = new LinearLayout(this);
        resultBox.setOrientation(LinearLayout.VERTICAL);
        resultBox.setGravity(Gravity.CENTER);
        resultBox.setBackground(roundBg("#09090D", 10, "#272733", 1));
        resultBox.setPadding(dp(10), dp(10), dp(10), dp(10));

        floatResultText = new TextView(this);
        floatResultText.setText("LOCKED");
        floatResultText.setTextColor(Color.WHITE);
        floatResultText.setTextSize(18);
        floatResultText.setTypeface(null, Typeface.BOLD);
        floatResultText.setGravity(Gravity.CENTER);
        resultBox.addView(floatResultText);

        floatSubText = new TextView(this);
        floatSubText.setText("Register & Deposit ₹600");
        floatSubText.setTextColor(Color.parseColor("#A1A1AA"));
        floatSubText.setTextSize(10);
        floatSubText.setGravity(Gravity.CENTER);
        floatSubText.setPadding(0, dp(4), 0, 0);
        resultBox.addView(floatSubText);
        floatingBody.addView(resultBox);

        floatActionBtn = new Button(this);
        floatActionBtn.setText("Check Activation");
        floatActionBtn.setTextSize(12);
        floatActionBtn.setTypeface(null, Typeface.BOLD);
        floatActionBtn.setTextColor(Color.BLACK);
        floatActionBtn.setBackground(roundBg("#B6FF00", 8, null, 0));
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36));
        alp.topMargin = dp(8);
        floatActionBtn.setOnClickListener(v -> onFloatActionClick());
        floatingBody.addView(floatActionBtn, alp);

        floatSupportBtn = new Button(this);
        floatSupportBtn.setText("Telegram Support");
        floatSupportBtn.setTextSize(11);
        floatSupportBtn.setTextColor(Color.parseColor("#38BDF8"));
        floatSupportBtn.setBackground(roundBg("#181822", 8, "#38BDF8", 1));
        LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32));
        sbp.topMargin = dp(6);
        floatSupportBtn.setOnClickListener(v -> openExternalUrl(telegramUrl));
        floatingBody.addView(floatSupportBtn, sbp);

        floatingBox.addView(floatingBody);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dp(235), ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.TOP | Gravity.START;
        rootLayout.addView(floatingBox, flp);
    }

    private void positionFloatingDefault() {
        floatingBox.post(() -> {
            if (!hasPositionedFloat && rootLayout.getWidth() > 0) {
                int boxW = floatingBox.getWidth() > 0 ? floatingBox.getWidth() : dp(235);
                float startX = Math.max(dp(12), rootLayout.getWidth() - boxW - dp(12));
                floatingBox.setX(startX);
                floatingBox.setY(dp(56));
                hasPositionedFloat = true;
            } else {
                clampFloatingPosition();
            }
        });
    }

    private void clampFloatingPosition() {
        floatingBox.post(() -> {
            if (rootLayout.getWidth() <= 0 || rootLayout.getHeight() <= 0) return;
            int maxW = Math.max(0, rootLayout.getWidth() - floatingBox.getWidth());
            int maxH = Math.max(0, rootLayout.getHeight() - floatingBox.getHeight());
            float clampedX = Math.max(0, Math.min(maxW, floatingBox.getX()));
            float clampedY = Math.max(0, Math.min(maxH, floatingBox.getY()));
            floatingBox.setX(clampedX);
            floatingBox.setY(clampedY);
        });
    }

    private void updateGamePills() {
        for (int i = 0; i < floatGameRow.getChildCount(); i++) {
            TextView pill = (TextView) floatGameRow.getChildAt(i);
            boolean isActive = selectedGame.equals(pill.getTag());
            pill.setBackground(roundBg(isActive ? "#7D53FF" : "#181820", 6, null, 0));
            pill.setTextColor(isActive ? Color.WHITE : Color.parseColor("#A1A1AA"));
        }
    }

    private void toggleMinimizeFloating() {
        isMinimized = !isMinimized;
        floatingBody.setVisibility(isMinimized ? View.GONE : View.VISIBLE);
        floatStatusBadge.setVisibility(isMinimized ? View.GONE : View.VISIBLE);
        floatMinimizeBtn.setText(isMinimized ? " +" : " — ");
        ViewGroup.LayoutParams params = floatingBox.getLayoutParams();
        params.width = isMinimized ? ViewGroup.LayoutParams.WRAP_CONTENT : dp(235);
        floatingBox.setLayoutParams(params);
        clampFloatingPosition();
    }

    private void stopSignalCountdown() {
        signalSecondsLeft = 0;
        mainHandler.removeCallbacks(countdownRunnable);
    }

    // ─── Hub Management ───────────────────────────────────────────────────────

    private void loadHub(boolean skipBoot) {
        stopSignalCountdown();
        errorOverlay.setVisibility(View.GONE);
        isInExternalSite = false;
        backToHubBtn.setVisibility(View.GONE);
        floatingBox.setVisibility(View.GONE);
        String hubUrl = baseUrl + "webapp/" + (skipBoot ? "?skip_boot=1" : "");
        webView.loadUrl(hubUrl);
    }

    private void returnToHub() { loadHub(true); }

    private void showServerUrlDialog() {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        input.setText(baseUrl);
        new AlertDialog.Builder(this)
            .setTitle("Server Base URL")
            .setMessage("Enter your server URL (default: https://server.example/):")
            .setView(input)
            .setPositiveButton("Save & Reload", (d, w) -> {
                baseUrl = normalizeUrl(input.getText().toString());
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_BASE_URL, baseUrl).apply();
                loadHub(false);
            })
            .setNeutralButton("Reset Default", (d, w) -> {
                baseUrl = DEFAULT_BASE_URL;
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(KEY_BASE_URL, baseUrl).apply();
                loadHub(false);
            })
            .setNegativeButton("Cancel", null)
            .show();
    }

    // ─── Backend API ──────────────────────────────────────────────────────────

    private void checkFloatingStatus(boolean fetchSignalIfActive) {
        floatStatusBadge.setText("SYNCING...");
        floatStatusBadge.setTextColor(Color.parseColor("#FBBF24"));

        new Thread(() -> {
            try {
                String url = baseUrl + "api/get_config.php?device_id=" + URLEncoder.encode(deviceId, "UTF-8");
                JSONObject resp = httpGetJson(url);
                mainHandler.post(() -> {
                    if (resp != null) {
                        isFloatingApproved = resp.optBoolean("floating", false);
                        telegramUrl  = resp.optString("telegram", "https://t.me/support");
                        registerAmount = resp.optInt("register_amount", 600);
                        updateFloatingUI();
                        if (isFloatingApproved && fetchSignalIfActive) {
                            fetchPrediction();
                        }
                    } else {
                        floatStatusBadge.setText("● OFFLINE");
                        floatStatusBadge.setTextColor(Color.parseColor("#F87171"));
                        floatSubText.setText("Server sync failed");
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    floatStatusBadge.setText("● ERROR");
                    floatStatusBadge.setTextColor(Color.parseColor("#F87171"));
                    floatSubText.setText("Connection error");
                });
            }
        }).start();
    }

    private void updateFloatingUI() {
        if (isFloatingApproved) {
            floatStatusBadge.setText("● ACTIVE");
            floatStatusBadge.setTextColor(Color.parseColor("#4ADE80"));
            floatGameRow.setVisibility(View.VISIBLE);
            floatActionBtn.setText("Get Next Signal");
            floatSupportBtn.setVisibility(View.GONE);

            String currentStatus = floatResultText.getText().toString();
            if ("LOCKED".equals(currentStatus) || "INACTIVE".equals(currentStatus)) {
                floatResultText.setText("READY");
                floatSubText.setText("Tap Get Next Signal");
            }
        } else {
            stopSignalCountdown();
            floatStatusBadge.setText("● LOCKED");
            floatStatusBadge.setTextColor(Color.parseColor("#F87171"));
            floatGameRow.setVisibility(View.GONE);
            floatResultText.setText("INACTIVE");
            floatSubText.setText("Deposit ₹" + registerAmount + " on MaanWin & play");
            floatActionBtn.setText("Check Activation");
            floatSupportBtn.setVisibility(View.VISIBLE);
        }
    }

    private void onFloatActionClick() {
        if (!isFloatingApproved) {
            checkFloatingStatus(true);
            Toast.makeText(this, "Checking activation status...", Toast.LENGTH_SHORT).show();
        } else {
            fetchPrediction();
        }
    }

    private void fetchPrediction() {
        stopSignalCountdown();
        floatActionBtn.setEnabled(false);
        floatResultText.setText("SCANNING...");
        floatSubText.setText("Analyzing " + selectedGame + " pattern...");

        String currentGame = selectedGame;
        new Thread(() -> {
            try {
                String url = baseUrl + "api/get_prediction.php";
                String postData = "device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                                  "&game="      + URLEncoder.encode(currentGame, "UTF-8");

                JSONObject resp = httpPostJson(url, postData);
                mainHandler.post(() -> {
                    floatActionBtn.setEnabled(true);
                    if (resp != null && "success".equals(resp.optString("status"))) {
                        String pred = resp.optString("prediction", "--");
                        int limit = resp.optInt("limit_left", 0);
                        floatResultText.setText(pred);
                        signalSecondsLeft = 45; 
                        floatSubText.setText("Valid 45s • Quota left: " + limit);
                        mainHandler.removeCallbacks(countdownRunnable);
                        mainHandler.postDelayed(countdownRunnable, 1000);
                    } else {
                        String msg = resp != null ? resp.optString("message", "Error") : "Server Error";
                        floatResultText.setText("LOCKED");
                        floatSubText.setText(msg);
                    }
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    floatActionBtn.setEnabled(true);
                    floatSubText.setText("Network Error");
                });
            }
        }).start();
    }

    // ─── HTTP Helpers ─────────────────────────────────────────────────────────

    private JSONObject httpGetJson(String urlStr) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("GET");
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return new JSONObject(sb.toString());
        } finally {
            c.disconnect();
        }
    }

    private JSONObject httpPostJson(String urlStr, String data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try {
            try (OutputStream os = c.getOutputStream()) {
                os.write(data.getBytes("UTF-8"));
                os.flush();
            }
            try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                return new JSONObject(sb.toString());
            }
        } finally {
            c.disconnect();
        }
    }

    // ─── JavaScript Bridge ────────────────────────────────────────────────────

    private class AndroidBridge {
        @JavascriptInterface
        public String getDeviceId() { return isHubPage() ? deviceId : null; }

        @JavascriptInterface
        public String getAppVersion() { return APP_VERSION; }

        @JavascriptInterface
        public void openExternal(String url) {
            if (!isHubPage()) return;
            mainHandler.post(() -> openExternalUrl(url));
        }

        @JavascriptInterface
        public void openServerSettings() {
            if (!isHubPage()) return;
            mainHandler.post(() -> showServerUrlDialog());
        }

        @JavascriptInterface
        public void openSiteWithFloat(String url, String gameTitle, String deviceIdFromHub) {
            if (!isHubPage()) return;
            if (deviceIdFromHub != null && !deviceIdFromHub.isEmpty()) deviceId = deviceIdFromHub;
            mainHandler.post(() -> {
                stopSignalCountdown();
                isInExternalSite  = true;
                selectedGame      = detectGameFromTitle(gameTitle);
                updateGamePills();
                backToHubBtn.setVisibility(View.VISIBLE);
                floatingBox.setVisibility(View.VISIBLE);
                isMinimized = false;
                floatingBody.setVisibility(View.VISIBLE);
                floatStatusBadge.setVisibility(View.VISIBLE);
                floatMinimizeBtn.setText(" — ");
                ViewGroup.LayoutParams params = floatingBox.getLayoutParams();
                params.width = dp(235);
                floatingBox.setLayoutParams(params);
                positionFloatingDefault();
                String displayTitle = (gameTitle == null || gameTitle.isEmpty()) ? "LZR SIGNAL" : gameTitle;
                floatHeaderTitle.setText("⚡ " + displayTitle);
                floatResultText.setText("SYNCING...");
                floatSubText.setText("Connecting signal engine...");
                webView.loadUrl(url);
                checkFloatingStatus(true);
            });
        }
    }

    private String detectGameFromTitle(String title) {
        if (title == null) return "wingo";
        String t = title.toLowerCase(Locale.ROOT);
        if (t.contains("aviator")) return "aviator";
        if (t.contains("chicken")) return "chicken";
        return "wingo";
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else if (isInExternalSite) returnToHub();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        stopSignalCountdown();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }
}
