// Stand-in for the Google Mobile Ads SDK's banner view, com.google.android.gms.ads.AdView: a plain View.
// No network: loadAd succeeds with nothing to draw, which the SDK reports through AdListener.onAdLoaded,
// a callback the app's listener does not use; so the listener is never called here.
package banner;

import android.content.Context;
import android.view.View;

import adsdk.AdRequest;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdLoadListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void destroy() {
    }
}
