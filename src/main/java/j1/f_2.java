package j1;

import java.util.regex.MatchResult;
import java.util.regex.Matcher;

/** kotlin.text.MatchResult over a Matcher; c holds the group values once read. */
public final class f_2 {
    public final Matcher matcher;
    public final MatchResult result;
    public e_2 c;

    public f_2(Matcher matcher) {
        this.matcher = matcher;
        this.result = matcher.toMatchResult();
    }

    /** The next match after this one, or null. */
    public f_2 next() {
        return matcher.find() ? new f_2(matcher) : null;
    }
}
