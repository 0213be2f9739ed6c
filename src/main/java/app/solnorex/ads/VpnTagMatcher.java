/*
 * Ranks a (name, label) pair. The rank is 0 when its first value equals the preferred name, 1 when
 * the lower-cased name and label contain a VPN or proxy term, and 2 otherwise. In an ascending
 * sort the preferred entry comes first, then VPN-like entries, then the rest.
 */
package app.solnorex.ads;

import app.solnorex.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function1;

import android.util.Pair;

import java.util.Locale;
import java.util.regex.Pattern;

public final class VpnTagMatcher implements Function1 {
    public final String preferred;
    public final MainActivity activity;

    public VpnTagMatcher(String preferred, MainActivity activity) {
        this.preferred = preferred;
        this.activity = activity;
    }

    // 0 for the preferred entry, 1 for entries that look like VPN/proxy apps, 2 for the rest
    @Override
    public final Object invoke(Object obj) {
        Pair it = (Pair) obj;
        Intrinsics.checkNotNullParameter(it, "it");
        // areEqual accepts null, so a null preferred value only matches a null first value.
        boolean same = Intrinsics.areEqual(it.first, this.preferred);
        int rank = 0;
        if (!same) {
            Object firstValue = it.first;
            Intrinsics.checkNotNullExpressionValue(firstValue, "<get-first>(...)");
            String name = (String) firstValue;
            Object secondValue = it.second;
            Intrinsics.checkNotNullExpressionValue(secondValue, "<get-second>(...)");
            String label = (String) secondValue;
            // Joining name and label with a space lets a term match in either part. Locale.ROOT
            // keeps the lower-casing independent of the device language.
            String lowerCase = (name + " " + label).toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            Pattern compile = Pattern.compile("vpn|proxy|tunnel|v2ray|xray|sing-?box|hiddify|neko|clash|wireguard|openvpn|outline|psiphon|orbot|warp|shadowsocks|trojan|begzar|\u0628\u06af\u0630\u0631|netmod|http custom|npv|slipnet|rostam|mahsa|biubiu|1\\.1\\.1\\.1");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            if (compile.matcher(lowerCase).find()) {
                rank = 1;
            } else {
                rank = 2;
            }
        }
        return Integer.valueOf(rank);
    }
}
