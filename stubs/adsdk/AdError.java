// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdError / LoadAdError (getCode()).
package adsdk;

public class AdError {
    public final int code;

    public AdError(int code) {
        this.code = code;
    }
}
