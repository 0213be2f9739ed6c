/*
 * Four two-argument operations, chosen by kind. Kind 0 joins element strings with commas. Kind 1
 * merges an element into an accumulated context. Kind 2 tests an HTTP status line. Any other kind
 * parses a JSON body into LinkCodec's cached IP and country. Kind 1 removes the element's key from
 * the accumulator before adding the element, so each key appears once, and it keeps any element
 * stored under NoOpKey outermost.
 */
package app.context;

import app.solnorex.ads.LinkCodec;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

import kotlin.text.StringsKt;

import java.util.Locale;

public final class ContextOperation implements Function2 {
    public final int kind;

    public ContextOperation(int kind) {
        this.kind = kind;
    }

    /**
     * True when status starts with "HTTP/" and contains " 2" or " 30". So "HTTP/1.1 200 OK" and
     * "HTTP/1.1 302 Found" pass, while "HTTP/1.1 404 Not Found" fails. The second argument is only
     * null-checked.
     */
    private final boolean isSuccessStatus(String status, String line) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(line, "<unused var>");
        if (StringsKt.startsWith(status, "HTTP/", false) && (StringsKt.contains(status, " 2", false) || StringsKt.contains(status, " 30", false))) {
            return true;
        }
        return false;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        String countryCode;
        ContextNode remaining;
        switch (this.kind) {
            case 0: {
                String acc = (String) first;
                ContextElement element = (ContextElement) second;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // An empty accumulator means this is the first element, so no separator is added;
                // folding elements A then B from "" gives "A, B".
                if (acc.length() == 0) {
                    return element.toString();
                }
                return acc + ", " + element;
            }
            case 1: {
                ContextNode acc = (ContextNode) first;
                ContextElement element = (ContextElement) second;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // Removing the element's key first means the new element replaces an existing one
                // with the same key instead of sitting beside it.
                ContextNode rest = acc.minusKey(element.getKey());
                EmptyContext emptyContext = EmptyContext.INSTANCE;
                // Identity comparison works because EmptyContext.INSTANCE is the empty value the
                // nodes return; when nothing else remains, the element alone is the result.
                if (rest == emptyContext) {
                    return element;
                }
                // Whatever is stored under NoOpKey is cast to ContinuationElement; a null lookup
                // means plain pairing of element and rest.
                ContinuationElement continuation = (ContinuationElement) rest.get(NoOpKey.INSTANCE);
                if (continuation == null) {
                    return new CombinedContext(element, rest);
                }
                // The continuation is taken out and placed as the outer left entry. Adding A to a
                // rest of {B, continuation} gives CombinedContext(continuation, CombinedContext(A,
                // B)). Adding A to a rest holding only the continuation gives
                // CombinedContext(continuation, A).
                remaining = rest.minusKey(NoOpKey.INSTANCE);
                ContextNode combinedContext = element;
                if (remaining == emptyContext) {
                    combinedContext = new CombinedContext(continuation, combinedContext);
                } else {
                    combinedContext = new CombinedContext(continuation, new CombinedContext(element, remaining));
                }
                return combinedContext;
            }
            case 2:
                return Boolean.valueOf(isSuccessStatus((String) first, (String) second));
            default: {
                String cnt = (String) first;
                String body = (String) second;
                Intrinsics.checkNotNullParameter(cnt, "<unused var>");
                Intrinsics.checkNotNullParameter(body, "body");
                // Results go into static fields of LinkCodec. The country code is
                // upper-cased with Locale.ROOT, so the device locale has no effect, and a missing
                // value stores null.
                LinkCodec.cachedPublicIp = LinkCodec.extractJsonValue(body, "query");
                String country = LinkCodec.extractJsonValue(body, "countryCode");
                if (country != null) {
                    countryCode = country.toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(countryCode, "toUpperCase(...)");
                } else {
                    countryCode = null;
                }
                LinkCodec.cachedCountry = countryCode;
                LinkCodec.extractJsonValue(body, "country");
                // Returns true whether or not the keys were found in the body.
                return Boolean.TRUE;
            }
        }
    }
}
