/*
 * Switch listener with two roles, chosen by kind. Kind 0 handles the main sharing toggle: turning
 * it on requests permissions, and turning it off stops ProxyService. Any other kind shows or hides
 * the username and password fields to match the switch.
 */
package app.solnorex.ads;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import app.solnorex.MainActivity;
import app.solnorex.ProxyService;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final MainActivity activity;

    public ProxyToggleListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(buttonView, "<unused var>");
                // Ignore changes made programmatically while the UI is being refreshed
                if (!mainActivity.switchUpdating) {
                    if (isChecked) {
                        // Turning on goes through the permission request rather than starting the
                        // service here.
                        mainActivity.requestSharePermissions();
                    } else {
                        // Turning off clears permissionPending, sends the STOP action to
                        // ProxyService and refreshes the UI.
                        mainActivity.permissionPending = false;
                        mainActivity.stopService(new Intent(mainActivity, ProxyService.class).setAction("app.solnorex.STOP"));
                        mainActivity.updateUi();
                        // Only the turn-off path counts a user action in the ad state.
                        AdManager.adState.actionCount++;
                    }
                }
                return;
            default:
                Intrinsics.checkNotNullParameter(buttonView, "<unused var>");
                // etUser and etPass are late-initialized; toggling before they are set throws.
                View view = mainActivity.etUser;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etUser");
                    throw null;
                }
                // 0 and 8 are View.VISIBLE and View.GONE, so hidden fields also give up their
                // layout space.
                view.setVisibility(isChecked ? 0 : 8);
                View etPass = mainActivity.etPass;
                if (etPass == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("etPass");
                    throw null;
                }
                etPass.setVisibility(isChecked ? 0 : 8);
                return;
        }
    }
}
