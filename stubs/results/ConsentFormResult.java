// Stand-in for the User Messaging Platform's com.google.android.ump.FormError (getErrorCode(), getMessage()).
package results;

public final class ConsentFormResult {
    public final int code;
    public final String message;

    public ConsentFormResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
