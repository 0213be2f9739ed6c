package app.solnorex.ads;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import banner.AdLoadListener;
import banner.LoadFailure;

import com.google.android.gms.internal.ads.Go;

import java.util.Objects;

/**
 * Kind 0 drives a banner container, and kind 1 forwards load failures to a Go callback.
 */
public final class AdCallback extends AdLoadListener {

    public final int kind;
    public final Object target;

    /**
     * The banner constructor has no null check; the Go constructor throws on null.
     */
    public AdCallback(FrameLayout banner) {
        super();
        this.kind = 0;
        this.target = banner;
    }

    public AdCallback(Go callback) {
        super();
        this.kind = 1;
        this.target = Objects.requireNonNull(callback);
    }

    /**
     * Only kind 0 reacts and shows the banner container.
     */
    @Override
    public void onAdOpened() {
        switch (this.kind) {
            case 0:
                ((FrameLayout) this.target).setVisibility(View.VISIBLE);
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAdFailed(LoadFailure err) {
        switch (this.kind) {
            case 0:
                // Logs the code and message, then hides the banner so no empty space stays.
                Log.w("SolnoRex", "banner failed: " + err.code + " " + (String) err.message);
                ((FrameLayout) this.target).setVisibility(View.GONE);
                return;
            default:
                String reason = Go.G3(err);
                ((Go) this.target).D3(reason);
                return;
        }
    }
}
