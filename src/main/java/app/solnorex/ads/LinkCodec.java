/*
 * Turns proxy share links, WireGuard configs and subscription text into outbound JSON wrapped in
 * SessionInfo. URI-style links go through parseUriParts into a ParsedLink, whose params feed the
 * shared newOutboundBase, buildTlsOptions and buildTransportOptions builders. convertToOutbound
 * asks LibXray first and falls back to the WireGuard parsers. Alongside this, encrypt and decrypt
 * protect stored strings with an AES-GCM key that getSecretKey loads or creates in the Android
 * keystore, parseAdConfig validates a small key-value ad configuration, and probeLink fetches an
 * HTTP page through a given port, directly or over SOCKS5. All members are static, and
 * keystoreAvailable, once cleared by getSecretKey, makes every later encrypt return its input as
 * plaintext.
 */
package app.solnorex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.util.Log;

import app.solnorex.ProxyService;
import app.solnorex.TunnelService;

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
import java.util.Iterator;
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

import kotlin.Result;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state and helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class LinkCodec {
    /**
     * Volatile so that a value written on one thread is seen by readers on any other thread; none
     * of the methods below read or write these three caches.
     */
    public static volatile Integer cachedPingMs;
    public static volatile String cachedPublicIp;
    public static volatile String cachedCountry;
    /**
     * Starts true and is only ever set to false, by getSecretKey after a keystore failure. From
     * then on getSecretKey returns null at once for the life of the process, so encrypt stores
     * plaintext and decrypt turns any v1: value into an empty string.
     */
    public static volatile boolean keystoreAvailable = true;

    // QR code tables for versions 1-5 at error correction level L
    public static final int[][] ALIGNMENT_POSITIONS = {new int[0], {6, 18}, {6, 22}, {6, 26}, {6, 30}};
    /**
     * Indexed by version minus one. The data and error-correction counts at the same index add up
     * to the version's total codewords, for example 19 + 7 = 26 for version 1 and 108 + 26 = 134
     * for version 5.
     */
    public static final int[] DATA_CODEWORDS = {19, 34, 55, 80, 108};
    public static final int[] EC_CODEWORDS = {7, 10, 15, 20, 26};

    public static String extractJsonValue(String body, String key) {
        String needle = "\"" + key + "\"";
        int idx = StringsKt.indexOf(body, needle, 0, false);
        if (idx < 0) return null;
        int colon = StringsKt.indexOf(body, ':', idx, false);
        int open = StringsKt.indexOf(body, '"', colon + 1, false);
        int close = StringsKt.indexOf(body, '"', open + 1, false);
        if (open < 0 || close <= open) return null;
        String v = body.substring(open + 1, close);
        return v.length() > 0 ? v : null;
    }


    /**
     * Reads a WireGuard INI-style config into a flat map keyed "section.key", with both parts
     * lowercased, so Endpoint under [Peer] becomes peer.endpoint. It then hands the needed entries
     * to buildWireGuardOutbound, using the endpoint host as the session name. A missing endpoint,
     * private key or public key throws IllegalStateException, and a non-numeric endpoint port
     * throws NumberFormatException.
     */
    public static SessionInfo parseWireGuardConfig(String text) throws JSONException {
        Map<String, String> cfg = new LinkedHashMap<>();
        String section = "";
        for (String raw : StringsKt.lines(text)) {
            // Everything from the first # on is dropped as a comment before trimming, so "MTU =
            // 1420 # note" yields "MTU = 1420".
            String line = StringsKt.trim(StringsKt.substringBefore(raw, '#', raw)).toString();
            if (line.length() == 0) continue;
            if (StringsKt.startsWith(line, "[", false)) {
                // Strips the surrounding brackets from the section header
                char[] brackets = {'[', ']'};
                // State 0 moves i forward past leading bracket characters. State 1 moves j back
                // past trailing ones and stops at the first non-bracket, so "[[Peer]]" is cut to
                // indices 2 through 5, "Peer", before lowercasing.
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
            // Lines without = are ignored. The key is the text before the first = and the value is
            // everything after it, so a base64 key ending in = keeps its padding. A repeated key
            // overwrites the earlier one.
            if (StringsKt.contains(line, '=', false)) {
                String k = StringsKt.trim(StringsKt.substringBefore(line, '=', line)).toString().toLowerCase(Locale.ROOT);
                cfg.put(section + "." + k, StringsKt.trim(StringsKt.substringAfter(line, '=', line)).toString());
            }
        }
        String endpoint = cfg.get("peer.endpoint");
        if (endpoint == null) throw new IllegalStateException("no endpoint");
        // The port is taken after the last colon and the host before it, so an endpoint such as
        // [2001:db8::1]:51820 gives host 2001:db8::1 and port 51820 once the brackets are removed.
        String host = StringsKt.removeSuffix(StringsKt.removePrefix(
                StringsKt.substringBeforeLast(endpoint, ':', endpoint), "["), "]");
        String portStr = StringsKt.substringAfterLast(endpoint, ':', endpoint);
        int port = Integer.parseInt(portStr);
        String privateKey = cfg.get("interface.privatekey");
        if (privateKey == null) throw new IllegalStateException("no private key");
        String publicKey = cfg.get("peer.publickey");
        if (publicKey == null) throw new IllegalStateException("no public key");
        String preshared = cfg.get("peer.presharedkey");
        String addr = cfg.get("interface.address");
        Iterable addrParts = StringsKt.split(addr != null ? addr : "", new char[]{','}, false, 0);
        ArrayList<String> addresses = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(addrParts, 10));
        for (String part : (Iterable<String>) addrParts) addresses.add(StringsKt.trim(part).toString());
        ArrayList<String> filteredAddrs = new ArrayList<>();
        for (String s : addresses) { if (s.length() > 0) filteredAddrs.add(s); }
        Integer mtu = null;
        String mtuStr = cfg.get("interface.mtu");
        // toIntOrNull leaves an unparsable MTU or keepalive as null, and buildWireGuardOutbound
        // then uses its defaults of 1280 and 25.
        if (mtuStr != null) mtu = StringsKt.toIntOrNull(mtuStr);
        Integer keepalive = null;
        String keepaliveStr = cfg.get("peer.persistentkeepalive");
        if (keepaliveStr != null) keepalive = StringsKt.toIntOrNull(keepaliveStr);
        return buildWireGuardOutbound(host, host, port, privateKey, publicKey, preshared, filteredAddrs, null, mtu, keepalive);
    }

    /**
     * Parses a WireGuard share link with the generic URI splitter. The userinfo becomes the
     * private key, host and port become the endpoint, the fragment becomes the name, and query
     * parameters supply the peer settings. Query keys are lowercased first, so publicKey and
     * PublicKey match alike; when no public key is found it throws IllegalStateException.
     */
    public static SessionInfo parseWireGuardUri(String uri) throws URISyntaxException, JSONException {
        String rewritten = Pattern.compile("").matcher(uri).replaceFirst("wireguard://");
        ParsedLink p = parseUriParts(rewritten);
        LinkedHashMap params = (LinkedHashMap) p.params;
        Map<String, String> q = new LinkedHashMap<>(MapsKt.mapCapacity(params.size()));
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
        Iterable addrParts = StringsKt.split(addr, new char[]{','}, false, 0);
        ArrayList<String> addresses = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(addrParts, 10));
        for (String part : (Iterable<String>) addrParts) addresses.add(StringsKt.trim(part).toString());
        ArrayList<String> filteredAddrs = new ArrayList<>();
        for (String s : addresses) { if (s.length() > 0) filteredAddrs.add(s); }
        // reserved is passed on as text; buildWireGuardOutbound keeps it only if it holds exactly
        // three integers.
        String reserved = q.get("reserved");
        Integer mtu = null;
        String mtuStr = q.get("");
        if (mtuStr != null) mtu = StringsKt.toIntOrNull(mtuStr);
        Integer keepalive = null;
        String keepaliveStr = q.get("keepalive");
        if (keepaliveStr != null) keepalive = StringsKt.toIntOrNull(keepaliveStr);
        return buildWireGuardOutbound((String) p.name, (String) p.host, p.port, (String) p.token, publicKey, preshared,
                filteredAddrs, reserved, mtu, keepalive);
    }

    public static ProxyEndpoint parseProxyUrl(String text) {
        String input = StringsKt.trim(text).toString();
        if (input.length() == 0) return null;
        boolean socks5remote = false;
        if (StringsKt.startsWith(input, "socks5://", true) || StringsKt.startsWith(input, "socks://", true))
            socks5remote = true;
        else if (StringsKt.contains(input, "://", false) && !StringsKt.startsWith(input, "http://", true))
            return null;
        String rest = StringsKt.substringAfter(input, "://", input);
        // The last colon splits host from port, so bracketed IPv6 works. A colon at index 0, as in
        // ":8080", is rejected because the host would be empty.
        int colon = StringsKt.lastIndexOf(rest, ':', rest.length() - 1, false);
        if (colon <= 0) return null;
        Integer port = StringsKt.toIntOrNull(rest.substring(colon + 1));
        if (port == null || port <= 0 || port >= 65536) return null;
        String host = StringsKt.removeSuffix(StringsKt.removePrefix(rest.substring(0, colon), "["), "]");
        if (host.length() == 0) return null;
        // createUnresolved does no DNS lookup, so parsing never blocks on the network.
        return new ProxyEndpoint(InetSocketAddress.createUnresolved(host, port), socks5remote);
    }

    public static SessionInfo parseVmessLink(String link) throws JSONException {
        String payload = link.substring("vmess://".length());
        JSONObject v = new JSONObject(new String(Base64.decode(
                StringsKt.trim(StringsKt.substringBefore(payload, '#', payload)).toString(),
                Base64.DEFAULT), Charsets.UTF_8));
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
        // Only a tls field equal to "tls" enables TLS. Anything else becomes "none", for which
        // buildTlsOptions returns null, so no tls block is written.
        p.put("security", Intrinsics.areEqual(v.optString("tls"), "tls") ? "tls" : "none");
        // The JSON path field is reused as serviceName, which buildTransportOptions reads before
        // falling back to path.
        p.put("serviceName", v.optString("path"));
        p.put("headerType", v.optString("type"));
        ParsedLink pl = new ParsedLink(host, port, v.optString(""), p, label);
        JSONObject outbound = newOutboundBase("vmess", pl);
        outbound.put("uuid", pl.token);
        String scy = v.optString("");
        // A missing scy field falls back to auto, and an unparsable alter id falls back to 0.
        outbound.put("security", scy.length() == 0 ? "auto" : scy);
        Integer alterId = StringsKt.toIntOrNull(v.optString(""));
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
        String fragment = urlDecode(StringsKt.substringAfter(rest, '#', ""));
        rest = StringsKt.substringBefore(rest, '#', rest);
        String creds = StringsKt.substringBefore(rest, '?', rest);
        if (!StringsKt.contains(creds, '@', false)) creds = new String(Base64.decode(creds, Base64.DEFAULT), Charsets.UTF_8);
        String userInfo = StringsKt.substringBeforeLast(creds, '@', creds);
        String hostPort = StringsKt.substringAfterLast(creds, '@', creds);
        // userInfo without a colon is treated as an encoded method:password and decoded with
        // different Base64 flags than the whole-credential case above.
        if (!StringsKt.contains(userInfo, ':', false)) userInfo = new String(Base64.decode(userInfo, 9), Charsets.UTF_8);
        String method = StringsKt.substringBefore(userInfo, ':', userInfo);
        String password = urlDecode(StringsKt.substringAfter(userInfo, ':', userInfo));
        // Host and port are split at the last colon, so [::1]:8388 yields host ::1 and port 8388.
        String host = StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.substringBeforeLast(hostPort, ':', hostPort), "["), "]");
        int port = Integer.parseInt(StringsKt.substringAfterLast(hostPort, ':', hostPort));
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

    /**
     * Tries, in order, a WireGuard config (both [Interface] and PrivateKey present, case ignored),
     * plain lines when the text contains ://, and otherwise base64-decoded lines. A failed
     * WireGuard parse gives null, and undecodable base64 gives an empty list and so null.
     */
    public static SessionInfo parseSubscription(String text) {
        String subscriptionText = StringsKt.trim(text).toString();
        boolean isWireGuard = StringsKt.contains(subscriptionText, "[Interface]", true) &&
                StringsKt.contains(subscriptionText, "PrivateKey", true);
        if (isWireGuard) {
            Object r;
            try { r = parseWireGuardConfig(subscriptionText); }
            catch (Throwable error) { r = kotlin.ResultKt.createFailure(error); }
            return (SessionInfo) (r instanceof Result.Failure ? null : r);
        }
        List lines;
        if (StringsKt.contains(subscriptionText, "://", false)) {
            lines = StringsKt.lines(subscriptionText);
        } else {
            Object r;
            try {
                r = StringsKt.lines(new String(Base64.decode(subscriptionText, Base64.DEFAULT), Charsets.UTF_8));
            } catch (Throwable error) { r = kotlin.ResultKt.createFailure(error); }
            lines = (List) (r instanceof Result.Failure ? CollectionsKt.emptyList() : r);
        }
        // Lazily runs each line through the parsing steps and takes the first result
        Sequence lineSequence = CollectionsKt.asSequence(lines);
        // The chain runs map, filter, map, then filterNot. Because sequences are lazy, lines after
        // the first one that survives all four steps are never processed, and an empty list yields
        // null.
        Sequence firstStep = SequencesKt.map(lineSequence, new SequenceStep(0));
        Sequence secondStep = SequencesKt.filter(firstStep, (Function1) new SequenceStep(1));
        Sequence thirdStep = SequencesKt.map(secondStep, new SequenceStep(2));
        Sequence lastStep = SequencesKt.filterNot(thirdStep, (Function1) new SequenceStep(7));
        Iterator results = lastStep.iterator();
        return (SessionInfo) (results.hasNext() ? results.next() : null);
    }

    /**
     * Builds a vless outbound from a parsed link: the userinfo is the uuid, flow is copied only
     * when non-empty, and the TLS and transport blocks are added only when their builders return
     * non-null.
     */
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

    /**
     * Chooses the transport block from the type parameter, tcp when absent, and returns null for
     * unknown types and for plain tcp, so callers then add no transport key. The switch compares
     * hash codes first and then checks equals, so a different string with a colliding hash still
     * returns null.
     */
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
            // tcp yields a transport only with headerType=http, and then takes the same shape as
            // the http type: path defaults to "/" and the host parameter is split on commas into
            // an array. With host=a.com,b.com and no path this gives type http, path "/" and host
            // ["a.com","b.com"].
            case 114657:
                { if (!type.equals("tcp")) return null;
                  String headerType = (String) params.get("headerType");
                  if (!Intrinsics.areEqual(headerType, "http")) return null;
                  JSONObject instance2 = new JSONObject(); instance2.put("type", "http");
                  String path = (String) params.get("path");
                  String httpPath = path != null ? (path.length() == 0 ? null : path) : null;
                  if (httpPath == null) httpPath = "/"; instance2.put("path", httpPath);
                  if (hostVal != null) { JSONArray instance3 = new JSONArray();
                                         List hostParts = StringsKt.split(hostVal, new char[]{','}, false, 0);
                                         ListIterator<String> hostIt = hostParts.listIterator();
                                         while (hostIt.hasNext()) instance3.put(hostIt.next());
                                         instance2.put("host", instance3); } return instance2; }
            case 3181598:
                { if (!type.equals("")) return null;
                  JSONObject instance1 = new JSONObject().put("type", "");
                  // serviceName wins over path when both are present; path is used only when
                  // serviceName is absent.
                  String serviceName = (String) params.get("serviceName");
                  if (serviceName == null) {
                      serviceName = (String) params.get("path");
                      if (serviceName == null) serviceName = "";
                  }
                  return instance1.put("service_name", serviceName); }
            case 3213448:
                // Breaks out of the switch to build the http block below, which has the same shape
                // as the one in the tcp case.
                if (!type.equals("http")) return null;
                break;
            default: return null;
        }
        JSONObject instance2 = new JSONObject(); instance2.put("type", "http");
        String path = (String) params.get("path");
        String httpPath = path != null ? (path.length() == 0 ? null : path) : null;
        if (httpPath == null) httpPath = "/"; instance2.put("path", httpPath);
        if (hostVal != null) { JSONArray instance3 = new JSONArray();
                               List hostParts = StringsKt.split(hostVal, new char[]{','}, false, 0);
                               ListIterator<String> hostIt = hostParts.listIterator();
                               while (hostIt.hasNext()) instance3.put(hostIt.next());
                               instance2.put("host", instance3); }
        return instance2;
    }

    /**
     * Returns null for security values outside its accepted set, such as the "none" that vmess
     * links produce. For server_name it falls back to the host parameter and then to the link host
     * when no earlier non-empty name is found.
     */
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
        // Either allowInsecure=1 or insecure=1 sets insecure; any other value, such as true,
        // leaves it unset.
        if (Intrinsics.areEqual(params.get("allowInsecure"), "1") ||
                Intrinsics.areEqual(params.get("insecure"), "1")) tls.put("insecure", true);
        String alpn = (String) params.get("alpn");
        alpn = alpn != null ? (alpn.length() <= 0 ? null : alpn) : null;
        if (alpn != null) { JSONArray alpnArr = new JSONArray();
                            List alpnParts = StringsKt.split(alpn, new char[]{','}, false, 0);
                            ListIterator<String> alpnIt = alpnParts.listIterator();
                            while (alpnIt.hasNext()) alpnArr.put(alpnIt.next());
                            tls.put("alpn", alpnArr); }
        String _fp = (String) params.get("");
        String fp = _fp != null ? (_fp.length() == 0 ? null : _fp) : null;
        // reality always gets a uTLS fingerprint, chrome when none is given; plain tls gets one
        // only when a fingerprint is supplied.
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

    /**
     * Trojan always gets a tls block. When buildTlsOptions returns null, a minimal block with TLS
     * enabled and the link host as server name is used instead.
     */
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

    /**
     * TUIC carries uuid:password in the userinfo, split at the first colon; with no colon the
     * whole token is the uuid and the password is empty. udp_relay_mode defaults to native when
     * missing or empty, and TLS is always enabled with the server name falling back to the link
     * host.
     */
    public static SessionInfo parseTuicLink(String link) throws URISyntaxException, JSONException {
        ParsedLink p = parseUriParts(link);
        JSONObject outbound = newOutboundBase("tuic", p);
        outbound.put("uuid", StringsKt.substringBefore(p.token, ':', p.token));
        outbound.put("password", StringsKt.substringAfter(p.token, ':', ""));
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
        List alpnParts = StringsKt.split(_alpn, new char[]{','}, false, 0);
        ListIterator<String> alpnIt = alpnParts.listIterator();
        while (alpnIt.hasNext()) alpnArr.put(alpnIt.next());
        tls.put("alpn", alpnArr);
        // Both allow_insecure and allowInsecure are honoured, but only with the value 1.
        if (Intrinsics.areEqual(params.get("allow_insecure"), "1") ||
                Intrinsics.areEqual(params.get("allowInsecure"), "1")) tls.put("insecure", true);
        outbound.put("tls", tls);
        return new SessionInfo((String) p.name, (String) p.host, "tuic", outbound);
    }

    /**
     * Hysteria2 uses the userinfo as password and always enables TLS. alpn is added only when
     * non-empty, and an obfs block is written only when its type parameter is present, with
     * obfs-password defaulting to empty.
     */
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
        if (Intrinsics.areEqual(params.get("insecure"), "1") ||
                Intrinsics.areEqual(params.get("allowInsecure"), "1")) tls.put("insecure", true);
        String _alpn = (String) params.get("alpn");
        _alpn = _alpn != null ? (_alpn.length() <= 0 ? null : _alpn) : null;
        if (_alpn != null) { JSONArray alpnArr = new JSONArray();
                             List alpnParts = StringsKt.split(_alpn, new char[]{','}, false, 0);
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

    /**
     * Splits a share link into host, port, decoded userinfo, decoded query map and name.
     * java.net.URI returns IPv6 hosts in brackets, which are stripped, and reports a missing port
     * as -1. A missing port or host throws IllegalStateException here, and a malformed link throws
     * URISyntaxException.
     */
    public static ParsedLink parseUriParts(String link) throws URISyntaxException {
        URI u = new URI(StringsKt.trim(link).toString());
        String uhost = u.getHost();
        if (uhost == null) throw new IllegalStateException("no host");
        String host = StringsKt.removeSuffix(StringsKt.removePrefix(uhost, "["), "]");
        int uport = u.getPort();
        Integer port = uport > 0 ? Integer.valueOf(uport) : null;
        if (port == null) throw new IllegalStateException("no port");
        int p = port.intValue();
        String token = u.getRawUserInfo();
        if (token == null) token = "";
        String token2 = urlDecode(token);
        String rawQuery = u.getRawQuery();
        if (rawQuery == null) rawQuery = "";
        Iterable parts = StringsKt.split(rawQuery, new char[0], false, 0);
        ArrayList<String> paramSource = new ArrayList<>();
        for (Object el : parts) { String s = (String) el; if (StringsKt.contains(s, '=', false)) paramSource.add(s); }
        int cap = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(paramSource, 10));
        if (cap < 16) cap = 16;
        LinkedHashMap params = new LinkedHashMap(cap);
        for (String param : paramSource) {
            String key = StringsKt.substringBefore(param, '=', param);
            String value = StringsKt.substringAfter(param, '=', param);
            params.put(key, urlDecode(value));
        }
        String frag = u.getRawFragment();
        if (frag == null) frag = "";
        String name = urlDecode(frag);
        // Without a fragment the name becomes host:port, for example example.com:443.
        if (name.length() == 0) name = host + ":" + p;
        return new ParsedLink(host, p, token2, params, name);
    }

    /**
     * Assembles an outbound with protocol wireguard and a settings object. It holds the secret
     * key, the interface addresses as CIDRs and one peer routing all IPv4 and IPv6 traffic.
     * Keepalive is 25 and MTU is 1280 unless given, and reserved bytes are written only when
     * exactly three integers parse.
     */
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
            addressSource = CollectionsKt.listOf("");
        } else {
            addressSource = addresses;
        }
        ArrayList cidrs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(addressSource, 10));
        for (String address : (Iterable<String>) addressSource) {
            // Bare addresses get a single-host prefix
            if (!StringsKt.contains(address, '/', false)) {
                address = address.concat(StringsKt.contains(address, ':', false) ? "/128" : "/32");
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
        String endpoint = StringsKt.contains(host, ':', false) ? "[" + host + "]:" + port : host + ":" + port;
        peer.put("endpoint", endpoint);
        peer.put("allowedIPs", new JSONArray().put("0.0.0.0/0").put("::/0"));
        peer.put("keepAlive", keepAlive != null ? keepAlive.intValue() : 25);
        settings.put("peers", peers.put(peer));
        settings.put("", mtu != null ? mtu.intValue() : 1280);
        if (reserved != null) {
            ArrayList reservedBytes = new ArrayList<>();
            // Each comma part is trimmed and parsed, and unparsable parts are dropped before the
            // count check. So "1, 2, 3" gives [1,2,3], but "1,x,3" leaves two values and no
            // reserved field.
            for (String part : StringsKt.split(reserved, new char[]{','}, false, 0)) {
                Integer value = StringsKt.toIntOrNull(StringsKt.trim(part).toString());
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

    /**
     * Builds a Context whose configuration reflects the stored lang and theme preferences. A copy
     * of the configuration is changed, so the passed Context stays as it was and only code using
     * the returned one sees the new locale or night mode. A lang of system keeps the device
     * locale; any other value also replaces the JVM default locale through Locale.setDefault.
     */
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

    /**
     * Common fields that every URI-based outbound starts with; the tag is always proxy.
     */
    public static JSONObject newOutboundBase(String type, ParsedLink p) throws JSONException {
        JSONObject outbound = new JSONObject();
        outbound.put("type", type);
        outbound.put("tag", "proxy");
        outbound.put("server", (String) p.host);
        outbound.put("server_port", p.port);
        return outbound;
    }

    /**
     * Only the exact strings true and false count. "True", "1" or an absent key give null, which
     * makes parseAdConfig reject the whole config.
     */
    public static Boolean readBoolean(String key, HashMap values) {
        String value = (String) values.get(key);
        return Intrinsics.areEqual(value, "true") ? Boolean.TRUE : Intrinsics.areEqual(value, "false") ? Boolean.FALSE : null;
    }

    public static JSONObject convertToOutbound(String text) {
        try {
            JSONObject request = new JSONObject().put("apiVersion", 3L).put("method", "convertShareLinksToXrayJson")
                    .put("payload", new JSONObject().put("text", StringsKt.trim(text).toString()));
            Object response;
            try {
                response = new JSONObject(LibXray.invoke(request.toString()));
            } catch (Throwable error) {
                response = kotlin.ResultKt.createFailure(error);
            }
            JSONObject responseJson = (JSONObject) (response instanceof Result.Failure ? null : response);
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
                String trimmed = StringsKt.trim(text).toString();
                Object parsed;
                try {
                    if (!(StringsKt.contains(trimmed, "[Interface]", true) && StringsKt.contains(trimmed, "PrivateKey", true))) {
                        Iterable lines = StringsKt.lines(trimmed);
                        ArrayList trimmedLines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                        for (String line : (Iterable<String>) lines) {
                            trimmedLines.add(StringsKt.trim(line).toString());
                        }
                        String wireGuardLink = null;
                        for (Object line : trimmedLines) {
                            String candidate = (String) line;
                            if (StringsKt.startsWith(candidate, "wireguard://", true) || StringsKt.startsWith(candidate, "", true)) {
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
                    parsed = kotlin.ResultKt.createFailure(error);
                }
                SessionInfo session = (SessionInfo) (parsed instanceof Result.Failure ? null : parsed);
                outbound = session != null ? session.extras : null;
            }
            return outbound;
        } catch (Throwable error) {
            // Rethrows through sneakyThrow, so checked exceptions such as JSONException from
            // building the request leave unchanged without a throws clause.
            throw sneakyThrow(error);
        }
    }

    /**
     * Reports the cached connection state and refreshes it by calling ProxyService.statusCheck at
     * most once per second; with no check installed it returns false. If a check ran at time t,
     * calls up to t + 1000 ms reuse its result, and a call at t + 1001 ms runs it again.
     */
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

    /**
     * Decodes percent escapes as UTF-8. If URLDecoder throws, for example on a malformed escape
     * like %zz, it returns the input unchanged.
     */
    public static String urlDecode(String value) {
        Object decoded;
        try {
            decoded = URLDecoder.decode(StringsKt.replace(value, "+", "", false), "UTF-8");
        } catch (Throwable error) {
            decoded = kotlin.ResultKt.createFailure(error);
        }
        return (String) (!(decoded instanceof Result.Failure) ? decoded : value);
    }

    /**
     * Reverses encrypt. Values without the v1: prefix come back unchanged, including plaintext
     * stored while no key was available. A v1: value yields an empty string when the key is
     * missing, when the payload is too short, or when it fails to decrypt or authenticate; only
     * the exception class is logged.
     */
    public static String decrypt(String stored) {
        if (stored.length() == 0 || !StringsKt.startsWith(stored, "v1:", false)) {
            return stored;
        }
        SecretKey key = getSecretKey();
        String plain = "";
        if (key == null) {
            return "";
        }
        try {
            byte[] data = Base64.decode(StringsKt.removePrefix(stored, "v1:"), Base64.NO_WRAP);
            if (data.length <= 12) {
                return "";
            }
            // The first 12 bytes are the GCM IV
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Mode 2 is Cipher.DECRYPT_MODE. The 128-bit tag length must match the tag written by
            // encrypt, and the ciphertext plus tag start right after the IV.
            cipher.init(2, key, new GCMParameterSpec(128, data, 0, 12));
            byte[] decrypted = cipher.doFinal(data, 12, data.length - 12);
            plain = new String(decrypted, Charsets.UTF_8);
        } catch (Exception error) {
            Log.w("", "decrypt failed: ".concat(error.getClass().getSimpleName()));
        }
        return plain;
    }

    /**
     * Produces "v1:" followed by unwrapped base64 of the IV, then the ciphertext and tag. Empty
     * input, a missing key or a cipher failure return the input unchanged, and decrypt then passes
     * it through because it lacks the prefix. For "abc", 12 IV bytes + 3 ciphertext bytes + 16 tag
     * bytes = 31 bytes, encoded as 44 characters.
     */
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
            // Mode 1 is Cipher.ENCRYPT_MODE. No IV is passed because the key requires randomized
            // encryption, so the cipher generates a fresh one, which getIV reads back.
            cipher.init(1, key);
            byte[] iv = cipher.getIV();
            byte[] bytes = plain.getBytes(Charsets.UTF_8);
            byte[] encrypted = cipher.doFinal(bytes);
            plain = "v1:" + Base64.encodeToString(ArraysKt.plus(iv, encrypted), Base64.NO_WRAP);
        } catch (Exception error) {
            Log.w("", "encrypt failed: ".concat(error.getClass().getSimpleName()));
        }
        return plain;
    }

    public static String escapeHtml(String text) {
        // Runs four replacements in order (ampersand, less-than, greater-than, double quote), each
        // on the previous result; the double quote becomes &quot;.
        return StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(text, "&", "", false), "<", "", false), ">", "", false), "\"", "&quot;", false);
    }

    /**
     * Values under 1024 come back as plain digits. Larger ones are divided by 1024 once per unit
     * step and formatted with Locale.US, so the decimal separator does not depend on the device
     * locale. For 1536 the kilobyte branch formats 1.5, and 1073741824 reaches the last branch
     * with 1.0.
     */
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

    /**
     * Creates an AES-256 key inside AndroidKeyStore under the alias solnorex_prefs_v1, for GCM
     * without padding and usable without user authentication. Generating it also stores it under
     * that alias, which is how getSecretKey finds it on later calls.
     */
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
        // Shift-and-add: each set bit of y XORs the current x into the product, and x is doubled
        // and reduced whenever it overflows 8 bits. gfMultiply(3, 3) gives 3 XOR 6 = 5, and
        // gfMultiply(2, 128) shifts x up to 256, reduces it to 0x1d and returns 29.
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

    /**
     * Returns the parsed value only if it is an integer from 0 to max inclusive, otherwise null.
     * With max 86400, "86400" passes while "86401", "-1" and "abc" give null.
     */
    public static Integer readBoundedInt(HashMap values, String key, int max) {
        String raw = (String) values.get(key);
        Integer result = null;
        if (raw != null) {
            Integer parsed = StringsKt.toIntOrNull(raw);
            if (parsed != null) {
                int value = parsed;
                if (value >= 0 && value <= max) {
                    result = parsed;
                }
            }
        }
        return result;
    }

    /**
     * Sends the same versioned request envelope as convertToOutbound, leaving out the payload when
     * it is null. A response that is not a JSON object throws JSONException to the caller.
     */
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

    /**
     * Loads the key from AndroidKeyStore, generating it when the alias has no secret key entry.
     * Any exception logs the class name and clears keystoreAvailable, so this call and every later
     * one in the process return null without touching the keystore.
     */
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

    /**
     * Accepts text of up to 4096 characters that matches OBJECT_PATTERN as a whole, then collects
     * every key and value pair found by PAIR_PATTERN, with a repeated key keeping its last value.
     * AdConfig is built only when all six fields are present and valid; a missing, out-of-range or
     * malformed field, or null text, gives null.
     */
    public static AdConfig parseAdConfig(String text) {
        AdConfig config = null;
        if (text != null && text.length() <= 4096) {
            Regex formatRegex = AdConfig.OBJECT_PATTERN;
            if (!formatRegex.matches(text)) {
                return null;
            }
            HashMap values = new HashMap<>();
            Regex entryRegex = AdConfig.PAIR_PATTERN;
            Sequence<MatchResult> matchSequence = entryRegex.findAll(text, 0);
            Iterator<MatchResult> matches = matchSequence.iterator();
            while (matches.hasNext()) {
                MatchResult match = matches.next();
                List<String> keyGroups = match.getGroupValues();
                Object key = keyGroups.get(1);
                List<String> valueGroups = match.getGroupValues();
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
                                    // The cooldown is converted from seconds to milliseconds, so
                                    // 600 becomes 600000 and the upper bound becomes 86400000. The
                                    // 45000 ms value is fixed and is not read from the text.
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

    /**
     * Sends one HTTP GET for host and path through the given port and returns whatever onResponse
     * makes of the status line and body. With viaSocks it first does a SOCKS5 handshake and
     * CONNECT; otherwise it sends the absolute URL as to an HTTP proxy. A refused handshake, a
     * missing status line or any exception gives null, exceptions are logged by class name only,
     * and the socket is closed on every path.
     */
    public static Object probeLink(int port, boolean viaSocks, String host, String path, Function2<Object, Object, Object> onResponse) {
        int addressLength = 4;
        Object result;
        try {
            Socket socket = new Socket();
            try {
                exchange: {
                    socket.setTcpNoDelay(true);
                    // Connecting may take up to 4 seconds, and each later read may wait up to 9
                    // seconds before throwing, which ends in a null result.
                    socket.connect(new InetSocketAddress("", port), 4000);
                    socket.setSoTimeout(9000);
                    OutputStream out = socket.getOutputStream();
                    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                    if (viaSocks) {
                        // SOCKS5 greeting, then a CONNECT to the host on port 80
                        out.write(new byte[]{5, 1, 0});
                        out.flush();
                        byte[] greeting = new byte[2];
                        // The server must answer version 5 with method 0, meaning no
                        // authentication; anything else aborts with null.
                        if (in.read(greeting) != 2 || greeting[0] != 5 || greeting[1] != 0) {
                            result = null;
                            break exchange;
                        }
                        byte[] hostBytes = host.getBytes(Charsets.US_ASCII);
                        ByteArrayOutputStream request = new ByteArrayOutputStream();
                        // Address type 3 means a domain name. Its length byte and ASCII bytes
                        // follow, then the port as two big-endian bytes, 0 and 80.
                        request.write(new byte[]{5, 1, 0, 3});
                        request.write(hostBytes.length);
                        request.write(hostBytes);
                        request.write(0);
                        request.write(80);
                        out.write(request.toByteArray());
                        out.flush();
                        byte[] reply = new byte[4];
                        // The reply's first four bytes are version, status, reserved and address
                        // type; status 0 means the CONNECT succeeded.
                        if (in.read(reply) != 4 || reply[0] != 5 || reply[1] != 0) {
                            result = null;
                            break exchange;
                        }
                        // The bound address length depends on its type: 4 bytes for type 1, 16 for
                        // type 4, and for type 3 a length byte read from the stream. Any other
                        // type aborts.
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
                        // Inside the tunnel the request line carries only the path, because the
                        // target is already connected.
                        byte[] requestBytes = ("GET " + path + " HTTP/1.1\r\nHost: " + host
                                + "\r\nConnection: close\r\n\r\n").getBytes(Charsets.ISO_8859_1);
                        out.write(requestBytes);
                    } else {
                        byte[] requestBytes = ("GET http://" + host + path + " HTTP/1.1\r\nHost: " + host
                                + "\r\nConnection: close\r\n\r\n").getBytes(Charsets.ISO_8859_1);
                        out.write(requestBytes);
                    }
                    out.flush();
                    // Connection: close lets the body be read until the server closes the stream.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    String statusLine = reader.readLine();
                    if (statusLine == null) {
                        result = null;
                        break exchange;
                    }
                    String header;
                    // Headers are skipped up to the blank line or the end of the stream; only the
                    // status line is kept.
                    do {
                        header = reader.readLine();
                    } while (header != null && header.length() != 0);
                    StringWriter body = new StringWriter();
                    char[] buffer = new char[8192];
                    for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                        body.write(buffer, 0, read);
                    }
                    result = onResponse.invoke(statusLine, body.toString());
                }
            } catch (Throwable error) {
                // Closes the socket with the original error attached before rethrowing, so the
                // outer catch turns it into a failure result.
                CloseableKt.closeFinally(socket, error);
                throw error;
            }
            CloseableKt.closeFinally(socket, null);
        } catch (Throwable error) {
            result = kotlin.ResultKt.createFailure(error);
        }
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) {
            Log.w("", "link probe: ".concat(failure.getClass().getSimpleName()));
        }
        return result instanceof Result.Failure ? null : result;
    }

    /**
     * The unchecked cast to T is erased at runtime, so any Throwable, checked or not, is thrown as
     * it is. The RuntimeException return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
