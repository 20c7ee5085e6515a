/*
 * Reads and writes plain text on the system clipboard, using the older text ClipboardManager below
 * API 11 and the ClipData-based one from API 11 on. Reading turns only the first clip item into
 * text. It prefers the item's text, then the contents of its URI read as text, then the URI
 * string, then the item's intent as a URI. Both public methods catch every exception: reading then
 * returns "" and writing returns false after a short toast.
 */
package pr.adcda.bilbaora.settings;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.apps.tsengine.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public final class ClipboardHelper {
    public static String getClipboardText(final Context context) {
        try {
            // HONEYCOMB is API level 11, the first release with ClipData.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final android.text.ClipboardManager manager =
                        (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                return manager.getText().toString();
            } else {
                final android.content.ClipboardManager manager =
                        (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clipboardData = manager.getPrimaryClip();
                // An empty clipboard gives "" here, not an exception.
                if (clipboardData == null) {
                    return "";
                }
                // Only the first item is read; any later items in the clip are ignored.
                final ClipData.Item clipboardItem = clipboardData.getItemAt(0);
                return readClipItemText(context, clipboardItem).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean copyToClipboard(final String text, final Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                final android.text.ClipboardManager manager =
                        (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setText(text);
            } else {
                final android.content.ClipboardManager manager =
                        (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // "text label" is the clip's description, not its content; the data itself is the
                // given text.
                manager.setPrimaryClip(ClipData.newPlainText("text label", text));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The toast needs a context that can show UI; the exception is already swallowed at
            // this point.
            Toast.makeText(context, R.string.operation_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private static CharSequence readClipItemText(Context context, ClipData.Item item) {
        CharSequence text = item.getText();
        if (text != null) {
            return text;
        }
        Uri uri = item.getUri();
        if (uri != null) {
            FileInputStream stream = null;
            try {
                AssetFileDescriptor asset = context.getContentResolver()
                        .openTypedAssetFileDescriptor(uri, "text/*", null);
                stream = asset.createInputStream();
                InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
                StringBuilder builder = new StringBuilder(128);
                // Reads in chunks of up to 8192 chars. read returns -1 at end of stream, which the
                // > 0 test turns into the loop exit.
                char[] buf = new char[8192];
                int len;
                while ((len = reader.read(buf)) > 0) {
                    builder.append(buf, 0, len);
                }
                return builder.toString();
            } catch (FileNotFoundException e) {
                // not readable as text: fall back to the URI itself
            } catch (IOException e) {
                Log.w("ClippedData", "Failure loading text", e);
                // On a read error, the exception's text is returned as the clipboard content.
                return e.toString();
            } finally {
                // Closing in finally releases the stream on every path, including the returns
                // inside the try.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return uri.toString();
        }
        Intent intent = item.getIntent();
        if (intent != null) {
            // Gives an "intent:" URI.
            return intent.toUri(Intent.URI_INTENT_SCHEME);
        }
        // An item with no text, URI or intent yields an empty string.
        return "";
    }
}
