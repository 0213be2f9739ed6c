package app.solnorex.ads;

import android.util.Log;

import app.solnorex.MainActivity;

import consent.UserMessagingPlatform;


import listeners.ConsentInfoFailureListener;

import listeners.ConsentInfoUpdateListener;

import results.ConsentFormResult;

/**
 * Handles the result of the consent-info request. On success it shows a form when one is needed.
 * On failure it still starts ads if consent already allows them.
 */
public final class ConsentInfoListener implements ConsentInfoUpdateListener, ConsentInfoFailureListener {
    public final MainActivity activity;

    public ConsentInfoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // listeners.ConsentInfoUpdateListener
    public void onConsentInfoUpdated() {
        MainActivity mainActivity;
        mainActivity = this.activity;
        Log.i("SolnoRex", "consent: info updated, form=" + (mainActivity.getConsentManager().isConsentFormAvailable()) + " " + mainActivity.consentDebugInfo());
        ConsentFormCompletionListener formListener = new ConsentFormCompletionListener(mainActivity);
        // If ads may already be requested, no form is shown and completion runs at once with no
        // error.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(mainActivity, formListener);
    }

    @Override // listeners.ConsentInfoFailureListener
    public void onConsentInfoFailed(ConsentFormResult error) {
        // The privacy button is refreshed even on failure, and ads start if earlier consent still
        // allows them.
        Log.w("SolnoRex", "consent info: " + error.code + " " + error.message);
        MainActivity mainActivity = this.activity;
        mainActivity.updatePrivacyButton();
        if (mainActivity.getConsentManager().canRequestAds()) {
            mainActivity.initAds();
        }
    }
}
