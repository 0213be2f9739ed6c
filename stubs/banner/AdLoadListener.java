// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdListener.
package banner;

public abstract class AdLoadListener {
    public void onAdLoaded() {
    }

    public void onAdFailed(LoadFailure err) {
    }
}
