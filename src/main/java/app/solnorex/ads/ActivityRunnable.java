package app.solnorex.ads;

import android.view.View;
import android.widget.FrameLayout;

import app.solnorex.MainActivity;

import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.ads.AdView;

/**
 * Kind 3 runs on the UI thread after every AdManager.applySettings: it shows the banner when ads and
 * banners are on and consent allows them, else hides it, then asks AdManager for an interstitial.
 */
public final class ActivityRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityRunnable(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (kind != 3 || mainActivity.isFinishing() || mainActivity.isDestroyed()) return;
        // The old banner goes in any case, so a changed config always starts from a fresh one.
        FrameLayout frame = mainActivity.bannerFrame;
        for (int i = 0; i < frame.getChildCount(); i++) ((AdView) frame.getChildAt(i)).destroy();
        frame.removeAllViews();
        frame.setVisibility(View.GONE);
        AdConfig conf = AdManager.settings;
        if (conf.adsEnabled && conf.bannerEnabled && mainActivity.getConsentInformation().canRequestAds()) {
            AdView banner = new AdView(mainActivity);
            // A failed load hides the frame again.
            banner.setAdListener(new AdCallback(frame));
            frame.addView(banner);
            frame.setVisibility(View.VISIBLE);
            banner.loadAd(new AdRequest.Builder().build());
        }
        AdManager.instance.loadInterstitial(mainActivity);
    }
}
