/*
 * Drives MainActivity under Robolectric via Launch.mainActivity and checks what start-up wires
 * together: the AndroidShell plugin, the loaded deployment URL, the Messages notification channel,
 * back handling, the WebView download listener and request interception for the offline brand
 * script. Download tests call the listener directly and read back the request handed to the
 * shadowed DownloadManager, with the helpers at the end picking out headers and counting requests.
 * Cookies are seeded in CookieManager first so the tests can see which origins receive them. One
 * test lowers SDK_INT to Pie to reach the older storage destination.
 */
package com.norbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeLoadsTheDeploymentAndMakesTheChannel() {
        MainActivity activity = Launch.mainActivity();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("AndroidShell"));
        assertEquals("http://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());

        // The channel is looked up right after setup, so creating it must be part of start-up
        // rather than waiting for a message.
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(MainActivity.CHANNEL_ID);
        assertEquals("Messages", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void backStepsThroughHistoryThenMovesTheTaskToTheBackground() {
        MainActivity activity = Launch.mainActivity();
        WebView webView = activity.getBridge().getWebView();
        // Two history entries let the first back press step back one page.
        shadowOf(webView).pushEntryToHistory("http://localhost");
        shadowOf(webView).pushEntryToHistory("http://localhost/inbox");

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With one entry left the WebView cannot go back, so this press moves the task to the
        // background instead; goBack stays at one and the activity is not finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookiesOnlyForTheDeployment() {
        MainActivity activity = Launch.mainActivity();
        // Two hosts hold cookies, and only the deployment's may be attached to a download.
        CookieManager.getInstance().setCookie("http://localhost", "session=1");
        CookieManager.getInstance().setCookie("http://example.com", "tracker=2");

        // The title report.pdf comes from the URL, while the mime type and user agent given to the
        // listener pass through to the request.
        DownloadManager.Request own = download(activity, "http://localhost/files/report.pdf");
        assertEquals("report.pdf", shadowOf(own).getTitle().toString());
        assertEquals("application/pdf", shadowOf(own).getMimeType().toString());
        assertEquals("session=1", header(own, "Cookie"));
        assertEquals("Agent/1", header(own, "User-Agent"));
        // A toast names the file as the download is queued.
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());

        DownloadManager.Request other = download(activity, "http://example.com/report.pdf");
        // A foreign host still gets a download, just without a Cookie header.
        assertNull(header(other, "Cookie"));

        // A data: URL is not queued: the count stays at two, the two requests made above.
        listener(activity).onDownloadStart("data:text/plain,hi", "Agent/1", null, "text/plain", 2);
        assertEquals(2, downloads(activity).getRequestCount());
    }

    @Test
    public void originRulesAndTheDestinationBelowAndroid10() {
        MainActivity activity = Launch.mainActivity();
        CookieManager.getInstance().setCookie("http://localhost", "session=1");
        // Robolectric's cookie store, unlike Android's, tells hosts apart by case.
        CookieManager.getInstance().setCookie("http://LocalHost", "session=1");

        // Host matching ignores case and the explicit default port 80 counts as the same origin.
        assertEquals("session=1", header(download(activity, "http://LocalHost/a.pdf"), "Cookie"));
        assertEquals("session=1", header(download(activity, "http://localhost:80/a.pdf"), "Cookie"));
        // Another port, https or a subdomain each count as a different origin, so no cookie is
        // sent.
        assertNull(header(download(activity, "http://localhost:8080/a.pdf"), "Cookie"));
        assertNull(header(download(activity, "https://localhost/a.pdf"), "Cookie"));
        assertNull(header(download(activity, "http://cdn.localhost/a.pdf"), "Cookie"));

        // At the current SDK level the file goes to the public Downloads folder under the name
        // taken from the URL.
        assertEquals(
            new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.pdf"),
            new File(shadowOf(download(activity, "http://localhost/a.pdf")).getDestination().getPath())
        );
        // At Pie the destination moves to the app's own external Downloads directory.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        assertEquals(
            new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "b.pdf"),
            new File(shadowOf(download(activity, "http://localhost/b.pdf")).getDestination().getPath())
        );
    }

    @Test
    public void theOfflinePageGetsTheBundledBrandJs() throws IOException {
        MainActivity activity = Launch.mainActivity();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);

        // The offline brand script is answered from the bundled public/brand.js asset with a
        // JavaScript mime type, byte for byte.
        WebResourceResponse brand = shadow.getWebViewClient()
            .shouldInterceptRequest(webView, request("https://localhost/offline/brand.js"));
        assertEquals("application/javascript", brand.getMimeType());
        try (InputStream served = brand.getData(); InputStream bundled = activity.getAssets().open("public/brand.js")) {
            assertEquals(new String(bundled.readAllBytes()), new String(served.readAllBytes()));
        }

        // With server.url set, the bridge's answer to a script request is null: the WebView
        // fetches it itself.
        assertNull(shadow.getWebViewClient()
            .shouldInterceptRequest(webView, request("https://localhost/offline/brand.js?v=2")));
    }

    /**
     * The listener the activity registered on the bridge's WebView, called directly in place of a
     * real page download.
     */
    private static DownloadListener listener(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getDownloadListener();
    }

    private static ShadowDownloadManager downloads(MainActivity activity) {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** Starts a download of {@code url} and returns the request DownloadManager got for it. */
    private static DownloadManager.Request download(MainActivity activity, String url) {
        // The count taken first gives the index of the new request, and a download that was never
        // queued fails this assertion instead of an index lookup.
        int before = downloads(activity).getRequestCount();
        // Content disposition and length stay fixed; only the URL varies between calls.
        listener(activity).onDownloadStart(url, "Agent/1", null, "application/pdf", 10);
        assertEquals(before + 1, downloads(activity).getRequestCount());
        return downloads(activity).getRequest(before);
    }

    /**
     * Returns the value of the first header with exactly this name, or null when the request has
     * none.
     */
    private static String header(DownloadManager.Request request, String name) {
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        for (Pair<String, String> header : headers) {
            if (header.first.equals(name)) return header.second;
        }
        return null;
    }

    /**
     * A bare GET sub-resource request with no headers, enough for shouldInterceptRequest to decide
     * on the URL alone.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
