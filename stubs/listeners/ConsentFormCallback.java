// Stand-in for the User Messaging Platform's ConsentForm.OnConsentFormDismissedListener.
package listeners;

import results.ConsentFormResult;

public interface ConsentFormCallback {
    void onFormFinished(ConsentFormResult error);
}
