package app.solnorex.ads;

import android.util.Log;

import listeners.ConsentFormCallback;

import results.ConsentFormResult;

/**
 * Only logs errors from the privacy options form. A null error means nothing is done.
 */
public final class PrivacyOptionsListener implements ConsentFormCallback {
    @Override // listeners.ConsentFormCallback
    public final void onFormFinished(ConsentFormResult error) {
        if (error != null) {
            Log.w("SolnoRex", "privacy options form: " + error.code + " " + error.message);
        }
    }
}
