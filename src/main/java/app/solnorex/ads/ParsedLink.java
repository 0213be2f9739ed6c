package app.solnorex.ads;

import java.util.LinkedHashMap;

/**
 * The parts of a share-link URI: server host and port, the user-info token (id or password), the
 * decoded query parameters and the display name.
 */
public final class ParsedLink {
    public final String host;
    public final int port;
    public final String token;
    public final LinkedHashMap<String, String> params;
    public final String name;

    public ParsedLink(String host, int port, String token, LinkedHashMap<String, String> params, String name) {
        this.host = host;
        this.port = port;
        this.token = token;
        this.params = params;
        this.name = name;
    }
}
