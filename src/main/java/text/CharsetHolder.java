package text;

import java.nio.charset.Charset;

/** kotlin.text.Charsets fields under the names of their uses in the SOCKS relay. */
public final class CharsetHolder {
    public static final Charset HOST_NAME_CHARSET = kotlin.text.Charsets.US_ASCII;
    public static final Charset CREDENTIALS_CHARSET = kotlin.text.Charsets.UTF_8;
    public static final Charset REQUEST_CHARSET = kotlin.text.Charsets.ISO_8859_1;
}
