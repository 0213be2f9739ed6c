/*
 * Handles every click in one listener, with the kind fixed at construction choosing the action.
 * Kind 0 launches another app by package name, kind 1 shares the QR bitmap, and any other kind
 * asks before resetting. The meaning of target and payload depends on the kind, and kind 1 swaps
 * them: the bitmap is in target and the activity is in payload. Passing the wrong types shows up
 * as a ClassCastException only when the view is clicked.
 */
package app.solnorex.ads;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import app.solnorex.MainActivity;
import app.solnorex.QrActivity;
import app.solnorex.R;

import kotlin.io.CloseableKt;
import kotlin.ResultKt;

import java.io.OutputStream;

public final class ClickActions implements View.OnClickListener {

    public final int kind;
    public final Object target;
    public final Object payload;

    public ClickActions(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                this.launchApp((MainActivity) this.target, (String) this.payload);
                break;
            case 1:
                // The arguments are swapped on purpose: target holds the bitmap and payload holds
                // the activity.
                this.shareQrCode((QrActivity) this.payload, (Bitmap) this.target);
                break;
            default:
                this.confirmReset((QrActivity) this.target, (AppPrefs) this.payload);
                break;
        }
    }

    /**
     * A null bitmap does nothing. From Android 10 the image is inserted into Pictures/SolnoRex as
     * a PNG and shared by its content URI.
     */
    private void shareQrCode(QrActivity activity, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Any exception inside is swallowed, so a failed share never crashes the click.
        try {
            // Before Android 10 only the text is shared; later versions save the image to MediaStore first
            if (Build.VERSION.SDK_INT < 29) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT",
                        ((TextView) activity.findViewById(R.id.hotspot_steps)).getText().toString());
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
                return;
            }
            ContentValues values = new ContentValues();
            values.put("_display_name", "SolnoRex-wifi.png");
            values.put("mime_type", "image/png");
            values.put("relative_path", "Pictures/SolnoRex");
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // When the insert is refused, nothing is shared.
            if (uri == null) {
                return;
            }
            OutputStream stream = activity.getContentResolver().openOutputStream(uri);
            if (stream != null) {
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                } catch (Throwable th) {
                    // closeFinally closes the stream, and any error from closing is attached to th
                    // instead of hiding it.
                    CloseableKt.closeFinally(stream, th);
                    throw th;
                }
                CloseableKt.closeFinally(stream, null);
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/png");
            intent.putExtra("android.intent.extra.STREAM", uri);
            // Lets the receiving app read the MediaStore entry through the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_title)));
        } catch (Exception e) {
            // sharing is best effort
        }
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launchable activity, and then
     * nothing happens. Throwables are wrapped in a result that is discarded.
     */
    private void launchApp(MainActivity activity, String packageName) {
        try {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launch != null) {
                activity.startActivity(launch);
            }
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
    }

    private void confirmReset(QrActivity activity, AppPrefs prefs) {
        // Only the positive button acts, through DialogClickListener kind 1 with the same prefs and
        // activity.
        new AlertDialog.Builder(activity).setTitle(R.string.qr_stop_question).setMessage(R.string.qr_stop_warning)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.qr_stop_confirm, new DialogClickListener(1, prefs, activity)).show();
    }
}
