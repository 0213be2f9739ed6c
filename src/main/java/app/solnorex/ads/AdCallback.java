package app.solnorex.ads;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

/**
 * Kind 0 drives a banner container.
 */
public final class AdCallback extends AdListener {

    public final int kind;
    public final Object target;

    /**
     * The banner constructor has no null check.
     */
    public AdCallback(FrameLayout banner) {
        super();
        this.kind = 0;
        this.target = banner;
    }

    /**
     * Only kind 0 reacts and shows the banner container once a banner has loaded.
     */
    @Override
    public void onAdLoaded() {
        switch (this.kind) {
            case 0:
                ((FrameLayout) this.target).setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAdFailedToLoad(LoadAdError err) {
        switch (this.kind) {
            case 0:
                // Logs the code and message, then hides the banner so no empty space stays.
                Log.w("SolnoRex", "banner failed: " + err.getCode() + " " + err.getMessage());
                ((FrameLayout) this.target).setVisibility(View.GONE);
                return;
            default:
                return;
        }
    }
}
