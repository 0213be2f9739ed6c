package text;

import java.util.regex.Pattern;

/** kotlin.text.Regex: g is the compiled pattern it matches with. */
public final class RegexPattern {
    public final Pattern g;

    public RegexPattern(String pattern) {
        this.g = Pattern.compile(pattern);
    }
}
