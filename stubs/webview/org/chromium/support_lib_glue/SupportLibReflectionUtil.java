/*
 * Stand-in for the proxy support of the device's WebView, which Robolectric does not have.
 * androidx.webkit loads this class from the WebView class loader (see ShadowProxyWebView) and
 * calls createWebViewProviderFactory. The factory reports only PROXY_OVERRIDE and hands out a
 * proxy controller that keeps the override as the process's proxy rules; nothing is relayed.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.util.Features;

public class SupportLibReflectionUtil {
    /** The rules of the process's proxy override, each {scheme filter, proxy url}; null when cleared. */
    public static volatile String[][] proxyRules;

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler proxyController = (proxy, method, args) -> {
            if (method.getName().equals("setProxyOverride")) {
                proxyRules = (String[][]) args[0];
                ((Executor) args[3]).execute((Runnable) args[2]);
            } else if (method.getName().equals("clearProxyOverride")) {
                proxyRules = null;
                ((Executor) args[1]).execute((Runnable) args[0]);
            }
            return null;
        };
        return (proxy, method, args) -> {
            if (method.getName().equals("getSupportedFeatures")) return new String[] {Features.PROXY_OVERRIDE};
            if (method.getName().equals("getProxyController")) return proxyController;
            return null;
        };
    }
}
