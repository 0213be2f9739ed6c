// Stand-in for the Google Mobile Ads SDK's banner view, com.google.android.gms.ads.AdView: a plain View.
// No network: each loadAd succeeds with nothing to draw and reports AdListener.onAdLoaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getAdListener() {
        return listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) listener.onAdLoaded();
    }

    public void destroy() {
    }
}
