/*
 * Sets AdManager.sessionReady and logs once the Mobile Ads SDK reports that initialization has
 * finished; the status passed in is never inspected.
 */
package app.solnorex.ads;

import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** MobileAds.initialize's listener: marks the ad session ready. */
public final class AdInitListener implements OnInitializationCompleteListener {
    @Override
    public final void onInitializationComplete(InitializationStatus status) {
        Log.i("SolnoRex", "ads: sdk initialized");
        AdManager.sessionReady = true;
    }
}
