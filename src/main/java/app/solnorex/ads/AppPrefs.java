/*
 * Wraps the private "solnorex" preferences file, and its secret entries are stored through
 * LinkCodec encryption. The constructor runs three one-time migrations in a fixed order. First it
 * drops "chain", then it encrypts plaintext secrets, and last it clears short stable Wi-Fi Direct
 * passwords, so the last step reads values that are already encrypted. Each migration is guarded
 * by a boolean flag or by the "v1:" prefix, so running it again does nothing. The static helpers
 * choose a sharing transport and generate random codes.
 */
package app.solnorex.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the "solnorex" preferences, and the constructor runs one-time migrations.
 */
public final class AppPrefs {

    /**
     * Keys whose values are kept encrypted, and the constructor treats any value here without the
     * "v1:" prefix as plaintext.
     */
    public static final List secretKeys = CollectionsKt.listOf(new String[]{"tunnel_link", "pass", "join_pass", "p2p_pass", "p2p_stable_pass"});

    public final SharedPreferences prefs;

    public AppPrefs(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("solnorex", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
        // Runs once: the flag is written together with the removal, so later constructions skip
        // it.
        if (!sharedPreferences.getBoolean("chain_v18", false)) {
            sharedPreferences.edit().remove("chain").putBoolean("chain_v18", true).apply();
        }
        // Secrets stored before encryption lack the "v1:" prefix and are re-encrypted here
        List migrated = new ArrayList();
        // Keys are collected first and then written in one editor; commit writes synchronously
        // before the next migration reads the same values.
        List names = secretKeys;
        for (Object nameObj : names) {
            String key = (String) nameObj;
            String value = sharedPreferences.getString(key, null);
            // Null and empty values are left alone, so missing secrets never produce an encrypted
            // empty entry.
            if (value != null && value.length() != 0 && !StringsKt.startsWith(value, "v1:", false)) {
                migrated.add(nameObj);
            }
        }
        if (!migrated.isEmpty()) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            for (Object nameObj : migrated) {
                String key = (String) nameObj;
                String plain = sharedPreferences.getString(key, null);
                if (plain != null) {
                    edit.putString(key, LinkCodec.encrypt(plain));
                }
            }
            edit.commit();
        }
        // Decrypts the stable password and clears all Wi-Fi Direct credentials when it is shorter
        // than 26 characters. The flag is set either way, and when decryption yields null nothing
        // is cleared.
        if (!sharedPreferences.getBoolean("p2p_v26", false)) {
            String current = sharedPreferences.getString("p2p_stable_pass", null);
            String decrypted = current != null ? LinkCodec.decrypt(current) : null;
            if (decrypted != null && decrypted.length() < 26) {
                clearP2pCredentials();
            }
            sharedPreferences.edit().putBoolean("p2p_v26", true).apply();
        }
    }

    /**
     * Checks in a fixed order: a USB interface gives "usb", a hotspot address gives "hotspot",
     * then enabled Wi-Fi gives "p2p". A missing or disabled Wi-Fi manager also falls back to
     * "hotspot".
     */
    public static final String detectTransport(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!NetworkUtils.getInterfacesForMode(context, "usb").isEmpty()) {
            return "usb";
        }
        if (NetworkUtils.findHotspotAddress(context) != null) {
            return "hotspot";
        }
        Object manager = context.getApplicationContext().getSystemService("wifi");
        WifiManager wifiManager = manager instanceof WifiManager ? (WifiManager) manager : null;
        return (wifiManager == null || !wifiManager.isWifiEnabled()) ? "hotspot" : "p2p";
    }

    /**
     * Builds n characters drawn with SecureRandom from a 31-symbol alphabet that leaves out i, l,
     * o, 0 and 1. When n is 0 or less the range is empty and the result is "".
     */
    public static final String randomCode(int n) {
        SecureRandom random = new SecureRandom();
        IntProgression range = new IntRange(1, n);
        ArrayList codePoints = new ArrayList(CollectionsKt.collectionSizeOrDefault(range, 10));
        IntIterator it = (IntIterator) range.iterator();
        while (it.hasNext()) {
            it.nextInt();
            String alphabet = "abcdefghjkmnpqrstuvwxyz23456789";
            codePoints.add(Character.valueOf(alphabet.charAt(random.nextInt(alphabet.length()))));
        }
        // A limit of -1 means the join is never truncated.
        return CollectionsKt.joinToString(codePoints, "", "", "", -1, "...", null);
    }

    /**
     * A missing key or a stored null both read as "".
     */
    public final String getJoinHost() {
        String host = this.prefs.getString("join_host", "");
        return host != null ? host : "";
    }

    /**
     * Returns null when the key is missing, when decryption gives null, or when the result is
     * empty.
     */
    public final String getP2pPass() {
        String stored = this.prefs.getString("p2p_pass", null);
        String decrypted = stored != null ? LinkCodec.decrypt(stored) : null;
        if (decrypted == null || decrypted.length() <= 0) {
            return null;
        }
        return decrypted;
    }

    public final void clearP2pCredentials() {
        this.prefs.edit().remove("p2p_stable_pass").remove("p2p_suffix").remove("p2p_ssid").remove("p2p_pass").apply();
    }

    public final void saveP2pCredentials(String ssid, String password) {
        // The SSID is stored as plain text and only the password is encrypted; a null password
        // stores null, which removes the key.
        this.prefs.edit().putString("p2p_ssid", ssid).putString("p2p_pass", password != null ? LinkCodec.encrypt(password) : null).apply();
    }

    public final String readSecret(String key) {
        // A missing key is passed to decrypt as an empty string.
        String value = this.prefs.getString(key, "");
        if (value == null) {
            value = "";
        }
        return LinkCodec.decrypt(value);
    }

    public static final PrefsProvider cache = new PrefsProvider(12);

    /**
     * Volatile so that an assignment made on one thread is visible to readers on other threads.
     */
    public static volatile AppPrefs instance;
}
