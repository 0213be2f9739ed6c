package j1;

import java.util.AbstractList;

/** MatchResult.groupValues: a group's text, "" for a group that took no part. */
public final class e_2 extends AbstractList<String> {
    public final f_2 match;

    public e_2(f_2 match) {
        this.match = match;
    }

    @Override
    public String get(int index) {
        String value = match.result.group(index);
        return value != null ? value : "";
    }

    @Override
    public int size() {
        return match.result.groupCount() + 1;
    }
}
