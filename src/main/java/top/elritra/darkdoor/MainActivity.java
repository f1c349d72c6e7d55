/*
 * Runs a single-screen browser whose WebView starts on direct connections and can be switched so
 * that all its traffic goes through an embedded Tor service. Turning Tor on blanks the page,
 * starts and binds the service, polls its bootstrap status, and listens for its status and error
 * broadcasts. Once the service reports ON, a SOCKS proxy override for the local Tor port is
 * applied and the home page is reloaded through it. A 60-second timeout, disconnects, main-frame
 * load errors and Tor errors all go to failClosed, which keeps the page blank until the user
 * retries or cancels. The torEnabled and torReady flags, which are shared by every callback,
 * decide which of these paths act at all.
 */
package top.elritra.darkdoor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.torproject.jni.TorService;

/**
 * Builds its whole UI in code and has no layout resources. Every callback here that touches views
 * runs on the main thread, either directly or after a runOnUiThread hop from the executor.
 */
public class MainActivity extends Activity {
    private static final String HOME = "https://portal.example/data/home.html";
    private static final String PREFS = "darkdoor_settings";
    private static final String AUTO_CONNECT = "auto_connect";
    /**
     * The failure message in the timeout runnable says 60 seconds, so that text must change
     * together with this value.
     */
    private static final int TOR_TIMEOUT_MS = 60000;
    /**
     * Interval between bootstrap status queries while Tor is connecting.
     */
    private static final int POLL_MS = 700;

    /**
     * Main-thread handler used for the timeout, the bootstrap poll and the delayed auto-connect,
     * so onDestroy can drop all of them with one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single background thread that runs the blocking getInfo queries and receives the proxy
     * override completion callbacks, which then hop back to the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    private WebView web;
    private ProgressBar pageProgress;
    private TextView mode;
    private TextView activityLabel;
    private Button torButton;
    private FrameLayout connectionOverlay;
    private ProgressBar torProgress;
    private TextView connectionTitle;
    private TextView connectionDetail;
    private TextView connectionPercent;
    private TextView connectionStep;
    private Button connectionAction;
    private SharedPreferences prefs;
    /**
     * Non-null only while the service binding is live; onServiceDisconnected and
     * stopTorAndLoadHome set it back to null.
     */
    private TorService torService;
    private boolean bound;
    /**
     * True from the moment the user asks for Tor until disableTor, even through failures, so
     * failure handlers and status branches keep treating Tor as requested.
     */
    private boolean torEnabled;
    /**
     * Becomes true only in the proxy override completion callback, which ends polling and the
     * timeout.
     */
    private boolean torReady;
    private boolean settingsOpen;
    /**
     * Most recent status broadcast, remembered so that an ON received before the binder arrived
     * can still trigger proxy setup in onServiceConnected.
     */
    private String lastStatus;

    /**
     * Scheduled by enableTor and cancelled once the proxy is applied or Tor is disabled, so it
     * only fires for a connection still pending after the full timeout.
     */
    private final Runnable timeout = () -> {
        if (torEnabled && !torReady) failClosed("Tor did not finish connecting within 60 seconds.");
    };

    private final Runnable bootstrapPoll = new Runnable() {
        @Override public void run() {
            // The chain stops rescheduling itself as soon as Tor is off, ready or unbound;
            // otherwise it re-posts every POLL_MS.
            if (!torEnabled || torReady || torService == null) return;
            // getInfo runs on the executor rather than the main thread, and any failure just skips
            // that tick of the poll.
            executor.execute(() -> {
                try {
                    // Tor's bootstrap-phase reply is parsed into a percentage and a summary, and
                    // the UI is updated only on the main thread.
                    String phase = torService.getInfo("status/bootstrap-phase");
                    int percent = parseProgress(phase);
                    String summary = parseSummary(phase);
                    runOnUiThread(() -> updateBootstrap(percent, summary));
                } catch (Exception ignored) {}
            });
            handler.postDelayed(this, POLL_MS);
        }
    };

