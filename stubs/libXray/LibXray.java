// Stands in for libXray (the gomobile binding of Xray-core's libXray, Java class libXray.LibXray), a native
// AAR that is not on Maven Central. It answers the methods the app sends through invoke(request JSON):
// convertShareLinksToXrayJson builds an Xray outbound from a vless, vmess, trojan or ss link;
// testXray and runXray check a config; runXray and stopXray keep the running state, runXray also the config.
// It proxies nothing.
// The request and response are plain JSON strings, as LinkCodec sends and reads them.
package libXray;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns each request into a JSON reply: invoke reads the method name and payload, sends link text
 * through toOutbound, query, decode, base64 and stream to build outbounds, or checks a config with
 * checkConfig, and any exception along the way, including a missing payload or a malformed link,
 * comes back as success false with its message rather than being thrown.
 */
public final class LibXray {
    /** Whether runXray has started Xray and no stopXray has followed. */
    public static volatile boolean running;
    /** The config the last runXray was given. */
    public static volatile String lastConfig;

    private LibXray() {
    }

    public static String invoke(String request) {
        try {
            JSONObject req = new JSONObject(request);
            JSONObject payload = req.optJSONObject("payload");
            JSONObject response = new JSONObject().put("success", true);
            switch (req.optString("method")) {
                case "convertShareLinksToXrayJson":
                    JSONArray outbounds = new JSONArray();
                    for (String line : payload.getString("text").split("\\R")) {
                        if (!line.trim().isEmpty()) outbounds.put(toOutbound(line.trim()));
                    }
                    if (outbounds.length() == 0) throw new IllegalArgumentException("no share links");
                    return response.put("data", new JSONObject().put("outbounds", outbounds)).toString();
                case "testXray":
                    checkConfig(payload.getString("xrayJson"));
                    return response.toString();
                case "runXray":
                    checkConfig(payload.getString("xrayJson"));
                    running = true;
                    lastConfig = payload.getString("xrayJson");
                    return response.toString();
                case "stopXray":
                    running = false;
                    return response.toString();
                default:
                    throw new IllegalArgumentException("unknown method: " + req.optString("method"));
            }
        } catch (Exception e) {
            return "{\"success\":false,\"error\":" + JSONObject.quote(e.getMessage() != null ? e.getMessage() : e.toString()) + "}";
        }
    }

    // A config Xray could start: it parses, and has inbounds with a protocol and a port, and
    // outbounds with a protocol.
    private static void checkConfig(String xrayJson) throws JSONException {
        JSONObject config = new JSONObject(xrayJson);
        JSONArray inbounds = config.optJSONArray("inbounds");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (inbounds == null || inbounds.length() == 0) throw new IllegalArgumentException("config has no inbounds");
        if (outbounds == null || outbounds.length() == 0) throw new IllegalArgumentException("config has no outbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject in = inbounds.getJSONObject(i);
            // Only a non-empty protocol string and a positive port are required here, for inbounds
            // and outbounds alike; Xray-core also rejects a protocol name it does not know, so a
            // config that passes testXray in this stub can still fail in Xray.
            if (in.optString("protocol").isEmpty() || in.optInt("port") <= 0) throw new IllegalArgumentException("inbound " + i + " has no protocol or port");
        }
        for (int i = 0; i < outbounds.length(); i++) {
            if (outbounds.getJSONObject(i).optString("protocol").isEmpty()) throw new IllegalArgumentException("outbound " + i + " has no protocol");
        }
    }

