// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.LoadAdError (getCode(), getMessage()).
package banner;

public final class LoadFailure {
    public final int code;
    public final String message;

    public LoadFailure(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
