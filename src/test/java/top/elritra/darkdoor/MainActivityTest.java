/*
 * Runs MainActivity under Robolectric with the plain WebView shadow, which offers no proxy
 * override, and checks what a user sees through Ui's helpers over the visible view tree. Tests
 * call the activity's registered WebChromeClient and WebViewClient directly through the shadow,
 * press back, or click visible labels. They then read the results from the shown texts, the last
 * URL passed to loadUrl, shadow counters and the settings preferences.
 */
package top.elritra.darkdoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static top.elritra.darkdoor.Ui.HOME;
import static top.elritra.darkdoor.Ui.click;
import static top.elritra.darkdoor.Ui.lastUrl;
import static top.elritra.darkdoor.Ui.request;
import static top.elritra.darkdoor.Ui.shown;
import static top.elritra.darkdoor.Ui.texts;
import static top.elritra.darkdoor.Ui.web;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launch, browsing and settings, on a WebView without proxy support. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own activity, which
     * setup() has already driven through create, start and resume.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @Test
    public void launchShowsTheBarAndLoadsHomeButARestoreRestoresTheWebView() {
        // containsAll ignores order and any extra texts; it only requires each of these labels to
        // be visible at once.
        assertTrue(texts(activity).containsAll(List.of("DARKDOOR", "Clearnet", "⋮", "Tor  OFF", "Ready")));
        assertEquals(HOME, lastUrl(activity));

        // Puts a URL other than HOME into the history, so the restored activity can only show it
        // by restoring the WebView state rather than loading HOME again.
        shadowOf(web(activity)).pushEntryToHistory("https://example.org/visited");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // setup(state) hands the saved bundle to the new activity, which makes it take the restore
        // path instead of a fresh launch.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("https://example.org/visited", lastUrl(restored));
    }

    @Test
    public void pageProgressShowsLoadingThenReady() {
        WebView web = web(activity);
        // At 40 the same number is expected both in the status label and as the visible
        // ProgressBar's progress.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertTrue(texts(activity).contains("Loading · 40%"));
        // shown lists only views whose isShown is true, so orElseThrow fails the test if the bar
        // is hidden at 40.
        assertEquals(40, shown(activity).stream().filter(v -> v instanceof ProgressBar).map(v -> ((ProgressBar) v).getProgress()).findFirst().orElseThrow().intValue());

        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(texts(activity).contains("Ready"));
        // At 100 the bar must be hidden, which the isShown filter in shown reports as absent.
        assertTrue(shown(activity).stream().noneMatch(v -> v instanceof ProgressBar));
    }

    @Test
    public void onlyHttpAndHttpsLinksLoadInside() {
        WebView web = web(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Both overloads are checked: false lets the WebView load the URL itself, true means the
        // client takes it. Other schemes, and a bare host without any scheme, must be taken.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan#Intent;scheme=zxing;end")));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.org/"));
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:someone@example.org"));
        assertTrue(client.shouldOverrideUrlLoading(web, "example.org"));
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        ShadowWebView web = shadowOf(web(activity));
        // The shadow's canGoBack flag decides the branch, and its counter records each goBack
        // call.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void torWithoutProxySupportStaysInClearnet() {
        click(activity, "Tor  OFF");
        assertTrue(texts(activity).containsAll(List.of("Tor Unavailable", "Clearnet", "Tor  OFF")));
        // getNextStartedService is null only if no startService call was recorded.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(HOME, lastUrl(activity));
    }

    @Test
    public void settingsSaveAutoConnectClearDataAndClose() {
        // A second ⋮ click must neither close the settings nor add a second copy, so exactly one
        // "Clear browsing data" label is visible.
        click(activity, "⋮");
        click(activity, "⋮");
        assertEquals(1, Collections.frequency(texts(activity), "Clear browsing data"));
        // Back with settings open must not finish the activity, and the clicks that follow still
        // need the settings labels to be visible.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        click(activity, "Connect to Tor automatically");
        // Reads the preference file and key directly; the default of false means true proves the
        // toggle wrote it.
        assertTrue(activity.getSharedPreferences("darkdoor_settings", Context.MODE_PRIVATE).getBoolean("auto_connect", false));

        // Loads another page first, so a HOME result afterwards comes from the clearing and not
        // from the launch.
        web(activity).loadUrl("https://example.org/");
        click(activity, "Clear browsing data");
        ShadowWebView web = shadowOf(web(activity));
        assertTrue(web.wasClearCacheCalled() && web.wasClearHistoryCalled() && web.wasClearFormDataCalled());
        assertEquals(HOME, web.getLastLoadedUrl());

        click(activity, "Close");
        assertFalse(texts(activity).contains("Clear browsing data"));
    }
}
