/*
 * Sorts IP addresses into AddressScope categories, so a caller can tell public destinations from
 * loopback, private, link-local, multicast, unspecified, reserved and this device's own addresses.
 * classifyAddress first unwraps IPv4-mapped and IPv4-compatible IPv6 addresses and passes IPv4
 * bytes to classifyIpv4. It applies the IPv6 prefix rules itself. Only for an address it has
 * itself judged ALLOWED does it compare the text form against the addresses of the device's up
 * interfaces. That interface set is held in two static volatile fields shared by every caller and
 * is rebuilt at most every 10 seconds. parseHostAddress turns an IP literal string into an
 * InetAddress without any name lookup and returns null when parsing fails.
 */
package app.solnorex.ads;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.ResultKt;
import kotlin.Result.Failure;
import kotlin.text.StringsKt;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class AddressClassifier {
    /**
     * Time in milliseconds of the last interface scan. It starts at 0, so the first call that
     * reaches the own-address check always scans.
     */
    public static volatile long lastInterfaceScan;
    /**
     * Set of host strings, with any zone id stripped, taken from the device's up interfaces. Each
     * rescan replaces the whole set rather than editing it in place.
     */
    public static volatile Object ownAddressCache = Collections.EMPTY_SET;

    public static final AddressScope classifyAddress(InetAddress inetAddress) {
        Intrinsics.checkNotNullParameter(inetAddress, "address");
        byte[] address = inetAddress.getAddress();
        // RESERVED is the default result: it is returned when getAddress gives null and when the
        // array is neither 4 nor 16 bytes long.
        AddressScope addressScope = AddressScope.RESERVED;
        if (address == null) {
            return addressScope;
        }
        // IPv4-mapped (::ffff:a.b.c.d) and IPv4-compatible (::a.b.c.d) addresses are judged as IPv4
        if (inetAddress instanceof Inet6Address && address.length == 16) {
            byte[] embeddedIpv4 = null;
            // Counts leading zero bytes; bytes 12–15 can be an embedded IPv4 address only when all
            // of the first ten are zero.
            int i = 0;
            while (i < 10 && address[i] == 0) {
                i++;
            }
            if (i == 10) {
                byte b10 = address[10];
                boolean mapped = (b10 & 255) == 255 && (address[11] & 255) == 255;
                boolean compatible = b10 == 0 && address[11] == 0 && address[12] != 0;
                if (mapped || compatible) {
                    embeddedIpv4 = new byte[]{address[12], address[13], address[14], address[15]};
                }
            }
            if (embeddedIpv4 != null) {
                return AddressClassifier.classifyIpv4(embeddedIpv4);
            }
        }
        // An Inet4Address, or any 4-byte array, is classified by classifyIpv4.
        if ((inetAddress instanceof Inet4Address) || address.length == 4) {
            addressScope = AddressClassifier.classifyIpv4(address);
        } else if (address.length == 16) {
            int first = address[0] & 255;
            int second = address[1] & 255;
            boolean allZero = true;
            for (byte b : address) {
                if (b != 0) {
                    allZero = false;
                    break;
                }
            }
            if (allZero) {
                addressScope = AddressScope.UNSPECIFIED;
            } else {
                List list;
                // With a 16-byte address this branch always runs and collects bytes 0–14. All of
                // them zero plus address[15] == 1 matches exactly ::1.
                if (15 < address.length) {
                    list = new ArrayList(15);
                    int count = 0;
                    for (byte b : address) {
                        list.add(Byte.valueOf(b));
                        count++;
                        if (count == 15) {
                            break;
                        }
                    }
                } else {
                    list = ArraysKt.toList(address);
                }
                boolean leadingZero = true;
                for (Object item : list) {
                    if (((Number) item).byteValue() != 0) {
                        leadingZero = false;
                        break;
                    }
                }
                // Checks run in order and the first match wins: ::1 is loopback, ff00::/8
                // multicast, fe80::/10 link-local, and fec0::/10 and fc00::/7 private. 0100::/16,
                // 2001:db8::/32 and 64:ff9b::/32 are reserved. Anything else is ALLOWED.
                if (leadingZero && address[15] == 1) {
                    addressScope = AddressScope.LOOPBACK;
                } else if (first == 255) {
                    addressScope = AddressScope.MULTICAST;
                } else if (first == 254 && (address[1] & 192) == 128) {
                    addressScope = AddressScope.LINK_LOCAL;
                } else if ((first == 254 && (address[1] & 192) == 192) || (address[0] & 254) == 252) {
                    addressScope = AddressScope.PRIVATE;
                } else if ((first == 1 && second == 0)
                        || (first == 32 && second == 1 && (address[2] & 255) == 13 && (address[3] & 255) == 184)
                        || (first == 0 && second == 100 && (address[2] & 255) == 255 && (address[3] & 255) == 155)) {
                    addressScope = AddressScope.RESERVED;
                } else {
                    addressScope = AddressScope.ALLOWED;
                }
            }
        }
        // Every scope other than ALLOWED is final; only ALLOWED goes on to the interface lookup.
        if (addressScope != AddressScope.ALLOWED) {
            return addressScope;
        }
        String stripped;
        String hostAddress = inetAddress.getHostAddress();
        if (hostAddress != null) {
            // Drops a zone suffix such as %wlan0, so the text compares equal to cache entries,
            // which are stripped the same way.
            stripped = StringsKt.substringBefore(hostAddress, '%', hostAddress);
        } else {
            stripped = null;
        }
        if (stripped == null) {
            return AddressScope.ALLOWED;
        }
        // the set of this device's own addresses is refreshed at most every 10 seconds
        long currentTimeMillis = System.currentTimeMillis();
        Object cache;
        // Within 10 000 ms of the last scan the cached set is reused. The check is not
        // synchronized, so concurrent callers past the window may each rescan, and the last
        // assignment stays.
        if (currentTimeMillis - lastInterfaceScan < 10000) {
            cache = ownAddressCache;
        } else {
            HashSet hashSet = new HashSet();
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (networkInterfaces != null) {
                    Iterable<NetworkInterface> interfaceList = Collections.list(networkInterfaces);
                    Intrinsics.checkNotNullExpressionValue(interfaceList, "list(...)");
                    for (NetworkInterface networkInterface : interfaceList) {
                        try {
                            // Interfaces reported down are skipped. If isUp itself throws, the
                            // error is swallowed and that interface's addresses are still
                            // collected.
                            if (!networkInterface.isUp()) {
                                continue;
                            }
                        } catch (Throwable t) {
                            ResultKt.createFailure(t);
                        }
                        Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                        if (inetAddresses != null) {
                            Iterable<InetAddress> addressList = Collections.list(inetAddresses);
                            Intrinsics.checkNotNullExpressionValue(addressList, "list(...)");
                            for (InetAddress interfaceAddress : addressList) {
                                String interfaceHost = interfaceAddress.getHostAddress();
                                if (interfaceHost != null) {
                                    hashSet.add(StringsKt.substringBefore(interfaceHost, '%', interfaceHost));
                                }
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // A failure during enumeration ends the scan early. The addresses gathered so far
                // are still stored as the new set for the next 10 seconds.
                ResultKt.createFailure(t);
            }
            ownAddressCache = hashSet;
            lastInterfaceScan = currentTimeMillis;
            cache = hashSet;
        }
        // Exact string comparison: an address is OWN_ADDRESS only when its stripped text equals an
        // interface address's stripped text.
        return ((Set) cache).contains(stripped) ? AddressScope.OWN_ADDRESS : AddressScope.ALLOWED;
    }

    // Parses an IP literal (optionally bracketed, zone id dropped); host names are not looked up.
    public static final InetAddress parseHostAddress(String value) {
        // removePrefix and removeSuffix work independently, so both "[::1]" and "[::1" become
        // "::1"; any %zone is dropped next.
        String host = StringsKt.removeSuffix(StringsKt.removePrefix(value, "["), "]");
        host = StringsKt.substringBefore(host, '%', host);
        if (host.length() == 0) {
            return null;
        }
        // Text without a colon must be only digits and dots, so a host name never reaches
        // getByName and is never resolved.
        if (StringsKt.indexOf(host, ':', 0, false) < 0) {
            Pattern compile = Pattern.compile("[0-9.]+");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            if (!compile.matcher(host).matches()) {
                return null;
            }
        }
        Object result;
        try {
            result = InetAddress.getByName(host);
        } catch (Throwable t) {
            result = ResultKt.createFailure(t);
        }
        // A failure from getByName is captured as a Result failure and mapped to null instead of
        // propagating.
        return (InetAddress) (!(result instanceof Failure) ? result : null);
    }

    public static AddressScope classifyIpv4(byte[] bytes) {
        int first = bytes[0] & 255;
        int second = bytes[1] & 255;
        if (first == 0) {
            return AddressScope.UNSPECIFIED;
        }
        if (first == 127) {
            return AddressScope.LOOPBACK;
        }
        if (first == 10 || ((first == 172 && 16 <= second && second < 32) || (first == 192 && second == 168))) {
            return AddressScope.PRIVATE;
        }
        if (first == 169 && second == 254) {
            return AddressScope.LINK_LOCAL;
        }
        if (first == 100 && 64 <= second && second < 128) {
            return AddressScope.PRIVATE;
        }
        if ((first == 192 && second == 0 && (bytes[2] & 255) == 0) || ((first == 192 && second == 0 && (bytes[2] & 255) == 2) || ((first == 198 && 18 <= second && second < 20) || ((first == 198 && second == 51 && (bytes[2] & 255) == 100) || (first == 203 && second == 0 && (bytes[2] & 255) == 113))))) {
            return AddressScope.RESERVED;
        }
        if (224 <= first && first < 240) {
            return AddressScope.MULTICAST;
        }
        if (first >= 240) {
            return AddressScope.RESERVED;
        }
        return AddressScope.ALLOWED;
    }
}