    private final BroadcastReceiver torReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Both receivers filter on the action themselves as well, so a stray intent with
            // another action is ignored.
            if (!"org.torproject.android.intent.action.STATUS".equals(intent.getAction())) return;
            String status = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
            lastStatus = status;

            if ("STARTING".equals(status)) {
                // Percent -1 puts the overlay bar into indeterminate mode until a polled PROGRESS
                // value arrives.
                showConnecting("Connecting to Tor", "Establishing a Tor circuit…", "Starting Tor", -1);
                // Removing any pending poll before posting leaves exactly one pending poll on the
                // handler.
                handler.removeCallbacks(bootstrapPoll);
                handler.post(bootstrapPoll);
            } else if ("ON".equals(status)) {
                showConnecting("Tor circuit ready", "Tor has established a circuit. Securing the WebView now…", "Applying secure proxy", 100);
                // Applies the proxy only once Tor reports ON; configureTorProxy itself fails
                // closed if the binder has not arrived yet.
                configureTorProxy();
            } else if ("STOPPING".equals(status) && torEnabled) {
                showConnecting("Stopping Tor", "Closing the Tor service safely…", "Stopping", -1);
            } else if ("OFF".equals(status) && torEnabled) {
                failClosed("Tor stopped before the WebView connection was ready.");
            }
        }
    };

    private final BroadcastReceiver torErrorReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!"org.torproject.android.intent.action.ERROR".equals(intent.getAction())) return;
            String message = intent.getStringExtra(Intent.EXTRA_TEXT);
            // Uses the error text from the broadcast when present, otherwise a generic message.
            failClosed(message == null ? "Tor reported a connection error." : message);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the local binder type, so this only works for a service
            // running in this app's process.
            torService = ((TorService.LocalBinder) service).getService();
            bound = true;
            if (torEnabled) {
                // Polling starts only if Tor is still wanted, since the binding can complete after
                // the user has already cancelled.
                handler.post(bootstrapPoll);
                if ("ON".equals(lastStatus)) configureTorProxy();
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            bound = false;
            torService = null;
            // An unexpected disconnect while Tor is wanted blocks the WebView instead of falling
            // back to direct traffic.
            if (torEnabled) failClosed("The embedded Tor service disconnected.");
        }
    };

    @Override @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        buildUi();
        registerTorReceivers();

        // A fresh launch loads the home page and may auto-connect; a recreated activity restores
        // the WebView history instead and does not auto-connect.
        if (savedInstanceState == null) {
            web.loadUrl(HOME);
            // The 500 ms delay lets the first layout and load start before Tor setup blanks the
            // page.
            if (prefs.getBoolean(AUTO_CONNECT, false)) handler.postDelayed(this::enableTor, 500);
        } else {
            web.restoreState(savedInstanceState);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackgroundColor(Color.BLACK);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(16), dp(8), dp(12), dp(8));

        TextView brand = label("DARKDOOR", 16, true, 1f);
        brand.setLetterSpacing(0.14f);
        // Width 0 with weight 1 lets the brand text take all bar space left after the fixed-width
        // mode label, settings icon and Tor button.
        bar.addView(brand, new LinearLayout.LayoutParams(0, dp(46), 1));

        mode = label("Clearnet", 11, false, 0.78f);
        mode.setGravity(Gravity.CENTER);
        bar.addView(mode, new LinearLayout.LayoutParams(dp(92), dp(42)));

        TextView settings = label("⋮", 25, false, 1f);
        settings.setGravity(Gravity.CENTER);
        settings.setContentDescription("Settings");
        settings.setOnClickListener(v -> showSettings());
        bar.addView(settings, new LinearLayout.LayoutParams(dp(42), dp(42)));

        torButton = new Button(this);
        torButton.setText("Tor  OFF");
        torButton.setAllCaps(false);
        torButton.setTextSize(12);
        torButton.setMinHeight(0);
        torButton.setTextColor(Color.BLACK);
        styleButton(torButton, true);
        // The same button toggles Tor, so its label is the only on/off indicator in the bar.
        torButton.setOnClickListener(v -> { if (torEnabled) disableTor(); else enableTor(); });
        bar.addView(torButton, new LinearLayout.LayoutParams(dp(96), dp(42)));
        shell.addView(bar);

        LinearLayout status = new LinearLayout(this);
        status.setOrientation(LinearLayout.VERTICAL);
        status.setPadding(dp(16), 0, dp(16), dp(6));
        activityLabel = label("Ready", 11, false, 0.72f);
        status.addView(activityLabel);
        pageProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pageProgress.setMax(100);
        pageProgress.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        pageProgress.setVisibility(View.GONE);
        status.addView(pageProgress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));
        shell.addView(status);

        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        WebSettings ws = web.getSettings();
        // JavaScript and DOM storage are enabled for the site, while popups, file access and
        // content access are turned off.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setSupportMultipleWindows(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                if (progress >= 100) {
                    pageProgress.setVisibility(View.GONE);
                    // While Tor is connecting, the activity label shows the connection step, so
                    // page progress must not overwrite it; it is updated only in clearnet or after
                    // Tor is ready.
                    if (!torEnabled || torReady) activityLabel.setText(torReady ? "Tor connected · WebView secured" : "Ready");
                } else {
                    pageProgress.setVisibility(View.VISIBLE);
                    pageProgress.setProgress(progress);
                    if (!torEnabled || torReady) activityLabel.setText("Loading · " + progress + "%");
                }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so any non-http(s) link, such as mailto:,
                // is dropped and nothing else handles it.
                return !isWeb(request.getUrl());
            }

            @Override @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !isWeb(Uri.parse(url));
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures while Tor is on fail closed; subresource errors and
                // errors in clearnet mode are passed on unchanged.
                if (torEnabled && request.isForMainFrame()) failClosed("DarkDoor could not load through the active Tor proxy.");
                super.onReceivedError(view, request, error);
            }

            @Override public void onPageFinished(WebView view, String url) { super.onPageFinished(view, url); }
        });
        // Height 0 with weight 1 makes the WebView fill whatever vertical space the bar and status
        // rows leave.
        shell.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(shell, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The overlay is added to root after the shell so it draws above the browser; the settings
        // overlay added later draws above both.
        buildConnectionOverlay();
        setContentView(root);
    }

    private void buildConnectionOverlay() {
        connectionOverlay = new FrameLayout(this);
        connectionOverlay.setBackgroundColor(Color.BLACK);
        connectionOverlay.setVisibility(View.GONE);
        // Marked important for accessibility so the state-change events sent on it announce each
        // connection stage.
        connectionOverlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(24), dp(22), dp(24), dp(22));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.BLACK);
        bg.setStroke(dp(1), Color.WHITE);
        bg.setCornerRadius(dp(20));
        card.setBackground(bg);

        TextView close = label("×", 30, false, 1f);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Cancel Tor connection");
        // The close icon and the Cancel button both run disableTor, which also clears the proxy
        // and stops the service if Tor was on.
        close.setOnClickListener(v -> disableTor());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(48), dp(48));
        clp.gravity = Gravity.END;
        card.addView(close, clp);

        torProgress = new ProgressBar(this);
        torProgress.setIndeterminate(true);
        torProgress.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        card.addView(torProgress, centeredLinear(dp(48), dp(16)));

        connectionTitle = label("Connecting to Tor", 23, true, 1f);
        connectionTitle.setGravity(Gravity.CENTER);
        card.addView(connectionTitle, top(dp(18)));

        connectionDetail = label("Starting the embedded Tor service…", 14, false, 0.72f);
        connectionDetail.setGravity(Gravity.CENTER);
        card.addView(connectionDetail, top(dp(9)));

        connectionPercent = label("Waiting for bootstrap information", 16, true, 1f);
        connectionPercent.setGravity(Gravity.CENTER);
        card.addView(connectionPercent, top(dp(20)));

        ProgressBar bootstrap = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bootstrap.setMax(100);
        bootstrap.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        card.addView(bootstrap, topHeight(dp(2), dp(12)));

        connectionStep = label("Preparing connection", 11, false, 0.68f);
        connectionStep.setGravity(Gravity.CENTER);
        card.addView(connectionStep, top(dp(8)));

        connectionAction = new Button(this);
        connectionAction.setText("Cancel");
        connectionAction.setAllCaps(false);
        connectionAction.setTextColor(Color.WHITE);
        styleButton(connectionAction, false);
        connectionAction.setOnClickListener(v -> disableTor());
        card.addView(connectionAction, topHeight(dp(48), dp(22)));

        // The bootstrap bar is kept on the card's tag so updateBootstrap can find it.
        card.setTag(bootstrap);
        // The card is the overlay's only child, which is what lets updateBootstrap reach it with
        // getChildAt(0).
        connectionOverlay.addView(card, centeredFrame(dp(340), FrameLayout.LayoutParams.WRAP_CONTENT));
        root.addView(connectionOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showConnecting(String title, String detail, String step, int percent) {
        connectionOverlay.setVisibility(View.VISIBLE);
        connectionTitle.setText(title);
        connectionDetail.setText(detail);
        connectionStep.setText(step);
        // Resets the action to Cancel because failClosed and the ready callback replace it with
        // Retry or Continue.
        connectionAction.setText("Cancel");
        connectionAction.setOnClickListener(v -> disableTor());
        torProgress.setVisibility(View.VISIBLE);
        // Must follow making the overlay visible, because updateBootstrap returns early while the
        // overlay is hidden.
        updateBootstrap(percent, step);
        mode.setText("Tor connecting");
        activityLabel.setText(step);
        // Shows ON while still connecting, because the button reflects the request to use Tor
        // rather than readiness.
        torButton.setText("Tor  ON");
        connectionOverlay.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    private void updateBootstrap(int percent, String summary) {
        // Poll results that arrive after the overlay has been hidden are dropped here.
        if (connectionOverlay == null || connectionOverlay.getVisibility() != View.VISIBLE) return;
        ProgressBar bar = (ProgressBar) connectionOverlay.getChildAt(0).getTag();
        // A percent of -1 means no progress is known yet; for example, 45 sets the bar to 45 and
        // the text to "45%".
        if (percent >= 0) {
            bar.setIndeterminate(false);
            bar.setProgress(percent);
            connectionPercent.setText(percent + "%");
            if (summary != null && !summary.isEmpty()) connectionStep.setText(summary);
        } else {
            bar.setIndeterminate(true);
            connectionPercent.setText("Connecting…");
            if (summary != null && !summary.isEmpty()) connectionStep.setText(summary);
        }
    }

    private void enableTor() {
        if (torEnabled) return;
        // Without proxy override support, traffic could not be routed through Tor, so Tor is never
        // enabled and clearnet stays in use.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            showFailed("This WebView does not support process proxy override.");
            return;
        }
        torEnabled = true;
        torReady = false;
        lastStatus = null;
        // Removing first makes sure a timeout left from an earlier attempt cannot fire early
        // during this one.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, TOR_TIMEOUT_MS);
        // Blanks the page before the proxy exists, so nothing keeps loading over the direct
        // connection while Tor starts.
        web.stopLoading();
        web.loadUrl("about:blank");
        showConnecting("Connecting to Tor", "Starting the embedded Tor service…", "Preparing connection", -1);

        Intent i = new Intent(this, TorService.class);
        // startService runs before bindService so the service keeps running on its own, not only
        // while bound; stopService in disableTor ends it.
        try { startService(i); }
        catch (Exception e) { failClosed("Unable to start the Tor service."); return; }
        // Skips binding when a binding from an earlier attempt is still live, which reaches
        // onServiceConnected only once.
        if (!bound) bindService(i, connection, BIND_AUTO_CREATE);
        handler.post(bootstrapPoll);
    }

    private void configureTorProxy() {
        if (!torEnabled || torService == null) { failClosed("Tor service is unavailable."); return; }
        final int port = torService.getSocksPort();
        // A zero or negative port means Tor has no SOCKS listener yet, so no proxy rule can be
        // built.
        if (port <= 0) { failClosed("Tor SOCKS port is unavailable."); return; }
        showConnecting("Tor circuit ready", "Applying the local Tor SOCKS proxy to the DarkDoor WebView…", "Applying proxy", 100);

        // The scheme filter "*" sends every scheme the WebView loads through the local SOCKS port.
        ProxyConfig config = new ProxyConfig.Builder()
                .addProxyRule("socks://127.0.0.1:" + port, "*")
                .build();

        ProxyController.getInstance().setProxyOverride(config, executor, () -> runOnUiThread(() -> {
            // The user may cancel while the override is being applied, so a late completion must
            // not mark Tor ready or reload the page.
            if (!torEnabled) return;
            torReady = true;
            handler.removeCallbacks(bootstrapPoll);
            handler.removeCallbacks(timeout);
            mode.setText("Tor connected");
            activityLabel.setText("Tor connected · WebView secured");
            torButton.setText("Tor  ON");
            torProgress.setVisibility(View.GONE);
            connectionTitle.setText("Tor Connected");
            connectionDetail.setText("DarkDoor is now using the Tor proxy.");
            connectionPercent.setText("100%  ·  Secure proxy active");
            connectionStep.setText("Connection established");
            connectionAction.setText("Continue");
            // Continue only hides the overlay; Tor stays connected and back presses go to the page
            // history again.
            connectionAction.setOnClickListener(v -> connectionOverlay.setVisibility(View.GONE));
            connectionOverlay.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
            // The home page is reloaded only after the override is in place, so the first Tor
            // request already goes through the proxy.
            web.loadUrl(HOME);
        }));
    }

    private void disableTor() {
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(bootstrapPoll);
        boolean wasEnabled = torEnabled;
        torEnabled = false;
        torReady = false;
        lastStatus = null;
        // The UI is reset even when Tor was not on, for example after showFailed, but service and
        // proxy teardown happen only if it was.
        connectionOverlay.setVisibility(View.GONE);
        mode.setText("Clearnet");
        activityLabel.setText("Clearnet mode");
        torButton.setText("Tor  OFF");
        if (!wasEnabled) return;
        web.stopLoading();
        web.loadUrl("about:blank");
        // The proxy is cleared before Tor stops and home is reloaded, so the reload goes direct
        // instead of to a port that is shutting down.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE))
            ProxyController.getInstance().clearProxyOverride(executor, this::stopTorAndLoadHome);
        else stopTorAndLoadHome();
    }

    private void stopTorAndLoadHome() {
        // The clearProxyOverride callback runs on the executor, so the unbind, service stop and
        // page load are moved to the UI thread.
        runOnUiThread(() -> {
            if (bound) { try { unbindService(connection); } catch (Exception ignored) {} bound = false; }
            torService = null;
            stopService(new Intent(this, TorService.class));
            // Skips the reload when the activity is already closing.
            if (!isFinishing()) web.loadUrl(HOME);
        });
    }

    private void failClosed(String reason) {
        // Failures that arrive after the user has cancelled, such as a late error broadcast or
        // timeout, are ignored.
        if (!torEnabled) return;
        torReady = false;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(bootstrapPoll);
        web.stopLoading();
        // Leaves the WebView on a blank page with torEnabled still true, so no page loads until
        // Retry or Cancel.
        web.loadUrl("about:blank");
        mode.setText("Tor failed");
        activityLabel.setText("Tor failed · traffic blocked");
        torButton.setText("Tor  ON");
        torProgress.setVisibility(View.GONE);
        connectionTitle.setText("Tor Connection Failed");
        connectionDetail.setText(reason);
        connectionPercent.setText("Not connected");
        connectionStep.setText("DarkDoor WebView traffic remains blocked.");
        connectionAction.setText("Retry");
        // Retry clears torEnabled only for enableTor's guard. The proxy override stays until the
        // new one is applied.
        connectionAction.setOnClickListener(v -> { torEnabled = false; enableTor(); });
        connectionOverlay.setVisibility(View.VISIBLE);
        connectionOverlay.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    private void showFailed(String reason) {
        // Used only when proxy override is unsupported; torEnabled was never set, so Close just
        // hides the overlay and a back press does not run disableTor.
        connectionOverlay.setVisibility(View.VISIBLE);
        torProgress.setVisibility(View.GONE);
        connectionTitle.setText("Tor Unavailable");
        connectionDetail.setText(reason);
        connectionPercent.setText("Not connected");
        connectionStep.setText("Clearnet remains available.");
        connectionAction.setText("Close");
        connectionAction.setOnClickListener(v -> connectionOverlay.setVisibility(View.GONE));
    }

    @SuppressLint("UseSwitchCompatOrMaterialCode")
    private void showSettings() {
        // The guard stops repeated taps from stacking several settings overlays; the flag is
        // cleared only by Close.
        if (settingsOpen) return;
        settingsOpen = true;
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.BLACK);
        ScrollView scroll = new ScrollView(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(22), dp(24), dp(22), dp(24));

        TextView title = label("Settings", 27, true, 1f);
        panel.addView(title);
        TextView sub = label("DarkDoor · Tor & WebView", 13, false, 0.65f);
        panel.addView(sub, top(dp(6)));

        Switch auto = new Switch(this);
        auto.setText("Connect to Tor automatically");
        auto.setTextColor(Color.WHITE);
        auto.setTextSize(14);
        auto.setChecked(prefs.getBoolean(AUTO_CONNECT, false));
        auto.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        auto.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        auto.setTrackTintList(ColorStateList.valueOf(Color.WHITE));
        // The preference is written on every toggle and is read only when a fresh launch decides
        // whether to auto-connect.
        auto.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean(AUTO_CONNECT, checked).apply());
        panel.addView(auto, topHeight(dp(58), dp(22)));

        TextView info = label("Tor mode applies a process-level SOCKS proxy to this app's WebView. It is not a device-wide VPN. The website itself is never recolored or rewritten by the app.", 13, false, 0.72f);
        panel.addView(info);

        Button clear = new Button(this);
        clear.setText("Clear browsing data");
        clear.setAllCaps(false);
        clear.setTextColor(Color.WHITE);
        styleButton(clear, false);
        // Passing true to clearCache also clears disk files; afterwards the home page is reloaded
        // through whatever proxy state is currently active.
        clear.setOnClickListener(v -> { web.clearCache(true); web.clearHistory(); web.clearFormData(); web.clearSslPreferences(); web.loadUrl(HOME); });
        panel.addView(clear, topHeight(dp(48), dp(22)));

        Button close = new Button(this);
        close.setText("Close");
        close.setAllCaps(false);
        close.setTextColor(Color.BLACK);
        styleButton(close, true);
        // The overlay is removed from root, so its views are rebuilt on the next open and always
        // show the current preference.
        close.setOnClickListener(v -> { settingsOpen = false; root.removeView(overlay); });
        panel.addView(close, topHeight(dp(48), dp(12)));
        scroll.addView(panel);
        overlay.addView(scroll);
        root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private int parseProgress(String phase) {
        if (phase == null) return -1;
        int index = phase.indexOf("PROGRESS=");
        if (index < 0) return -1;
        // Skips the nine characters of "PROGRESS=" and then scans the digits that follow.
        int start = index + 9;
        int end = start;
        while (end < phase.length() && Character.isDigit(phase.charAt(end))) end++;
        // For "PROGRESS=45 TAG=x" this gives 45; values above 100 clamp to 100, and "PROGRESS="
        // with no digits makes parseInt throw, which returns -1.
        try { return Math.max(0, Math.min(100, Integer.parseInt(phase.substring(start, end)))); }
        catch (Exception e) { return -1; }
    }

    private String parseSummary(String phase) {
        if (phase == null) return null;
        int index = phase.indexOf("SUMMARY=");
        if (index < 0) return null;
        // Takes everything after the eight characters of "SUMMARY=", trimmed.
        String value = phase.substring(index + 8).trim();
        int tag = value.indexOf("TAG=");
        // Cuts the text at any later "TAG=" so only the summary remains; for "Loading_relays
        // TAG=x" the result is "Loading relays".
        if (tag > 0) value = value.substring(0, tag).trim();
        return value.replace('_', ' ');
    }

    private boolean isWeb(Uri uri) {
        // A null URI or any scheme other than http or https counts as not web, which cancels that
        // navigation.
        if (uri == null) return false;
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private TextView label(String text, int size, boolean bold, float alpha) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        // Alpha below 1 gives secondary text a dimmer white on the black background.
        view.setAlpha(alpha);
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    private void styleButton(Button button, boolean filled) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(13));
        // Filled buttons get a white background, so their callers set black text; outlined buttons
        // get white text.
        d.setColor(filled ? Color.WHITE : Color.BLACK);
        d.setStroke(dp(1), Color.WHITE);
        button.setBackground(d);
    }

    private LinearLayout.LayoutParams top(int margin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = margin;
        return p;
    }

    private LinearLayout.LayoutParams topHeight(int height, int margin) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        p.topMargin = margin;
        return p;
    }

    private LinearLayout.LayoutParams centeredLinear(int width, int height) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        return p;
    }

    private FrameLayout.LayoutParams centeredFrame(int width, int height) {
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(width, height);
        p.gravity = Gravity.CENTER;
        return p;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private void registerTorReceivers() {
        IntentFilter status = new IntentFilter("org.torproject.android.intent.action.STATUS");
        IntentFilter error = new IntentFilter("org.torproject.android.intent.action.ERROR");
        // From API 33 the flag form is used, so the receivers are not exported and receive only
        // broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(torReceiver, status, Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(torErrorReceiver, error, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(torReceiver, status);
            registerReceiver(torErrorReceiver, error);
        }
    }

    @Override public void onBackPressed() {
        // Back presses are ignored while settings are open, so settings can be left only with the
        // Close button.
        if (settingsOpen) return;
        // A visible overlay with Tor requested, including the connected overlay before Continue,
        // treats back as cancel and turns Tor off.
        if (connectionOverlay != null && connectionOverlay.getVisibility() == View.VISIBLE && torEnabled) { disableTor(); return; }
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView history so onCreate can restore it instead of reloading home.
        if (web != null) web.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onDestroy() {
        // Drops the pending poll, the timeout and any delayed auto-connect, so none runs after the
        // views are gone.
        handler.removeCallbacksAndMessages(null);
        // Unregistering is wrapped so a receiver that is not registered cannot stop the rest of
        // the teardown.
        try { unregisterReceiver(torReceiver); } catch (Exception ignored) {}
        try { unregisterReceiver(torErrorReceiver); } catch (Exception ignored) {}
        if (bound) { try { unbindService(connection); } catch (Exception ignored) {} bound = false; }
        // The override applies to the whole process, so it is cleared here even when Tor was not
        // on.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE))
            ProxyController.getInstance().clearProxyOverride(executor, () -> {});
        // The service is stopped only if Tor was requested; disableTor has already stopped it
        // otherwise.
        if (torEnabled) stopService(new Intent(this, TorService.class));
        if (web != null) web.destroy();
        // Shut down last, after the proxy clear that uses it has been requested.
        executor.shutdownNow();
        super.onDestroy();
    }
}
