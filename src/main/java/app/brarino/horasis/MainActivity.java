/*
 * Starts the Capacitor bridge with the HorasisNative plugin and turns off file and geolocation
 * access in its WebView. It then swaps in a WebView client that serves top-level navigations to
 * localhost directory paths from the bundled public assets' index.html, with the bridge script
 * injected. All other requests go to the standard bridge handling.
 */
package app.brarino.horasis;

import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.InputStream;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The plugin is registered before super.onCreate, which builds the bridge and loads its
    // plugins.
    registerPlugin(HorasisNativePlugin.class);
    super.onCreate(savedInstanceState);
    getBridge().getWebView().getSettings().setAllowFileAccess(false);
    getBridge().getWebView().getSettings().setGeolocationEnabled(false);
    // Serve directory routes from their index.html with the bridge script injected.
    getBridge().getWebView().setWebViewClient(new BridgeWebViewClient(getBridge()) {
      @Override
      public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request
      ) {
        String path = request.getUrl().getPath();

        // For example, a main-frame request for /docs/ maps to the asset public/docs/index.html,
        // and paths containing ".." are never looked up.
        if (
          request.isForMainFrame() &&
          "localhost".equals(request.getUrl().getHost()) &&
          path != null &&
          path.endsWith("/") &&
          !path.contains("..")
        ) {
          try {
            // open throws when no such asset exists, so the request falls through to the default
            // handling below.
            InputStream stream = MainActivity.this.getAssets().open("public" + path + "index.html");
            return new WebResourceResponse(
              "text/html",
              "UTF-8",
              MainActivity.this.getBridge().getLocalServer().getJavaScriptInjectedStream(stream)
            );
          } catch (Exception ignored) {
            // Fall back to Capacitor's standard asset handling.
          }
        }

        return super.shouldInterceptRequest(view, request);
      }
    });
  }
}
