/*
 * Handles the result of a consent information update. On success it logs whether a form is
 * available and asks the consent library to load and show the form if required;
 * ConsentFormCompletionListener then does the follow-up. On failure it logs the error and falls
 * back to the stored consent state: it refreshes the privacy button and starts ads if requests are
 * allowed.
 */
package app.solnorex.ads;

import android.util.Log;

import app.solnorex.MainActivity;

import com.google.android.ump.UserMessagingPlatform;


import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener;

import com.google.android.ump.ConsentInformation.OnConsentInfoUpdateSuccessListener;

import com.google.android.ump.FormError;

public final class ConsentInfoListener implements OnConsentInfoUpdateSuccessListener, OnConsentInfoUpdateFailureListener {
    public final MainActivity activity;

    public ConsentInfoListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // ConsentInformation.OnConsentInfoUpdateSuccessListener
    public void onConsentInfoUpdateSuccess() {
        MainActivity mainActivity;
        mainActivity = this.activity;
        Log.i("SolnoRex", "consent: info updated, form=" + (mainActivity.getConsentInformation().isConsentFormAvailable()) + " " + mainActivity.consentDebugInfo());
        ConsentFormCompletionListener formListener = new ConsentFormCompletionListener(mainActivity);
        // The form listener does the privacy-button refresh and the ad start, so the success path
        // does not call initAds here.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(mainActivity, formListener);
    }

    @Override // ConsentInformation.OnConsentInfoUpdateFailureListener
    public void onConsentInfoUpdateFailure(FormError error) {
        Log.w("SolnoRex", "consent info: " + error.getErrorCode() + " " + error.getMessage());
        MainActivity mainActivity = this.activity;
        mainActivity.updatePrivacyButton();
        // canRequestAds reflects consent stored earlier, so ads can still start after a failed
        // update when an earlier decision allows it.
        if (mainActivity.getConsentInformation().canRequestAds()) {
            mainActivity.initAds();
        }
    }
}
