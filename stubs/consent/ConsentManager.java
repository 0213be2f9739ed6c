// Stand-in for the User Messaging Platform's com.google.android.ump.ConsentInformation.
// No network: the consent information update succeeds on the main looper; after it consent is not
// required, ads may be requested, no consent form is available and the privacy options are required.
package consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import listeners.ConsentInfoFailureListener;
import listeners.ConsentInfoUpdateListener;

public final class ConsentManager {
    public enum PrivacyOptionsRequirementStatus { NOT_REQUIRED, REQUIRED, UNKNOWN }

    private volatile boolean updated;

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            ConsentInfoUpdateListener onSuccess, ConsentInfoFailureListener onFailure) {
        new Handler(Looper.getMainLooper()).post(() -> {
            updated = true;
            onSuccess.onConsentInfoUpdated();
        });
    }

    public boolean canRequestAds() {
        return updated;
    }

    public boolean isConsentFormAvailable() {
        return false;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return updated ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
    }
}
