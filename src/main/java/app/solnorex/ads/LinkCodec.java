package app.solnorex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.util.Log;

import app.solnorex.ProxyService;
import app.solnorex.TunnelService;

import kotlin.jvm.functions.Function0;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LinkCodec {
    public static volatile Integer cachedNumber;
    public static volatile String cachedText;
    public static volatile String cachedDetail;
    public static volatile boolean keystoreAvailable = true;

    // QR code tables for versions 1-5 at error correction level L
    public static final int[][] ALIGNMENT_POSITIONS = {new int[0], {6, 18}, {6, 22}, {6, 26}, {6, 30}};
    public static final int[] DATA_CODEWORDS = {19, 34, 55, 80, 108};
    public static final int[] EC_CODEWORDS = {7, 10, 15, 20, 26};

    public static String extractJsonValue(String body, String key) {
        String needle = "\"" + key + "\"";
        int idx = j1.q.x(body, needle, 0, false, 6);
        if (idx < 0) return null;
        int colon = j1.q.w(body, ':', idx, false, 4);
        int open = j1.q.w(body, '"', colon + 1, false, 4);
        int close = j1.q.w(body, '"', open + 1, false, 4);
        if (open < 0 || close <= open) return null;
        String v = body.substring(open + 1, close);
        return v.length() > 0 ? v : null;
    }


    public static SessionInfo parseWireGuardConfig(String text) throws JSONException {
        Map<String, String> cfg = new LinkedHashMap<>();
        String section = "";
        for (String raw : (List<String>) j1.q.B(text)) {
            String line = j1.q.Q(j1.q.M(raw, '#')).toString();
            if (line.length() == 0) continue;
            if (j1.q.H(line, "[", false)) {
                // Strips the surrounding brackets from the section header
                char[] brackets = {'[', ']'};
                int i = 0, j = line.length() - 1, state = 0;
                while (i <= j) {
                    char ch = line.charAt(state == 0 ? i : j);
                    boolean isBracket = false;
                    for (char bracket : brackets) {
                        if (ch == bracket) { isBracket = true; break; }
                    }
                    if (state == 0) { if (!isBracket) state = 1; else i++; }
                    else { if (!isBracket) break; j--; }
                }
                section = line.subSequence(i, j + 1).toString().toLowerCase(Locale.ROOT);
                continue;
            }
            if (j1.q.s(line, '=')) {
                String k = j1.q.Q(j1.q.M(line, '=')).toString().toLowerCase(Locale.ROOT);
                cfg.put(section + "." + k, j1.q.Q(j1.q.J(line, '=', line)).toString());
            }
        }
        String endpoint = cfg.get("peer.endpoint");
        if (endpoint == null) throw new IllegalStateException("no endpoint");
        String host = j1.q.D(j1.q.C(
                j1.q.N(endpoint, ':'), "["));
        String portStr = j1.q.L(endpoint, ':', endpoint);
        int port = Integer.parseInt(portStr);
        String privateKey = cfg.get("interface.privatekey");
        if (privateKey == null) throw new IllegalStateException("no private key");
        String publicKey = cfg.get("peer.publickey");
        if (publicKey == null) throw new IllegalStateException("no public key");
        String preshared = cfg.get("peer.presharedkey");
        String addr = cfg.get("interface.address");
        Iterable addrParts = j1.q.G(addr != null ? addr : "", new char[]{','});
        ArrayList<String> addresses = new ArrayList<>(S0.j_2.s(addrParts));
        for (String part : (Iterable<String>) addrParts) addresses.add(j1.q.Q(part).toString());
        ArrayList<String> filteredAddrs = new ArrayList<>();
        for (String s : addresses) { if (s.length() > 0) filteredAddrs.add(s); }
        Integer mtu = null;
        String mtuStr = cfg.get("interface.mtu");
        if (mtuStr != null) mtu = j1.q.O(mtuStr);
        Integer keepalive = null;
        String keepaliveStr = cfg.get("peer.persistentkeepalive");
        if (keepaliveStr != null) keepalive = j1.q.O(keepaliveStr);
        return buildWireGuardOutbound(host, host, port, privateKey, publicKey, preshared, filteredAddrs, null, mtu, keepalive);
    }

    public static SessionInfo parseWireGuardUri(String uri) throws URISyntaxException, JSONException {
        String rewritten = Pattern.compile("").matcher(uri).replaceFirst("wireguard://");
        ParsedLink p = parseUriParts(rewritten);
        LinkedHashMap params = (LinkedHashMap) p.params;
        Map<String, String> q = new LinkedHashMap<>(S0.t_2.R(params.size()));
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            q.put(((String) entry.getKey()).toLowerCase(Locale.ROOT), (String) entry.getValue());
        }
        String publicKey = q.get("publickey");
        if (publicKey == null) {
            publicKey = q.get("");
            if (publicKey == null) throw new IllegalStateException("no public key");
        }
        String preshared = q.get("presharedkey");
        if (preshared == null) preshared = q.get("");
        String addr = q.get("address");
        if (addr == null) { addr = q.get(""); if (addr == null) addr = ""; }
        Iterable addrParts = j1.q.G(addr, new char[]{','});
        ArrayList<String> addresses = new ArrayList<>(S0.j_2.s(addrParts));
        for (String part : (Iterable<String>) addrParts) addresses.add(j1.q.Q(part).toString());
        ArrayList<String> filteredAddrs = new ArrayList<>();
        for (String s : addresses) { if (s.length() > 0) filteredAddrs.add(s); }
        String reserved = q.get("reserved");
        Integer mtu = null;
        String mtuStr = q.get("");
        if (mtuStr != null) mtu = j1.q.O(mtuStr);
        Integer keepalive = null;
        String keepaliveStr = q.get("keepalive");
        if (keepaliveStr != null) keepalive = j1.q.O(keepaliveStr);
        return buildWireGuardOutbound((String) p.name, (String) p.host, p.port, (String) p.token, publicKey, preshared,
                filteredAddrs, reserved, mtu, keepalive);
    }

    public static ProxyEndpoint parseProxyUrl(String text) {
        String input = j1.q.Q(text).toString();
        if (input.length() == 0) return null;
        boolean socks5remote = false;
        if (j1.q.H(input, "socks5://", true) || j1.q.H(input, "socks://", true))
            socks5remote = true;
        else if (j1.q.r(input, "://", false) && !j1.q.H(input, "http://", true))
            return null;
        String rest = j1.q.K(input, "://");
        int colon = j1.q.A(rest, ':');
        if (colon <= 0) return null;
        Integer port = j1.q.O(rest.substring(colon + 1));
        if (port == null || port <= 0 || port >= 65536) return null;
        String host = j1.q.D(j1.q.C(rest.substring(0, colon), "["));
        if (host.length() == 0) return null;
        return new ProxyEndpoint(InetSocketAddress.createUnresolved(host, port), socks5remote);
    }

    public static SessionInfo parseVmessLink(String link) throws JSONException {
        JSONObject v = new JSONObject(new String(Base64.decode(
                j1.q.Q(j1.q.M(link.substring("vmess://".length()), '#')).toString(),
                0), j1.a_2.a));
        String host = v.optString("add");
        int port = Integer.parseInt(v.optString("port"));
        String label = v.optString("");
        if (label.length() == 0) label = host + ":" + port;
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        p.put("type", v.optString("net", "tcp"));
        p.put("host", v.optString("host"));
        p.put("path", v.optString("path"));
        p.put("", v.optString(""));
        p.put("", v.optString(""));
        p.put("alpn", v.optString("alpn"));
        p.put("security", d1.g_2.a(v.optString("tls"), "tls") ? "tls" : "none");
        p.put("serviceName", v.optString("path"));
        p.put("headerType", v.optString("type"));
        ParsedLink pl = new ParsedLink(host, port, v.optString(""), p, label);
        JSONObject outbound = newOutboundBase("vmess", pl);
        outbound.put("uuid", pl.token);
        String scy = v.optString("");
        outbound.put("security", scy.length() == 0 ? "auto" : scy);
        Integer alterId = j1.q.O(v.optString(""));
        outbound.put("alter_id", alterId != null ? alterId.intValue() : 0);
        outbound.put("packet_encoding", "");
        JSONObject tls = buildTlsOptions(pl);
        if (tls != null) outbound.put("tls", tls);
        JSONObject transport = buildTransportOptions(pl);
        if (transport != null) outbound.put("transport", transport);
        return new SessionInfo(label, host, "vmess", outbound);
    }
    public static SessionInfo parseShadowsocksLink(String link) throws JSONException {
        String rest = link.substring("ss://".length());
        String fragment = urlDecode(j1.q.J(rest, '#', ""));
        rest = j1.q.M(rest, '#');
        String creds = j1.q.M(rest, '?');
        if (!j1.q.s(creds, '@')) creds = new String(Base64.decode(creds, 0), j1.a_2.a);
        String userInfo = j1.q.N(creds, '@');
        String hostPort = j1.q.L(creds, '@', creds);
        if (!j1.q.s(userInfo, ':')) userInfo = new String(Base64.decode(userInfo, 9), j1.a_2.a);
        String method = j1.q.M(userInfo, ':');
        String password = urlDecode(j1.q.J(userInfo, ':', userInfo));
        String host = j1.q.D(j1.q.C(j1.q.N(hostPort, ':'), "["));
        int port = Integer.parseInt(j1.q.L(hostPort, ':', hostPort));
        JSONObject outbound = new JSONObject();
        outbound.put("type", "shadowsocks");
        outbound.put("tag", "proxy");
        outbound.put("server", host);
        outbound.put("server_port", port);
        outbound.put("method", method);
        outbound.put("password", password);
        String label = fragment.length() == 0 ? host + ":" + port : fragment;
        return new SessionInfo(label, host, "shadowsocks", outbound);
    }

    public static SessionInfo parseSubscription(String text) {
        String subscriptionText = j1.q.Q(text).toString();
        boolean isWireGuard = j1.q.r(subscriptionText, "[Interface]", true) &&
                j1.q.r(subscriptionText, "PrivateKey", true);
        if (isWireGuard) {
            Object r;
            try { r = parseWireGuardConfig(subscriptionText); }
            catch (Throwable error) { r = t1.b_2.d(error); }
            return (SessionInfo) (r instanceof R0.c_2 ? null : r);
        }
        List lines;
        if (j1.q.r(subscriptionText, "://", false)) {
            lines = j1.q.B(subscriptionText);
        } else {
            Object r;
            try {
                r = j1.q.B(new String(Base64.decode(subscriptionText, 0), j1.a_2.a));
            } catch (Throwable error) { r = t1.b_2.d(error); }
            lines = (List) (r instanceof R0.c_2 ? S0.q.g : r);
        }
        // Lazily runs each line through the parsing steps and takes the first result
        S0.o_2 lineSequence = new S0.o_2(0, lines);
        i1.j_2 firstStep = new i1.j_2(lineSequence, new SequenceStep(0));
        i1.c_2 secondStep = new i1.c_2(firstStep, true, new SequenceStep(1));
        i1.j_2 thirdStep = new i1.j_2(secondStep, new SequenceStep(2));
        i1.c_2 lastStep = new i1.c_2(thirdStep, false, new SequenceStep(7));
        i1.b_2 results = new i1.b_2(lastStep);
        return (SessionInfo) (results.hasNext() ? results.next() : null);
    }

    public static SessionInfo parseVlessLink(String link) throws URISyntaxException, JSONException {
        ParsedLink p = parseUriParts(link);
        JSONObject outbound = newOutboundBase("vless", p);
        outbound.put("uuid", (String) p.token);
        String flow = (String) ((LinkedHashMap) p.params).get("flow");
        if (flow != null && (flow.length() > 0 ? flow : null) != null) outbound.put("flow", flow);
        outbound.put("packet_encoding", "");
        JSONObject tls = buildTlsOptions(p);
        if (tls != null) outbound.put("tls", tls);
        JSONObject transport = buildTransportOptions(p);
        if (transport != null) outbound.put("transport", transport);
        return new SessionInfo((String) p.name, (String) p.host, "vless", outbound);
    }

    public static JSONObject buildTransportOptions(ParsedLink p) throws JSONException {
        LinkedHashMap params = (LinkedHashMap) p.params;
        String host = (String) params.get("host");
        if (host == null || host.length() == 0) host = null;
        String type = (String) params.get("type");
        if (type == null) type = "tcp";
        String hostVal = host;
        switch (type.hashCode()) {
            case -1041340268:
                { if (!type.equals("httpupgrade")) return null;
                  JSONObject instance1 = new JSONObject(); instance1.put("type", "httpupgrade");
                  String path = (String) params.get("path");
                  String httpPath = path != null ? (path.length() == 0 ? null : path) : null;
                  if (httpPath == null) httpPath = "/"; instance1.put("path", httpPath);
                  if (hostVal != null) instance1.put("host", hostVal); return instance1; }
            case 3274:
                if (!type.equals("")) return null;
                break;
            case 3804:
                { if (!type.equals("")) return null;
                  JSONObject instance1 = new JSONObject(); instance1.put("type", "");
                  String path = (String) params.get("path");
                  String httpPath = path != null ? (path.length() == 0 ? null : path) : null;
                  if (httpPath == null) httpPath = "/"; instance1.put("path", httpPath);
                  if (hostVal != null) instance1.put("headers", new JSONObject().put("Host", hostVal));
                  return instance1; }
            case 114657:
                { if (!type.equals("tcp")) return null;
                  String headerType = (String) params.get("headerType");
                  if (!d1.g_2.a(headerType, "http")) return null;
                  JSONObject instance2 = new JSONObject(); instance2.put("type", "http");
                  String path = (String) params.get("path");
                  String httpPath = path != null ? (path.length() == 0 ? null : path) : null;
                  if (httpPath == null) httpPath = "/"; instance2.put("path", httpPath);
                  if (hostVal != null) { JSONArray instance3 = new JSONArray();
                                         List hostParts = j1.q.G(hostVal, new char[]{','});
                                         ListIterator<String> hostIt = hostParts.listIterator();
                                         while (hostIt.hasNext()) instance3.put(hostIt.next());
                                         instance2.put("host", instance3); } return instance2; }
            case 3181598:
                { if (!type.equals("")) return null;
                  JSONObject instance1 = new JSONObject().put("type", "");
                  String serviceName = (String) params.get("serviceName");
                  if (serviceName == null) {
                      serviceName = (String) params.get("path");
                      if (serviceName == null) serviceName = "";
                  }
                  return instance1.put("service_name", serviceName); }
            case 3213448:
                if (!type.equals("http")) return null;
                break;
            default: return null;
        }
        JSONObject instance2 = new JSONObject(); instance2.put("type", "http");
        String path = (String) params.get("path");
        String httpPath = path != null ? (path.length() == 0 ? null : path) : null;
        if (httpPath == null) httpPath = "/"; instance2.put("path", httpPath);
        if (hostVal != null) { JSONArray instance3 = new JSONArray();
                               List hostParts = j1.q.G(hostVal, new char[]{','});
                               ListIterator<String> hostIt = hostParts.listIterator();
                               while (hostIt.hasNext()) instance3.put(hostIt.next());
                               instance2.put("host", instance3); }
        return instance2;
    }

    public static JSONObject buildTlsOptions(ParsedLink p) throws JSONException {
        LinkedHashMap params = (LinkedHashMap) p.params;
        String security = (String) params.get("security");
        if (security == null) security = "";
        String security_ = security;
        if (!security_.equals("tls") && !security_.equals("reality") && !security_.equals("")) return null;
        JSONObject tls = new JSONObject();
        tls.put("enabled", true);
        String _serverName = (String) params.get("");
        String serverName = _serverName != null ? (_serverName.length() == 0 ? null : _serverName) : null;
        if (serverName == null) {
            String _serverName2 = (String) params.get("host");
            serverName = _serverName2 != null ? (_serverName2.length() == 0 ? null : _serverName2) : null;
            if (serverName == null) serverName = (String) p.host;
        }
        tls.put("server_name", serverName);
        if (d1.g_2.a(params.get("allowInsecure"), "1") ||
                d1.g_2.a(params.get("insecure"), "1")) tls.put("insecure", true);
        String alpn = (String) params.get("alpn");
        alpn = alpn != null ? (alpn.length() <= 0 ? null : alpn) : null;
        if (alpn != null) { JSONArray alpnArr = new JSONArray();
                            List alpnParts = j1.q.G(alpn, new char[]{','});
                            ListIterator<String> alpnIt = alpnParts.listIterator();
                            while (alpnIt.hasNext()) alpnArr.put(alpnIt.next());
                            tls.put("alpn", alpnArr); }
        String _fp = (String) params.get("");
        String fp = _fp != null ? (_fp.length() == 0 ? null : _fp) : null;
        if (fp == null && security_.equals("reality")) fp = "chrome";
        if (fp != null) tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", fp));
        if (security_.equals("reality")) {
            JSONObject reality = new JSONObject();
            reality.put("enabled", true);
            String pbk = (String) params.get("");
            reality.put("public_key", pbk != null ? pbk : "");
            String sid = (String) params.get("");
            reality.put("short_id", sid != null ? sid : "");
            tls.put("reality", reality);
        }
        return tls;
    }

    public static SessionInfo parseTrojanLink(String link) throws URISyntaxException, JSONException {
        ParsedLink p = parseUriParts(link);
        JSONObject outbound = newOutboundBase("trojan", p);
        outbound.put("password", (String) p.token);
        JSONObject tls = buildTlsOptions(p);
        JSONObject tlsObj = tls != null ? tls : new JSONObject().put("enabled", true).put("server_name", (String) p.host);
        outbound.put("tls", tlsObj);
        JSONObject transport = buildTransportOptions(p);
        if (transport != null) outbound.put("transport", transport);
        return new SessionInfo((String) p.name, (String) p.host, "trojan", outbound);
    }

    public static SessionInfo parseTuicLink(String link) throws URISyntaxException, JSONException {
        ParsedLink p = parseUriParts(link);
        JSONObject outbound = newOutboundBase("tuic", p);
        outbound.put("uuid", j1.q.M((String) p.token, ':'));
        outbound.put("password", j1.q.J((String) p.token, ':', ""));
        LinkedHashMap params = (LinkedHashMap) p.params;
        String congestion = (String) params.get("congestion_control");
        if (congestion == null) congestion = "";
        outbound.put("congestion_control", congestion);
        String udpMode = (String) params.get("udp_relay_mode");
        if (udpMode == null || udpMode.length() == 0) udpMode = "native";
        outbound.put("udp_relay_mode", udpMode);
        JSONObject tls = new JSONObject();
        tls.put("enabled", true);
        String _sn = (String) params.get("");
        String sn = _sn != null ? (_sn.length() == 0 ? null : _sn) : null;
        if (sn == null) sn = (String) p.host;
        tls.put("server_name", sn);
        String _alpn = (String) params.get("alpn");
        if (_alpn == null) _alpn = "";
        JSONArray alpnArr = new JSONArray();
        List alpnParts = j1.q.G(_alpn, new char[]{','});
        ListIterator<String> alpnIt = alpnParts.listIterator();
        while (alpnIt.hasNext()) alpnArr.put(alpnIt.next());
        tls.put("alpn", alpnArr);
        if (d1.g_2.a(params.get("allow_insecure"), "1") ||
                d1.g_2.a(params.get("allowInsecure"), "1")) tls.put("insecure", true);
        outbound.put("tls", tls);
        return new SessionInfo((String) p.name, (String) p.host, "tuic", outbound);
    }

    public static SessionInfo parseHysteria2Link(String link) throws URISyntaxException, JSONException {
        ParsedLink p = parseUriParts(link);
        JSONObject outbound = newOutboundBase("hysteria2", p);
        outbound.put("password", (String) p.token);
        LinkedHashMap params = (LinkedHashMap) p.params;
        JSONObject tls = new JSONObject();
        tls.put("enabled", true);
        String _sn = (String) params.get("");
        String sn = _sn != null ? (_sn.length() == 0 ? null : _sn) : null;
        if (sn == null) sn = (String) p.host;
        tls.put("server_name", sn);
        if (d1.g_2.a(params.get("insecure"), "1") ||
                d1.g_2.a(params.get("allowInsecure"), "1")) tls.put("insecure", true);
        String _alpn = (String) params.get("alpn");
        _alpn = _alpn != null ? (_alpn.length() <= 0 ? null : _alpn) : null;
        if (_alpn != null) { JSONArray alpnArr = new JSONArray();
                             List alpnParts = j1.q.G(_alpn, new char[]{','});
                             ListIterator<String> alpnIt = alpnParts.listIterator();
                             while (alpnIt.hasNext()) alpnArr.put(alpnIt.next());
                             tls.put("alpn", alpnArr); }
        outbound.put("tls", tls);
        String _obfsKey = (String) params.get("");
        String obfsKey = _obfsKey != null ? (_obfsKey.length() <= 0 ? null : _obfsKey) : null;
        if (obfsKey != null) {
            JSONObject obfs = new JSONObject().put("type", obfsKey);
            String obfsPwd = (String) params.get("obfs-password");
            obfs.put("password", obfsPwd != null ? obfsPwd : "");
            outbound.put("", obfs);
        }
        return new SessionInfo((String) p.name, (String) p.host, "hysteria2", outbound);
    }

    public static ParsedLink parseUriParts(String link) throws URISyntaxException {
        URI u = new URI(j1.q.Q(link).toString());
        String uhost = u.getHost();
        if (uhost == null) throw new IllegalStateException("no host");
        String host = j1.q.D(j1.q.C(uhost, "["));
        int uport = u.getPort();
        Integer port = uport > 0 ? Integer.valueOf(uport) : null;
        if (port == null) throw new IllegalStateException("no port");
        int p = port.intValue();
        String token = u.getRawUserInfo();
        if (token == null) token = "";
        String token2 = urlDecode(token);
        String rawQuery = u.getRawQuery();
        if (rawQuery == null) rawQuery = "";
        Iterable parts = j1.q.G(rawQuery, new char[0]);
        ArrayList<String> paramSource = new ArrayList<>();
        for (Object el : parts) { String s = (String) el; if (j1.q.s(s, '=')) paramSource.add(s); }
        int cap = S0.t_2.R(S0.j_2.s(paramSource));
        if (cap < 16) cap = 16;
        LinkedHashMap params = new LinkedHashMap(cap);
        for (String param : paramSource) {
            String key = j1.q.M(param, '=');
            String value = j1.q.J(param, '=', param);
            params.put(key, urlDecode(value));
        }
        String frag = u.getRawFragment();
        if (frag == null) frag = "";
        String name = urlDecode(frag);
        if (name.length() == 0) name = host + ":" + p;
        return new ParsedLink(host, p, token2, params, name);
    }

    public static SessionInfo buildWireGuardOutbound(String name, String host, int port, String privateKey,
            String publicKey, String presharedKey, ArrayList addresses, String reserved, Integer mtu,
            Integer keepAlive) throws JSONException {
        JSONObject outbound = new JSONObject();
        outbound.put("protocol", "wireguard");
        outbound.put("tag", "proxy");
        JSONObject settings = new JSONObject();
        settings.put("secretKey", privateKey);
        Iterable addressSource;
        if (addresses.isEmpty()) {
            addressSource = t1.b_2.g("");
        } else {
            addressSource = addresses;
        }
        ArrayList cidrs = new ArrayList<>(S0.j_2.s(addressSource));
        for (String address : (Iterable<String>) addressSource) {
            // Bare addresses get a single-host prefix
            if (!j1.q.s(address, '/')) {
                address = address.concat(j1.q.s(address, ':') ? "/128" : "/32");
            }
            cidrs.add(address);
        }
        settings.put("address", new JSONArray(cidrs));
        JSONArray peers = new JSONArray();
        JSONObject peer = new JSONObject();
        peer.put("publicKey", publicKey);
        if (presharedKey != null && presharedKey.length() != 0) {
            peer.put("preSharedKey", presharedKey);
        }
        String endpoint = j1.q.s(host, ':') ? "[" + host + "]:" + port : host + ":" + port;
        peer.put("endpoint", endpoint);
        peer.put("allowedIPs", new JSONArray().put("0.0.0.0/0").put("::/0"));
        peer.put("keepAlive", keepAlive != null ? keepAlive.intValue() : 25);
        settings.put("peers", peers.put(peer));
        settings.put("", mtu != null ? mtu.intValue() : 1280);
        if (reserved != null) {
            ArrayList reservedBytes = new ArrayList<>();
            for (String part : (Iterable<String>) j1.q.G(reserved, new char[]{','})) {
                Integer value = j1.q.O(j1.q.Q(part).toString());
                if (value != null) {
                    reservedBytes.add(value);
                }
            }
            if (reservedBytes.size() == 3) {
                settings.put("reserved", new JSONArray(reservedBytes));
            }
        }
        settings.put("workers", 2);
        settings.put("domainStrategy", "ForceIPv4");
        settings.put("", true);
        outbound.put("settings", settings);
        return new SessionInfo(name, host, "wireguard", outbound);
    }

    public static Context applyLocaleAndTheme(Context context) {
        SharedPreferences preferences = AppPrefs.cache.instance(context).prefs;
        String lang = preferences.getString("lang", "system");
        if (lang == null) {
            lang = "system";
        }
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (!lang.equals("system")) {
            Locale locale;
            if (lang.equals("")) {
                locale = new Locale("");
            } else {
                locale = new Locale("");
            }
            configuration.setLocale(locale);
            Locale.setDefault(locale);
        }
        String theme = preferences.getString("theme", "system");
        if (theme == null) {
            theme = "system";
        }
        // Replaces only the night-mode bits of uiMode
        configuration.uiMode = (theme.equals("dark") ? 32 : theme.equals("light") ? 16 : configuration.uiMode & 0x30)
                | configuration.uiMode & ~0x30;
        return context.createConfigurationContext(configuration);
    }

    public static JSONObject newOutboundBase(String type, ParsedLink p) throws JSONException {
        JSONObject outbound = new JSONObject();
        outbound.put("type", type);
        outbound.put("tag", "proxy");
        outbound.put("server", (String) p.host);
        outbound.put("server_port", p.port);
        return outbound;
    }

    public static Boolean readBoolean(String key, HashMap values) {
        String value = (String) values.get(key);
        return d1.g_2.a(value, "true") ? Boolean.TRUE : d1.g_2.a(value, "false") ? Boolean.FALSE : null;
    }

    public static JSONObject convertToOutbound(String text) {
        try {
            JSONObject request = new JSONObject().put("apiVersion", 3L).put("method", "convertShareLinksToXrayJson")
                    .put("payload", new JSONObject().put("text", j1.q.Q(text).toString()));
            Object response;
            try {
                response = new JSONObject(LibXray.invoke(request.toString()));
            } catch (Throwable error) {
                response = t1.b_2.d(error);
            }
            JSONObject responseJson = (JSONObject) (response instanceof R0.c_2 ? null : response);
            JSONObject data;
            JSONArray outbounds;
            JSONObject outbound;
            if (responseJson != null && responseJson.optBoolean("success")
                    && (data = responseJson.optJSONObject("data")) != null
                    && (outbounds = data.optJSONArray("outbounds")) != null) {
                outbound = outbounds.optJSONObject(0);
            } else {
                outbound = null;
            }
            // Falls back to the WireGuard parsers when LibXray gives no outbound
            if (outbound == null) {
                String trimmed = j1.q.Q(text).toString();
                Object parsed;
                try {
                    if (!(j1.q.r(trimmed, "[Interface]", true) && j1.q.r(trimmed, "PrivateKey", true))) {
                        Iterable lines = j1.q.B(trimmed);
                        ArrayList trimmedLines = new ArrayList<>(S0.j_2.s(lines));
                        for (String line : (Iterable<String>) lines) {
                            trimmedLines.add(j1.q.Q(line).toString());
                        }
                        String wireGuardLink = null;
                        for (Object line : trimmedLines) {
                            String candidate = (String) line;
                            if (j1.q.H(candidate, "wireguard://", true) || j1.q.H(candidate, "", true)) {
                                wireGuardLink = candidate;
                                break;
                            }
                        }
                        if (wireGuardLink != null) {
                            parsed = parseWireGuardUri(wireGuardLink);
                        } else {
                            parsed = null;
                        }
                    } else {
                        parsed = parseWireGuardConfig(trimmed);
                    }
                } catch (Throwable error) {
                    parsed = t1.b_2.d(error);
                }
                SessionInfo session = (SessionInfo) (parsed instanceof R0.c_2 ? null : parsed);
                outbound = session != null ? session.extras : null;
            }
            return outbound;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    public static boolean isProxyConnected() {
        Function0 check = ProxyService.statusCheck;
        if (check == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // The check result is cached for one second
        if (now - ProxyService.lastStatusCheckAt > 1000L) {
            ProxyService.lastStatusResult = (Boolean) check.invoke();
            ProxyService.lastStatusCheckAt = now;
        }
        return ProxyService.lastStatusResult;
    }

    public static String urlDecode(String value) {
        Object decoded;
        try {
            decoded = URLDecoder.decode(j1.q.F(value, "+", ""), "UTF-8");
        } catch (Throwable error) {
            decoded = t1.b_2.d(error);
        }
        return (String) (!(decoded instanceof R0.c_2) ? decoded : value);
    }

    public static String decrypt(String stored) {
        if (stored.length() == 0 || !j1.q.H(stored, "v1:", false)) {
            return stored;
        }
        SecretKey key = getSecretKey();
        String plain = "";
        if (key == null) {
            return "";
        }
        try {
            byte[] data = Base64.decode(j1.q.C(stored, "v1:"), 2);
            if (data.length <= 12) {
                return "";
            }
            // The first 12 bytes are the GCM IV
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(2, key, new GCMParameterSpec(128, data, 0, 12));
            byte[] decrypted = cipher.doFinal(data, 12, data.length - 12);
            plain = new String(decrypted, j1.a_2.a);
        } catch (Exception error) {
            Log.w("", "decrypt failed: ".concat(error.getClass().getSimpleName()));
        }
        return plain;
    }

    public static String encrypt(String plain) {
        if (plain.length() == 0) {
            return plain;
        }
        SecretKey key = getSecretKey();
        if (key == null) {
            return plain;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(1, key);
            byte[] iv = cipher.getIV();
            byte[] bytes = plain.getBytes(j1.a_2.a);
            byte[] encrypted = cipher.doFinal(bytes);
            plain = "v1:" + Base64.encodeToString(S0.g_2.p(iv, encrypted), 2);
        } catch (Exception error) {
            Log.w("", "encrypt failed: ".concat(error.getClass().getSimpleName()));
        }
        return plain;
    }

    public static String escapeHtml(String text) {
        return j1.q.F(j1.q.F(j1.q.F(j1.q.F(text, "&", ""), "<", ""), ">", ""), "\"", "&quot;");
    }

    public static final String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + "";
        }
        double kilobytes = bytes / 1024.0;
        if (kilobytes < 1024.0) {
            return String.format(Locale.US, "", kilobytes);
        }
        double megabytes = kilobytes / 1024.0;
        if (megabytes < 1024.0) {
            return String.format(Locale.US, "", megabytes);
        }
        return String.format(Locale.US, "", megabytes / 1024.0);
    }

    public static SecretKey generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException,
            NoSuchProviderException {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("solnorex_prefs_v1", 3).setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding").setKeySize(256).setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(true).build());
        return generator.generateKey();
    }

    // Multiplication in GF(256) with the reducing polynomial 0x11d
    public static int gfMultiply(int x, int y) {
        int product = 0;
        while (y != 0) {
            if ((y & 1) == 1) {
                product ^= x;
            }
            y >>= 1;
            x <<= 1;
            if ((x & 0x100) != 0) {
                x ^= 0x11d;
            }
        }
        return product;
    }

    public static Integer readBoundedInt(HashMap values, String key, int max) {
        String raw = (String) values.get(key);
        Integer result = null;
        if (raw != null) {
            Integer parsed = j1.q.O(raw);
            if (parsed != null) {
                int value = parsed;
                if (value >= 0 && value <= max) {
                    result = parsed;
                }
            }
        }
        return result;
    }

    public static JSONObject invokeXray(String method, JSONObject payload) throws JSONException {
        JSONObject request = new JSONObject().put("apiVersion", 3L).put("method", method);
        if (payload != null) {
            request.put("payload", payload);
        }
        return new JSONObject(LibXray.invoke(request.toString()));
    }

    public static boolean isTunnelRunning() {
        return TunnelService.tunnelActive;
    }

    public static SecretKey getSecretKey() {
        boolean available = LinkCodec.keystoreAvailable;
        SecretKey key = null;
        if (!available) {
            return null;
        }
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry("solnorex_prefs_v1", null);
            KeyStore.SecretKeyEntry secretEntry;
            if (entry instanceof KeyStore.SecretKeyEntry) {
                secretEntry = (KeyStore.SecretKeyEntry) entry;
            } else {
                secretEntry = null;
            }
            SecretKey secretKey;
            if (secretEntry == null || (secretKey = secretEntry.getSecretKey()) == null) {
                secretKey = generateKey();
            }
            key = secretKey;
        } catch (Exception error) {
            Log.w("", "keystore unavailable: ".concat(error.getClass().getSimpleName()));
            LinkCodec.keystoreAvailable = false;
        }
        return key;
    }

    public static AdConfig parseAdConfig(String text) {
        AdConfig config = null;
        if (text != null && text.length() <= 4096) {
            text.RegexPattern formatRegex = AdConfig.OBJECT_PATTERN;
            if (!formatRegex.g.matcher(text).matches()) {
                return null;
            }
            HashMap values = new HashMap<>();
            text.RegexPattern entryRegex = AdConfig.PAIR_PATTERN;
            if (text.length() < 0) {
                throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: " + text.length());
            }
            j1.g_2 firstMatch = new j1.g_2(entryRegex, text, 0);
            S0.o_2 matchSequence = new S0.o_2(firstMatch);
            i1.d_2 matches = new i1.d_2(matchSequence);
            while (matches.hasNext()) {
                j1.f_2 match = (j1.f_2) matches.next();
                if (match.c == null) {
                    match.c = new j1.e_2(match);
                }
                j1.e_2 keyGroups = match.c;
                Object key = keyGroups.get(1);
                if (match.c == null) {
                    match.c = new j1.e_2(match);
                }
                j1.e_2 valueGroups = match.c;
                values.put(key, valueGroups.get(2));
            }
            Boolean adsEnabled = readBoolean("ads_enabled", values);
            if (adsEnabled != null) {
                boolean adsOn = adsEnabled;
                Boolean interstitialEnabled = readBoolean("interstitial_enabled", values);
                if (interstitialEnabled != null) {
                    boolean interstitialOn = interstitialEnabled;
                    Boolean bannerEnabled = readBoolean("banner_enabled", values);
                    if (bannerEnabled != null) {
                        boolean bannerOn = bannerEnabled;
                        Integer cooldown = readBoundedInt(values, "interstitial_cooldown_seconds", 86400);
                        if (cooldown != null) {
                            int cooldownSeconds = cooldown;
                            Integer maxPerSession = readBoundedInt(values, "max_interstitials_per_session", 50);
                            if (maxPerSession != null) {
                                int maxInterstitials = maxPerSession;
                                Integer minActions = readBoundedInt(values, "minimum_actions_between_ads", 50);
                                if (minActions != null) {
                                    int minimumActions = minActions;
                                    config = new AdConfig(adsOn, interstitialOn, bannerOn,
                                            new AdLimits(maxInterstitials, minimumActions, cooldownSeconds * 1000L, 45000L));
                                }
                            }
                        }
                    }
                }
            }
            return config;
        }
        return null;
    }

    public static Object probeLink(int port, boolean viaSocks, String host, String path, functions.FoldOperation onResponse) {
        int addressLength = 4;
        Object result;
        try {
            Socket socket = new Socket();
            try {
                exchange: {
                    socket.setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress("", port), 4000);
                    socket.setSoTimeout(9000);
                    OutputStream out = socket.getOutputStream();
                    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                    if (viaSocks) {
                        // SOCKS5 greeting, then a CONNECT to the host on port 80
                        out.write(new byte[]{5, 1, 0});
                        out.flush();
                        byte[] greeting = new byte[2];
                        if (in.read(greeting) != 2 || greeting[0] != 5 || greeting[1] != 0) {
                            result = null;
                            break exchange;
                        }
                        byte[] hostBytes = host.getBytes(j1.a_2.b);
                        ByteArrayOutputStream request = new ByteArrayOutputStream();
                        request.write(new byte[]{5, 1, 0, 3});
                        request.write(hostBytes.length);
                        request.write(hostBytes);
                        request.write(0);
                        request.write(80);
                        out.write(request.toByteArray());
                        out.flush();
                        byte[] reply = new byte[4];
                        if (in.read(reply) != 4 || reply[0] != 5 || reply[1] != 0) {
                            result = null;
                            break exchange;
                        }
                        byte addressType = reply[3];
                        if (addressType != 1) {
                            if (addressType != 3) {
                                if (addressType != 4) {
                                    result = null;
                                    break exchange;
                                }
                                addressLength = 16;
                            } else {
                                addressLength = in.read();
                            }
                        }
                        // Skips the bound address and port
                        in.skip(addressLength + 2);
                        byte[] requestBytes = ("GET " + path + " HTTP/1.1\r\nHost: " + host
                                + "\r\nConnection: close\r\n\r\n").getBytes(j1.a_2.c);
                        out.write(requestBytes);
                    } else {
                        byte[] requestBytes = ("GET http://" + host + path + " HTTP/1.1\r\nHost: " + host
                                + "\r\nConnection: close\r\n\r\n").getBytes(j1.a_2.c);
                        out.write(requestBytes);
                    }
                    out.flush();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String statusLine = reader.readLine();
                    if (statusLine == null) {
                        result = null;
                        break exchange;
                    }
                    String header;
                    do {
                        header = reader.readLine();
                    } while (header != null && header.length() != 0);
                    StringWriter body = new StringWriter();
                    char[] buffer = new char[8192];
                    for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                        body.write(buffer, 0, read);
                    }
                    result = onResponse.apply(statusLine, body.toString());
                }
            } catch (Throwable error) {
                F0.f_2.g(socket, error);
                throw error;
            }
            F0.f_2.g(socket, null);
        } catch (Throwable error) {
            result = t1.b_2.d(error);
        }
        Throwable failure = R0.d_2.a(result);
        if (failure != null) {
            Log.w("", "link probe: ".concat(failure.getClass().getSimpleName()));
        }
        return result instanceof R0.c_2 ? null : result;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