    private static JSONObject toOutbound(String link) throws Exception {
        int end = link.indexOf("://");
        String scheme = end < 0 ? "" : link.substring(0, end).toLowerCase(Locale.ROOT);
        JSONObject outbound = new JSONObject().put("protocol", scheme.equals("ss") ? "shadowsocks" : scheme);
        switch (scheme) {
            case "vless":
            case "trojan": {
                URI uri = new URI(link);
                String host = uri.getHost();
                String user = decode(uri.getRawUserInfo());
                if (host == null || uri.getPort() <= 0 || user.isEmpty()) throw new IllegalArgumentException("invalid " + scheme + " link");
                host = host.replace("[", "").replace("]", "");
                Map<String, String> q = query(uri.getRawQuery());
                JSONObject server = new JSONObject().put("address", host).put("port", uri.getPort());
                if (scheme.equals("vless")) {
                    JSONObject u = new JSONObject().put("id", user).put("encryption", q.getOrDefault("encryption", "none"));
                    if (!q.getOrDefault("flow", "").isEmpty()) u.put("flow", q.get("flow"));
                    outbound.put("settings", new JSONObject().put("vnext", new JSONArray().put(server.put("users", new JSONArray().put(u)))));
                } else {
                    outbound.put("settings", new JSONObject().put("servers", new JSONArray().put(server.put("password", user))));
                }
                String security = q.getOrDefault("security", scheme.equals("trojan") ? "tls" : "none");
                return outbound.put("streamSettings", stream(q.getOrDefault("type", "tcp"), security, q.get("sni"),
                        q.get("host"), q.get("path"), q.get("serviceName"), q.get("fp"), q.get("pbk"), q.get("sid")));
            }
            case "vmess": {
                JSONObject v = new JSONObject(new String(base64(link.substring(end + 3)), StandardCharsets.UTF_8));
                JSONObject u = new JSONObject().put("id", v.getString("id")).put("alterId", v.optInt("aid"))
                        .put("security", v.optString("scy", "auto"));
                JSONObject server = new JSONObject().put("address", v.getString("add"))
                        .put("port", Integer.parseInt(v.optString("port"))).put("users", new JSONArray().put(u));
                outbound.put("settings", new JSONObject().put("vnext", new JSONArray().put(server)));
                String path = v.optString("path");
                return outbound.put("streamSettings", stream(v.optString("net", "tcp"), v.optString("tls"), v.optString("sni"),
                        v.optString("host"), path, path, v.optString("fp"), null, null));
            }
            case "ss": {
                String rest = link.substring(end + 3);
                if (rest.indexOf('#') >= 0) rest = rest.substring(0, rest.indexOf('#'));
                if (rest.indexOf('?') >= 0) rest = rest.substring(0, rest.indexOf('?'));
                if (rest.indexOf('@') < 0) rest = new String(base64(rest), StandardCharsets.UTF_8);
                int at = rest.lastIndexOf('@');
                String userInfo = decode(rest.substring(0, at));
                if (userInfo.indexOf(':') < 0) userInfo = new String(base64(userInfo), StandardCharsets.UTF_8);
                String hostPort = rest.substring(at + 1);
                int colon = hostPort.lastIndexOf(':');
                JSONObject server = new JSONObject()
                        .put("address", hostPort.substring(0, colon).replace("[", "").replace("]", ""))
                        .put("port", Integer.parseInt(hostPort.substring(colon + 1)))
                        .put("method", userInfo.substring(0, userInfo.indexOf(':')))
                        .put("password", userInfo.substring(userInfo.indexOf(':') + 1));
                outbound.put("settings", new JSONObject().put("servers", new JSONArray().put(server)));
                return outbound.put("streamSettings", new JSONObject().put("network", "tcp").put("security", "none"));
            }
            default:
                throw new IllegalArgumentException("unsupported share link");
        }
    }

    private static JSONObject stream(String network, String security, String sni, String host, String path,
                                     String serviceName, String fingerprint, String publicKey, String shortId) throws JSONException {
        network = empty(network) ? "tcp" : network;
        security = empty(security) ? "none" : security;
        JSONObject stream = new JSONObject().put("network", network).put("security", security);
        String serverName = !empty(sni) ? sni : host;
        if (security.equals("tls")) {
            JSONObject tls = new JSONObject();
            if (!empty(serverName)) tls.put("serverName", serverName);
            if (!empty(fingerprint)) tls.put("fingerprint", fingerprint);
            stream.put("tlsSettings", tls);
        } else if (security.equals("reality")) {
            stream.put("realitySettings", new JSONObject().put("serverName", serverName == null ? "" : serverName)
                    .put("fingerprint", empty(fingerprint) ? "chrome" : fingerprint)
                    .put("publicKey", publicKey == null ? "" : publicKey).put("shortId", shortId == null ? "" : shortId));
        }
        path = empty(path) ? "/" : path;
        switch (network) {
            case "ws":
                JSONObject ws = new JSONObject().put("path", path);
                if (!empty(host)) ws.put("headers", new JSONObject().put("Host", host));
                return stream.put("wsSettings", ws);
            case "grpc":
                return stream.put("grpcSettings", new JSONObject().put("serviceName", serviceName == null ? "" : serviceName));
            case "httpupgrade":
                JSONObject upgrade = new JSONObject().put("path", path);
                if (!empty(host)) upgrade.put("host", host);
                return stream.put("httpupgradeSettings", upgrade);
            case "h2":
            case "http":
                JSONObject http = new JSONObject().put("path", path);
                if (!empty(host)) http.put("host", new JSONArray().put(host));
                return stream.put("httpSettings", http);
            default:
                return stream;
        }
    }

    private static Map<String, String> query(String rawQuery) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String raw) throws Exception {
        return raw == null ? "" : URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
    }

    private static byte[] base64(String text) {
        return Base64.getDecoder().decode(text.trim().replace('-', '+').replace('_', '/'));
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
