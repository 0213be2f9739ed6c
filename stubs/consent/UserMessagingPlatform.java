// Stand-in for the User Messaging Platform's com.google.android.ump.UserMessagingPlatform (its static
// entry points). The consent form and the privacy options form close at once through their listener.
package consent;

import android.app.Activity;
import android.content.Context;

import listeners.ConsentFormCallback;

public final class UserMessagingPlatform {
    private static final ConsentManager consentInformation = new ConsentManager();

    public static ConsentManager getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentFormCallback listener) {
        listener.onFormFinished(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentFormCallback listener) {
        listener.onFormFinished(null);
    }
}
