// Stand-in for the User Messaging Platform's ConsentInformation.OnConsentInfoUpdateFailureListener.
package listeners;

import results.ConsentFormResult;

public interface ConsentInfoFailureListener {
    void onConsentInfoFailed(ConsentFormResult error);
}
