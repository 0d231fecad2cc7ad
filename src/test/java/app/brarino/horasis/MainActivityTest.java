/*
 * Robolectric tests that start MainActivity and check its Capacitor bridge setup, the activity's
 * own WebViewClient serving directory pages, and the HorasisNative plugin's printPage and openPdf
 * methods. Each test gets a fresh activity from start(). Plugin calls go through call(), which
 * posts a bridge message and polls the WebView's evaluated JavaScript for the reply. Page requests
 * go through request(), which calls shouldInterceptRequest directly instead of loading anything.
 */
package app.brarino.horasis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    /**
     * Incremented on every call() so each message has its own id and its reply can be told apart
     * from replies to earlier calls.
     */
    private int callbackId;

    @Before
    public void start() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Runs before buildActivity so the faked WebView package is already in place while setup()
        // creates the bridge.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsTheBridgeWithThePluginAndTheAppsOwnClient() {
        assertNotNull(activity.getBridge().getPlugin("HorasisNative"));
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getGeolocationEnabled());
        // The client's enclosing class is MainActivity, so the installed client is a class nested
        // in the activity rather than one supplied by Capacitor.
        assertSame(MainActivity.class, shadowOf(webView).getWebViewClient().getClass().getEnclosingClass());
    }

    @Test
    public void servesDirectoryPagesAndLeavesTheRestToCapacitor() throws Exception {
        WebResourceResponse page = request("https://localhost/");
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        // The served page also carries the Capacitor script, so the bridge stays reachable from
        // pages the app answers itself.
        assertTrue(html.contains("<h1>Horasis</h1>") && html.contains("window.Capacitor"));
        // Null headers tell this response apart from Capacitor's, which always carry headers as
        // the checks below rely on.
        assertNull(page.getResponseHeaders());
        // Capacitor's own handling answers with its response headers.
        assertNotNull(request("https://localhost/public/../").getResponseHeaders());
        // A directory path with no page of its own also falls through to Capacitor.
        assertNotNull(request("https://localhost/missing/").getResponseHeaders());
    }

    @Test
    public void printPageResolvesAndRejectsWithoutAPrintService() throws Exception {
        assertTrue(call("printPage", "{}").contains("\"success\":true"));
        // Without a print service the plugin cannot open printing, so the same call now rejects.
        Shadow.<ShadowContextImpl>extract(activity.getBaseContext()).removeSystemService(Context.PRINT_SERVICE);
        assertTrue(call("printPage", "{}").contains("Could not open printing"));
    }

    @Test
    public void openPdfHandsTheCachedPdfToAViewerOrRejects() throws Exception {
        // An oversized payload is rejected before any viewer is started, as the next assertion
        // confirms.
        assertTrue(call("openPdf", "{\"data\":\"" + "A".repeat(150_000_001) + "\"}").contains("PDF too large"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A longer payload is written first, so the later file check shows the cache file is
        // overwritten rather than keeping trailing bytes.
        call("openPdf", "{\"data\":\"JVBERi0xLjQgb2xk\"}");
        assertTrue(call("openPdf", "{\"data\":\"JVBERg==\"}").contains("\"success\":true"));
        assertEquals("%PDF", Files.readString(new File(activity.getCacheDir(), "horasis-reference.pdf").toPath()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        assertTrue(intent.getData().toString().startsWith("content://app.brarino.horasis.fileprovider/"));
        // Makes Robolectric fail to resolve activity intents, standing in for a device without a
        // PDF viewer.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("openPdf", "{}").contains("Install a PDF reader to open the original file"));
    }

    // Sends the call as native-bridge.js does and waits for the script that answers it.
    private String call(String method, String options) throws InterruptedException {
        // Pre-increment, so the first call in a test gets id "1".
        String id = String.valueOf(++callbackId);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"HorasisNative\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The plugin may answer off the main thread, so this idles the main looper and sleeps
        // between checks: up to 500 tries of 10 ms, about five seconds, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only a script naming this call's id counts, since the last evaluated script may
            // still be the reply to an earlier call.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                return script;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No answer to call " + id);
    }

    private WebResourceResponse request(String url) {
        // Builds a minimal main-frame GET with no headers and hands it straight to the activity's
        // client.
        return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        });
    }
}
