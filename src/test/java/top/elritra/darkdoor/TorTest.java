/*
 * Runs MainActivity with ShadowProxyWebView, so androidx.webkit sees PROXY_OVERRIDE, and with the
 * shown TorService driven by a ServiceController. Before each test, launch clears the static proxy
 * rules and routes the activity's bind to that service's binder. The tests then do what the host
 * would do: once the activity has asked to start the service, host() calls startCommand. The
 * service then broadcasts STARTING, opens a loopback listener and steps one phase every 400 ms on
 * the main looper until it broadcasts ON, while until() advances the looper clock. Failures are
 * injected as status or error broadcasts, a lost service connection or a main-frame WebView error,
 * and assertFailedClosed checks the failure screen and the blanked page.
 */
package top.elritra.darkdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.elritra.darkdoor.Ui.HOME;
import static top.elritra.darkdoor.Ui.click;
import static top.elritra.darkdoor.Ui.lastUrl;
import static top.elritra.darkdoor.Ui.request;
import static top.elritra.darkdoor.Ui.texts;
import static top.elritra.darkdoor.Ui.until;
import static top.elritra.darkdoor.Ui.web;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.chromium.support_lib_glue.ShadowProxyWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.torproject.jni.TorService;

/**
 * Tor mode on a WebView with proxy support; the tests play the host's part for TorService.
 * androidx.webkit keeps the WebView's features in static holders: instrumenting it gives this
 * class a sandbox of its own, apart from the tests whose WebView has no proxy support.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProxyWebView.class, instrumentedPackages = "androidx.webkit")
public class TorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<TorService> tor;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // proxyRules is static, so it would keep the override from a previous test in this
        // sandbox; it is reset so each test starts with no override.
        SupportLibReflectionUtil.proxyRules = null;
        tor = Robolectric.buildService(TorService.class).create();
        // Any bindService to TorService's component now receives this controller's LocalBinder, so
        // the activity talks to the same instance the test starts and destroys.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorService.class), tor.get().onBind(null));
        // The activity is built only after the binding is registered, so a bind at launch is
        // answered.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The host's part: runs the start that the app asked for. */
    private void host() {
        // Requires that the activity requested a start first; reading the recorded start consumes
        // it, so every later host() call needs a new start request.
        assertNotNull(shadowOf(app).getNextStartedService());
        // Calls the service's onStartCommand. On a service without a listener, this resets phase
        // to 0, opens the SOCKS listener and schedules the first step. If the service is already
        // running, it only rebroadcasts its current status.
        tor.startCommand(0, 1);
    }

    private void connect() throws InterruptedException {
        click(activity, "Tor  OFF");
        host();
        // The bootstrap needs four 400 ms steps (phase 1 to 4), so ON arrives after 1600 ms of
        // looper time, well inside until's limit of 10 seconds.
        until(() -> texts(activity).contains("Tor connected"));
    }

    private void broadcast(String action, String extra, String value) {
        // setPackage keeps the broadcast inside the app, and idle delivers it to the registered
        // receivers on the main looper before returning.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()).putExtra(extra, value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void mainFrameLoadError() {
        WebView web = web(activity);
        // request(HOME) reports isForMainFrame as true, so the error counts as a failure of the
        // page itself rather than of a subresource.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(HOME), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_SOCKS_CONNECTION_FAILED"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertFailedClosed(String reason) {
        // All four texts must be visible together, and the page is reset to about:blank instead of
        // staying on what was loaded.
        assertTrue(texts(activity).containsAll(List.of("Tor Connection Failed", reason, "Retry", "Tor failed")));
        assertEquals("about:blank", lastUrl(activity));
    }

    @Test
    public void torButtonConnectsThroughTheServicesSocksPort() throws Exception {
        click(activity, "Tor  OFF");
        // Clicking only blanks the page and shows the connecting state; the service is not started
        // until host() runs.
        assertTrue(texts(activity).contains("Connecting to Tor"));
        assertEquals("about:blank", lastUrl(activity));
        host();
        // Waits for some percentage label below 100% before completion, so progress between start
        // and ON must reach the screen.
        until(() -> texts(activity).stream().anyMatch(t -> t.matches("\\d+%") && !t.equals("100%")));
        until(() -> texts(activity).contains("Tor connected"));
        assertTrue(texts(activity).containsAll(List.of("Tor Connected", "Continue", "Tor  ON")));
        // The first rule's proxy URL must name the loopback port that the service's listener
        // actually bound, taken from getSocksPort.
        assertEquals("socks://127.0.0.1:" + tor.get().getSocksPort(), SupportLibReflectionUtil.proxyRules[0][1]);
        assertEquals(HOME, lastUrl(activity));
    }

    @Test
    public void noCircuitWithin60SecondsFailsClosed() {
        click(activity, "Tor  OFF");
        // host() is never called, so no status arrives and only the 60 seconds of looper time can
        // cause the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFailedClosed("Tor did not finish connecting within 60 seconds.");
    }

    /** Connects, then has failure happen: the page is blanked and the proxy override stays. */
    private void assertFailsClosedOnceConnected(Runnable failure, String reason) throws InterruptedException {
        connect();
        failure.run();
        assertFailedClosed(reason);
        // The override set at connect remains after the failure instead of being cleared.
        assertNotNull(SupportLibReflectionUtil.proxyRules);
    }

    @Test
    public void errorBroadcastFailsClosed() throws Exception {
        assertFailsClosedOnceConnected(() -> broadcast(TorService.ACTION_ERROR, Intent.EXTRA_TEXT, "Guard relay unreachable"), "Guard relay unreachable");
        // A second error with no text extra must fall back to the generic reason while the screen
        // stays failed.
        broadcast(TorService.ACTION_ERROR, Intent.EXTRA_TEXT, null);
        assertFailedClosed("Tor reported a connection error.");
    }

    @Test
    public void offStatusFailsClosed() throws Exception {
        assertFailsClosedOnceConnected(() -> broadcast(TorService.ACTION_STATUS, TorService.EXTRA_STATUS, "OFF"),
                "Tor stopped before the WebView connection was ready.");
    }

    @Test
    public void losingTheServiceFailsClosed() throws Exception {
        // The activity's connection is the only one bound, and calling onServiceDisconnected on it
        // directly stands for losing the service.
        assertFailsClosedOnceConnected(() -> shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName(app, TorService.class)), "The embedded Tor service disconnected.");
    }

    @Test
    public void mainFrameLoadErrorFailsClosed() throws Exception {
        assertFailsClosedOnceConnected(this::mainFrameLoadError, "DarkDoor could not load through the active Tor proxy.");
    }

    @Test
    public void failureEventsWithTorOffChangeNothing() {
        broadcast(TorService.ACTION_ERROR, Intent.EXTRA_TEXT, "Guard relay unreachable");
        broadcast(TorService.ACTION_STATUS, TorService.EXTRA_STATUS, "OFF");
        mainFrameLoadError();
        // 61 seconds passes the connecting deadline, so a timeout left armed while Tor is off
        // would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(texts(activity).containsAll(List.of("Clearnet", "Ready", "Tor  OFF")));
        assertFalse(texts(activity).contains("Tor Connection Failed"));
        assertEquals(HOME, lastUrl(activity));
    }

    @Test
    public void retryAfterAFailureConnectsAgain() throws Exception {
        connect();
        broadcast(TorService.ACTION_ERROR, Intent.EXTRA_TEXT, "Guard relay unreachable");
        // Retry must issue a new start request. The service from the first connect was never
        // destroyed and still holds its listener, so it answers ON at once.
        click(activity, "Retry");
        assertTrue(texts(activity).contains("Connecting to Tor"));
        host();
        until(() -> texts(activity).contains("Tor connected"));
        assertEquals(HOME, lastUrl(activity));
    }

    @Test
    public void torButtonWhileOnReturnsToClearnet() throws Exception {
        connect();
        click(activity, "Tor  ON");
        until(() -> HOME.equals(lastUrl(activity)));
        assertTrue(texts(activity).containsAll(List.of("Clearnet", "Clearnet mode", "Tor  OFF")));
        assertNull(SupportLibReflectionUtil.proxyRules);
        assertNotNull(shadowOf(app).getNextStoppedService());

        // Destroying the service broadcasts STOPPING and then OFF; with Tor already off, these
        // must not turn into a failure.
        tor.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(activity).contains("Clearnet mode"));
    }

    @Test
    public void backWhileConnectingCancelsTor() throws Exception {
        click(activity, "Tor  OFF");
        host();
        // Back while connecting cancels Tor instead of leaving, so the activity must not be
        // finishing.
        activity.onBackPressed();
        until(() -> HOME.equals(lastUrl(activity)));
        assertTrue(texts(activity).containsAll(List.of("Clearnet", "Clearnet mode", "Tor  OFF")));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void autoConnectSettingConnectsAFreshLaunchAfter500Ms() {
        click(activity, "⋮");
        click(activity, "Connect to Tor automatically");
        // Destroying the first activity leaves only the new launch observing; the saved preference
        // outlives it.
        controller.pause().stop().destroy();

        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(texts(next).contains("Connecting to Tor"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(texts(next).contains("Connecting to Tor"));
        // No start was recorded earlier in this test, so this one comes from the new launch.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void destroyWhileTorIsOnStopsTorAndClearsTheProxy() throws Exception {
        connect();
        // Taken before destroy, because web() looks the WebView up among the shown views.
        WebView web = web(activity);
        controller.pause().stop().destroy();
        assertNull(SupportLibReflectionUtil.proxyRules);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertTrue(shadowOf(web).wasDestroyCalled());
    }
}
