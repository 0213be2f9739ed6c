// Stand-in for the User Messaging Platform's com.google.android.ump.ConsentForm: only its nested
// OnConsentFormDismissedListener (no form is ever shown here).
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
