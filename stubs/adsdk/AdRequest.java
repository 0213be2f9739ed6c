// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdRequest (no targeting here).
package adsdk;

public final class AdRequest {
    AdRequest() {
    }
}
