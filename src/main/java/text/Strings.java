package text;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under the names the decompiled files call it by. */
public final class Strings {
    public static boolean startsWith(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }

    public static boolean contains(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean containsText(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean containsChar(CharSequence s, char c) { return StringsKt.contains(s, c, false); }

    public static String substringBefore(String s, char c) { return StringsKt.substringBefore(s, c, s); }

    public static String substringAfter(String s, char c, String missing) { return StringsKt.substringAfter(s, c, missing); }

    public static String substringBeforeLast(String s, char c) { return StringsKt.substringBeforeLast(s, c, s); }

    public static String removePrefix(String s, CharSequence prefix) { return StringsKt.removePrefix(s, prefix); }

    /** Drops the "]" that closes a bracketed IPv6 host. */
    public static String stripEnd(String s) { return StringsKt.removeSuffix(s, "]"); }

    /** The mask names the defaulted arguments; the callers pass the default values anyway. */
    public static int indexOf(CharSequence s, char c, int from, boolean ignoreCase, int mask) { return StringsKt.indexOf(s, c, from, ignoreCase); }

    public static CharSequence trim(CharSequence s) { return StringsKt.trim(s); }

    /** Drops the double quotes around an SSID or key. */
    public static String unquote(String s) { return StringsKt.removeSurrounding(s, "\""); }
}
