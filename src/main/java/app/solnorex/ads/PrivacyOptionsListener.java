/*
 * Completion callback for the privacy options form that only logs a warning when the form reports
 * an error; a null error does nothing.
 */
package app.solnorex.ads;

import android.util.Log;

import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;

import com.google.android.ump.FormError;

public final class PrivacyOptionsListener implements OnConsentFormDismissedListener {
    @Override // ConsentForm.OnConsentFormDismissedListener
    public final void onConsentFormDismissed(FormError error) {
        if (error != null) {
            Log.w("SolnoRex", "privacy options form: " + error.getErrorCode() + " " + error.getMessage());
        }
    }
}
