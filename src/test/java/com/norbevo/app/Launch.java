package com.norbevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, filling in what Robolectric's WebView lacks. */
final class Launch {
    private Launch() {}

    static MainActivity mainActivity() {
        // Capacitor checks the installed WebView's version before it loads the web app.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Calls an AndroidShell method as the web app does, through the bridge's "androidBridge"
     * interface, and returns the answer the bridge sent back to the page.
     */
    static JSONObject callAndroidShell(MainActivity activity, String method, JSONObject options)
        throws JSONException {
        WebView webView = activity.getBridge().getWebView();
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", "1")
            .put("pluginId", "AndroidShell")
            .put("methodName", method)
            .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge"))
            .postMessage(message.toString());
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "window.Capacitor.fromNative(";
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    /** Robolectric's ServiceWorkerController.getInstance throws; the bridge only sets a client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
