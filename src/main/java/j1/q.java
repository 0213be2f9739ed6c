package j1;

import java.util.List;

import kotlin.text.StringsKt;

/** kotlin.text.StringsKt under R8's letters. */
public final class q {
    /** indexOf(needle); the mask leaves startIndex and ignoreCase at their defaults. */
    public static int x(CharSequence s, String needle, int from, boolean ignoreCase, int mask) { return StringsKt.indexOf(s, needle, from, ignoreCase); }

    public static int w(CharSequence s, char c, int from, boolean ignoreCase, int mask) { return StringsKt.indexOf(s, c, from, ignoreCase); }

    public static int A(CharSequence s, char c) { return StringsKt.lastIndexOf(s, c, s.length() - 1, false); }

    public static List B(CharSequence s) { return StringsKt.lines(s); }

    public static String C(String s, CharSequence prefix) { return StringsKt.removePrefix(s, prefix); }

    /** Drops the "]" that closes a bracketed IPv6 host. */
    public static String D(String s) { return StringsKt.removeSuffix(s, "]"); }

    public static String F(String s, String oldValue, String newValue) { return StringsKt.replace(s, oldValue, newValue, false); }

    public static List G(CharSequence s, char[] delimiters) { return StringsKt.split(s, delimiters, false, 0); }

    public static boolean H(String s, String prefix, boolean ignoreCase) { return StringsKt.startsWith(s, prefix, ignoreCase); }

    public static String J(String s, char c, String missing) { return StringsKt.substringAfter(s, c, missing); }

    public static String K(String s, String delimiter) { return StringsKt.substringAfter(s, delimiter, s); }

    public static String L(String s, char c, String missing) { return StringsKt.substringAfterLast(s, c, missing); }

    public static String M(String s, char c) { return StringsKt.substringBefore(s, c, s); }

    public static String N(String s, char c) { return StringsKt.substringBeforeLast(s, c, s); }

    public static Integer O(String s) { return StringsKt.toIntOrNull(s); }

    public static CharSequence Q(CharSequence s) { return StringsKt.trim(s); }

    public static boolean r(CharSequence s, CharSequence other, boolean ignoreCase) { return StringsKt.contains(s, other, ignoreCase); }

    public static boolean s(CharSequence s, char c) { return StringsKt.contains(s, c, false); }
}
