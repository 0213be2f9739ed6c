/*
 * Session name, host, token and extra JSON fields; only name is checked non-null, so host, token
 * and extras may be null.
 */
package app.solnorex.ads;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SessionInfo {
    public final JSONObject extras;

    public final String token;

    public final String host;

    public final String name;

    public SessionInfo(String name, String host, String token, JSONObject extras) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.host = host;
        this.token = token;
        this.extras = extras;
    }
}
