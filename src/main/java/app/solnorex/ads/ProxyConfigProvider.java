package app.solnorex.ads;

import app.solnorex.ProxyService;

import android.util.Pair;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

/** Builds a ProxyConfig snapshot from the saved settings and the proxy credentials. */
public final class ProxyConfigProvider implements Function0 {
    public final String tag;
    public final ProxyService proxy;
    public final AppPrefs settings;
    public final Pair proxyCredentials;

    public ProxyConfigProvider(String configTag, ProxyService prox, AppPrefs prefs, Pair creds) {
        this.tag = configTag;
        this.proxy = prox;
        this.settings = prefs;
        this.proxyCredentials = creds;
    }

    @Override
    public final Object invoke() {
        // Reads prefs and static service state on every call, so each call yields a fresh
        // snapshot.
        ProxyService svc = proxy;
        AppPrefs prefs = settings;
        Pair creds = proxyCredentials;
        // Falls back to port 8181 when none is saved.
        int port = prefs.prefs.getInt("port", 8181);
        String p2pSsid = prefs.prefs.getString("p2p_ssid", null);
        String p2pPass = prefs.getP2pPass();
        // Without proxy credentials, both proxy fields are null.
        String proxyUser = creds != null ? (String) creds.first : null;
        String proxyPass = creds != null ? (String) creds.second : null;
        // Only the first locale of the service's current configuration counts. rightToLeft is true only
        // when its language code is "fa".
        String locale = svc.getResources().getConfiguration().getLocales().get(0).getLanguage();
        boolean rightToLeft = Intrinsics.areEqual(locale, "fa");
        String pageToken = ProxyService.pageToken;
        return new ProxyConfig(tag, port, p2pSsid, p2pPass, proxyUser, proxyPass, rightToLeft, pageToken);
    }
}
