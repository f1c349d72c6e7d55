/*
 * Stand-in for a device WebView with proxy support: a Robolectric shadow of WebView whose class
 * loader holds SupportLibReflectionUtil, so that androidx.webkit finds the proxy stand-in there.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowProxyWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() { return ShadowProxyWebView.class.getClassLoader(); }
}
