// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest.Builder.
package adsdk;

public final class AdRequestBuilder {
    public AdRequest build() {
        return new AdRequest();
    }
}
