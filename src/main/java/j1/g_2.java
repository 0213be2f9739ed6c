package j1;

import java.util.regex.Matcher;

import kotlin.jvm.functions.Function0;

import text.RegexPattern;

/** The seed of Regex.findAll: the first match at or after start, or null. */
public final class g_2 implements Function0<Object> {
    public final RegexPattern regex;
    public final CharSequence input;
    public final int start;

    public g_2(RegexPattern regex, CharSequence input, int start) {
        this.regex = regex;
        this.input = input;
        this.start = start;
    }

    @Override
    public Object invoke() {
        Matcher matcher = regex.g.matcher(input);
        return matcher.find(start) ? new f_2(matcher) : null;
    }
}
