package j1;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** kotlin.text.Charsets: a for text, b for SOCKS host names, c for HTTP requests. */
public final class a_2 {
    public static final Charset a = Charsets.UTF_8;
    public static final Charset b = Charsets.US_ASCII;
    public static final Charset c = Charsets.ISO_8859_1;
}
