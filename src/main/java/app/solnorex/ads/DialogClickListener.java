/*
 * Click handler for two dialogs, chosen by kind. Kind 0 treats first as the MainActivity and
 * second as the list of theme values; any other kind treats them as AppPrefs and the QrActivity.
 * Kind 0 saves the tapped theme and recreates the activity. The other kind clears the saved P2P
 * credentials, sends RESTART to ProxyService, shows a toast and closes the QR screen.
 */
package app.solnorex.ads;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import app.solnorex.MainActivity;
import app.solnorex.ProxyService;
import app.solnorex.QrActivity;
import app.solnorex.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;

    public DialogClickListener(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.first;
                AppPrefs appPrefs = mainActivity.prefs;
                if (appPrefs != null) {
                    // which is the tapped row index and picks the value at the same position, so
                    // the list must follow the dialog's item order.
                    String str = (String) ((List) this.second).get(which);
                    Intrinsics.checkNotNullParameter(str, "value");
                    appPrefs.prefs.edit().putString("theme", str).apply();
                    dialog.dismiss();
                    // The activity is recreated after the preference is written, so the rebuilt
                    // screen can read the new theme.
                    mainActivity.recreate();
                    return;
                }
                // Reached only when prefs was never set; this call throws, so the following throw
                // never runs.
                Intrinsics.throwUninitializedPropertyAccessException("prefs");
                throw null;
            default:
                Object obj = this.first;
                ((AppPrefs) obj).clearP2pCredentials();
                QrActivity qrActivity = (QrActivity) this.second;
                // The credentials are cleared before the RESTART action is sent, so the service is
                // restarted after they are gone.
                qrActivity.startService(new Intent(qrActivity, ProxyService.class).setAction("app.solnorex.RESTART"));
                Toast.makeText(qrActivity, R.string.hotspot_reset_done, Toast.LENGTH_LONG).show();
                qrActivity.finish();
                return;
        }
    }
}
