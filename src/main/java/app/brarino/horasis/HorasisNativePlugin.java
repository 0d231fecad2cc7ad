/*
 * Exposes two native calls to the web layer through Capacitor under the name HorasisNative: one
 * hands the bridge's WebView to the system print service, and the other decodes Base64 PDF data
 * into a cache file and asks another app to show it. Both settle their call by resolving it or by
 * rejecting it with a message and the caught exception.
 */
package app.brarino.horasis;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

@CapacitorPlugin(name = "HorasisNative")
public class HorasisNativePlugin extends Plugin {
    @PluginMethod
    public void printPage(PluginCall call) {
        // Building the print adapter touches the WebView, so the work is posted to the UI thread,
        // and the call is settled later from inside that task.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
                printManager.print("Horasis", getBridge().getWebView().createPrintDocumentAdapter("Horasis"), null);
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not open printing", error);
            }
        });
    }

    @PluginMethod
    public void openPdf(PluginCall call) {
        try {
            String encoded = call.getString("data", "");

            // The limit is checked on the encoded text before decoding; 150,000,000 Base64
            // characters decode to about 112.5 MB.
            if (encoded.length() > 150_000_000) {
                call.reject("PDF too large");
                return;
            }

            // The file name is fixed, so each call overwrites the PDF written by the one before.
            File file = new File(getContext().getCacheDir(), "horasis-reference.pdf");

            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(Base64.decode(encoded, Base64.DEFAULT));
            }

            // The authority is the package name plus ".fileprovider"; getUriForFile throws if no
            // provider with that authority covers the cache directory, which lands in the catch
            // below.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    file
            );

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // Lets the receiving viewer read the content URI without any storage permission of its
            // own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            // Every exception in the block, whether from decoding, writing, building the URI or
            // starting the activity, is reported with this one message.
            call.reject("Install a PDF reader to open the original file", error);
        }
    }
}
