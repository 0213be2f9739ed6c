package text;

import java.nio.charset.Charset;

/** kotlin.text.Charsets: the default charset of toByteArray() and reader(). */
public final class Charsets {
    public static final Charset DEFAULT = kotlin.text.Charsets.UTF_8;
}
