// Stand-in for the Google Mobile Ads SDK's banner view, com.google.android.gms.ads.AdView: a plain View.
// No network: each loadAd succeeds with nothing to draw and reports AdListener.onAdLoaded.
package banner;

import android.content.Context;
import android.view.View;

import adsdk.AdRequest;

public class AdView extends View {
    private AdLoadListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdLoadListener listener) {
        this.listener = listener;
    }

    public AdLoadListener getAdListener() {
        return listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdLoaded();
    }

    public void destroy() {
    }
}
