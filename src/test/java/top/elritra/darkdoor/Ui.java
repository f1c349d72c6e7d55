/*
 * Walks the window's decor view tree, keeps only the views whose isShown is true, and builds every
 * query the tests use on that list: visible texts, the first visible WebView and a click on an
 * exact label. click idles the main looper afterwards, so tasks posted for now run before the next
 * check. request builds a WebResourceRequest as a dynamic proxy, and until polls a condition while
 * moving the looper clock forward.
 */
package top.elritra.darkdoor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** What a user sees and does on MainActivity's window, for the tests. */
final class Ui {
    /**
     * The URL the tests expect the activity to load at launch and after a reset to clearnet.
     */
    static final String HOME = "https://portal.example/data/home.html";

    private Ui() {}

    static List<View> shown(Activity activity) {
        List<View> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        // isShown is false when this view or any ancestor is not visible, so returning here also
        // skips the whole hidden subtree.
        if (!view.isShown()) return;
        views.add(view);
        // Pre-order: a parent comes before its children, and children come in index order, so
        // findFirst picks the earliest match in that order.
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
    }

    static List<String> texts(Activity activity) {
        return shown(activity).stream().filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText().toString()).collect(Collectors.toList());
    }

    static void click(Activity activity, String text) {
        // contentEquals requires the whole label to match exactly; on a miss, the error lists the
        // texts that were visible.
        shown(activity).stream().filter(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()))
                .findFirst().orElseThrow(() -> new AssertionError("no " + text + " in " + texts(activity))).performClick();
        // idle runs only the tasks due at the current clock time; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView web(Activity activity) {
        return (WebView) shown(activity).stream().filter(v -> v instanceof WebView).findFirst().orElseThrow();
    }

    /**
     * The shadow keeps the last URL given to loadUrl, not where the page later navigated.
     */
    static String lastUrl(Activity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }

    /** A main-frame request for url, as the WebView hands one to its client. */
    static WebResourceRequest request(String url) {
        // Answers getUrl with the parsed URL and isForMainFrame with true; every other method
        // returns null.
        return (WebResourceRequest) Proxy.newProxyInstance(Ui.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : method.getName().equals("isForMainFrame") ? true : null);
    }

    /** Runs the main looper, 10 ms of its clock at a time, while other threads work, until condition holds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds, which is up to 10 seconds of looper clock and about 2 seconds of
        // real sleep. The final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(condition.getAsBoolean());
    }
}
