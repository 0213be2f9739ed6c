package app.solnorex.ads;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/**
 * The steps LinkCodec.parseSubscription runs each line through. Kind 0 trims the line, 1 keeps
 * non-empty lines, 2 parses a link by its scheme (null when it fails or the scheme is unknown), and
 * any other kind tells whether the value is null.
 */
public final class SequenceStep implements Function1<Object, Object> {
    public final int kind;

    public SequenceStep(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        switch (kind) {
            case 0:
                return ((String) value).trim();
            case 1:
                return ((String) value).length() > 0;
            case 2: {
                String link = (String) value;
                int end = link.indexOf("://");
                String scheme = end < 0 ? "" : link.substring(0, end).toLowerCase(Locale.ROOT);
                try {
                    switch (scheme) {
                        case "vmess": return LinkCodec.parseVmessLink(link);
                        case "vless": return LinkCodec.parseVlessLink(link);
                        case "trojan": return LinkCodec.parseTrojanLink(link);
                        case "ss": return LinkCodec.parseShadowsocksLink(link);
                        case "tuic": return LinkCodec.parseTuicLink(link);
                        case "hysteria2":
                        case "hy2": return LinkCodec.parseHysteria2Link(link);
                        case "wireguard": return LinkCodec.parseWireGuardUri(link);
                        default: return null;
                    }
                } catch (Exception e) {
                    return null;
                }
            }
            default:
                return value == null;
        }
    }
}
