package app.solnorex.ads;

import app.solnorex.ProxyService;

import consent.ConsentFormResult;

import kotlin.Pair;

import functions.ValueSupplier;

import checks.Preconditions;

/** Builds a ProxyConfig snapshot from the saved settings and the hotspot credentials. */
public final class ProxyConfigProvider implements ValueSupplier {
    public final String tag;
    public final ProxyService proxy;
    public final AppPrefs settings;
    public final Pair hotspotCredentials;

    public ProxyConfigProvider(String configTag, ProxyService prox, AppPrefs prefs, Pair creds) {
        this.tag = configTag;
        this.proxy = prox;
        this.settings = prefs;
        this.hotspotCredentials = creds;
    }

    @Override
    public final Object get() {
        // Reads prefs and static service state on every call, so each call yields a fresh
        // snapshot.
        ProxyService svc = proxy;
        AppPrefs prefs = settings;
        Pair creds = hotspotCredentials;
        ConsentFormResult err = ProxyService.errorMessage;
        // Falls back to port 8181 when none is saved.
        int port = prefs.prefs.getInt("port", 8181);
        String p2pSsid = prefs.prefs.getString("p2p_ssid", null);
        String p2pPass = prefs.getP2pPass();
        // Without hotspot credentials, both hotspot fields are null.
        String hotspotSsid = creds != null ? (String) creds.getFirst() : null;
        String hotspotPass = creds != null ? (String) creds.getSecond() : null;
        // Only the first locale of the service's current configuration counts. isLan is true only
        // when its language code is "fa".
        String locale = svc.getResources().getConfiguration().getLocales().get(0).getLanguage();
        boolean isLan = Preconditions.areEqual(locale, "fa");
        String upstreamName = ProxyService.networkName;
        return new ProxyConfig(tag, port, p2pSsid, p2pPass, hotspotSsid, hotspotPass, isLan, upstreamName);
    }
}
