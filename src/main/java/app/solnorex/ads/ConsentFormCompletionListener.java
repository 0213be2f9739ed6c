package app.solnorex.ads;

import android.util.Log;

import app.solnorex.MainActivity;

import listeners.ConsentFormCallback;

import results.ConsentFormResult;

/**
 * Runs when the consent form flow ends, with or without an error. The error is only logged, and
 * ads start only if consent now allows them.
 */
public final class ConsentFormCompletionListener implements ConsentFormCallback {
    public final MainActivity activity;

    public ConsentFormCompletionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // listeners.ConsentFormCallback
    public final void onFormFinished(ConsentFormResult error) {
        MainActivity mainActivity;
        if (error != null) {
            Log.w("SolnoRex", "consent form: " + error.code + " " + error.message);
        }
        mainActivity = this.activity;
        Log.i("SolnoRex", "consent: form done " + mainActivity.consentDebugInfo());
        mainActivity.updatePrivacyButton();
        if (mainActivity.getConsentManager().canRequestAds()) {
            mainActivity.initAds();
        }
    }
}
