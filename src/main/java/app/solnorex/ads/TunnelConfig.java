package app.solnorex.ads;

import kotlin.text.CharsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;

public abstract class TunnelConfig {

    public static final List bypassList = CollectionsKt.listOf(
            new String[]{"", "", "", "",
                    "", "", "", "::1/128"});

    /**
     * Returns null for empty text or text with no colon. Otherwise it cuts at the last colon and
     * strips the brackets, so "[fe80::1]:8080" gives "fe80::1". The last colon is always taken as
     * the port separator, so the input is expected to end in :port.
     */
    public static String parseIpv6Host(String address) {
        if (address.length() == 0 || !StringsKt.contains(address, ':', false)) {
            return null;
        }
        return StringsKt.removeSuffix(StringsKt.removePrefix(StringsKt.substringBeforeLast(address, ':', address), "["), "]");
    }

    public static String buildConfig(int port) {
        StringBuilder sb = new StringBuilder("\ntunnel:\n  mtu: 1500\n  ipv4: 10.10.14.1\n  ipv6: '");
        sb.append("fc00::10:10:14:1");
        sb.append("'\nsocks5:\n  port: ");
        sb.append(port);
        sb.append("\n  address: ");
        sb.append("127.0.0.1");
        sb.append("\n  udp: 'udp'\nmisc:\n  task-stack-size: 20480\n  log-level: warn\n");
        String config = sb.toString();
        Intrinsics.checkNotNullParameter(config, "<this>");
        // drop leading whitespace
        int length = config.length();
        int index = 0;
        CharSequence subSequence;
        // Only leading whitespace is removed and the trailing newline stays. The text begins
        // "\ntunnel:", so index stops at 1 and the result starts with "tunnel:".
        while (true) {
            if (index < length) {
                if (!CharsKt.isWhitespace(config.charAt(index))) {
                    subSequence = config.subSequence(index, config.length());
                    break;
                }
                index++;
            } else {
                subSequence = "";
                break;
            }
        }
        return subSequence.toString();
    }
}
