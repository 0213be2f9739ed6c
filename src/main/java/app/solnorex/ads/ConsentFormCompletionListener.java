/*
 * Runs when the consent form is dismissed. It logs any form error, refreshes the privacy button,
 * and starts ads only when the consent information now allows ad requests.
 */
package app.solnorex.ads;

import android.util.Log;

import app.solnorex.MainActivity;

import com.google.android.ump.ConsentForm.OnConsentFormDismissedListener;

import com.google.android.ump.FormError;

public final class ConsentFormCompletionListener implements OnConsentFormDismissedListener {
    public final MainActivity activity;

    public ConsentFormCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // ConsentForm.OnConsentFormDismissedListener
    public final void onConsentFormDismissed(FormError error) {
        MainActivity mainActivity;
        // A null error means the form finished without a problem; a non-null error is only logged,
        // and the refresh and ad check still run.
        if (error != null) {
            Log.w("SolnoRex", "consent form: " + error.getErrorCode() + " " + error.getMessage());
        }
        mainActivity = this.activity;
        Log.i("SolnoRex", "consent: form done " + mainActivity.consentDebugInfo());
        mainActivity.updatePrivacyButton();
        if (mainActivity.getConsentInformation().canRequestAds()) {
            mainActivity.initAds();
        }
    }
}
