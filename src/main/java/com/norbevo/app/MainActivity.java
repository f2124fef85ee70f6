package com.norbevo.app;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.IOException;

/**
 * The Capacitor activity hosting the web app.
 */
public class MainActivity extends BridgeActivity {

    /**
     * Android keeps the settings of a channel that already exists under this id. Changing the
     * importance below only takes effect with a new id.
     */
    static final String CHANNEL_ID = "activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge with the plugins registered at
        // that point.
        registerPlugin(AndroidShellPlugin.class);
        super.onCreate(savedInstanceState);

        // High-importance channel for message notifications
        createChannel();

        // The bridge exists only after super.onCreate.
        WebView webView = getBridge().getWebView();

        // Back steps through the WebView history; at its start the app goes to the background
        // instead of closing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The activity is kept rather than finished, so the page and its history
                    // survive.
                    moveTaskToBack(true);
                }
            }
        });

        // Downloads the WebView cannot handle itself are passed to the system DownloadManager.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
            download(url, userAgent, contentDisposition, mimeType)
        );

        // On the offline page, the bundled brand.js is served instead of a cached one.
        getBridge().setWebViewClient(new OfflineBrandClient(getBridge()));
    }

    private void createChannel() {
        // Notification channels exist only from Android 8.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        );
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    private void download(String url, String userAgent, String contentDisposition, String mimeType) {
        // Only http(s) URLs can be handed to DownloadManager
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) return;

        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Session cookies are only attached for the deployment's own origin
        if (isDeploymentOrigin(url)) {
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) request.addRequestHeader("Cookie", cookies);
        }
        // Sent with the WebView's own user agent, so the server sees the same client as the page
        // did.
        request.addRequestHeader("User-Agent", userAgent);
        if (mimeType != null) request.setMimeType(mimeType);

        request.setTitle(filename);
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        );

        // Public Downloads on Android 10+, the app's own Downloads folder below that
        long id = -1;
        // Setting the destination and enqueueing can both throw. id stays -1 in that case, and
        // enqueue never returns -1 for a queued download.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Below Android 10, the shared Downloads folder would need a storage permission;
                // the app's own folder does not.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
            }
            id = getSystemService(DownloadManager.class).enqueue(request);
        } catch (RuntimeException ignored) {
            // the toast below reports the failure
        }

        Toast.makeText(
            this,
            (id == -1 ? "Couldn't download " : "Downloading ") + filename,
            Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Scheme and host must match without regard to case, and so must the effective port. An https
     * URL without a port matches one with port 443. A subdomain does not match its parent.
     */
    private boolean isDeploymentOrigin(String url) {
        String server = getBridge().getServerUrl();
        if (server == null) return false;

        Uri download = Uri.parse(url);
        Uri deployment = Uri.parse(server);
        return download.getScheme() != null
            && download.getScheme().equalsIgnoreCase(deployment.getScheme())
            && download.getHost() != null
            && download.getHost().equalsIgnoreCase(deployment.getHost())
            && port(download) == port(deployment);
    }

    private static int port(Uri uri) {
        if (uri.getPort() != -1) return uri.getPort();
        // With no explicit port, https counts as 443 and every other scheme as 80.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /** Serves the bundled brand.js for requests next to the bridge's error page. */
    private class OfflineBrandClient extends BridgeWebViewClient {
        private final String brandJsUrl;

        OfflineBrandClient(Bridge bridge) {
            super(bridge);
            // brand.js lives in the same folder as the error page
            String error = bridge.getErrorUrl();
            // Keeps the error URL up to and including its last '/', so ".../offline/error.html"
            // gives ".../offline/brand.js".
            brandJsUrl = error.substring(0, error.lastIndexOf('/') + 1) + "brand.js";
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // The comparison is exact, so the same URL with a query string or fragment is not
            // intercepted.
            if (request.getUrl().toString().equals(brandJsUrl)) {
                try {
                    return new WebResourceResponse(
                        "application/javascript",
                        "utf-8",
                        getAssets().open("public/brand.js")
                    );
                } catch (IOException e) {
                    // No bundled brand.js: the request is handled normally
                    Log.w("AndroidShell", "bundled brand.js missing", e);
                }
            }
            // Every other request gets the bridge's normal handling.
            return super.shouldInterceptRequest(view, request);
        }
    }
}
