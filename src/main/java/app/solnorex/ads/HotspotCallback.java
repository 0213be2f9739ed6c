/*
 * Receives the local-only hotspot results for one start attempt of ProxyService. Each callback
 * checks its generation against proxy.sessionCounter, so results from an older session are
 * ignored. A reservation it no longer wants is closed. On start it records the reservation on both
 * itself and the service, and saves the network name and password through AppPrefs. It then hands
 * control back through retryHotspot. On stop it clears the service's reservation and schedules a
 * proxy check.
 */
package app.solnorex.ads;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import app.solnorex.ProxyService;

import android.util.Pair;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import kotlin.ResultKt;

public final class HotspotCallback extends android.net.wifi.WifiManager.LocalOnlyHotspotCallback {
    public final int generation;
    public final AppPrefs settings;
    public final ProxyStartTask retryHandler;
    public final ProxyService proxy;
    public WifiManager.LocalOnlyHotspotReservation reservation;
    public HotspotCallback(int gen, AppPrefs prefs, ProxyStartTask handler, ProxyService prox) {
        this.generation = gen;
        this.proxy = prox;
        this.settings = prefs;
        this.retryHandler = handler;
    }

    @Override
    public final void onFailed(int reason) {
        // Both guards drop late failures: one from an earlier session, and one arriving once the
        // service is no longer starting.
        if (generation != proxy.sessionCounter) return; if (!ProxyService.starting) return;
        Log.w("SolnoRex", "local-only hotspot failed: " + reason);
        proxy.retryHotspot(generation, 12, retryHandler);
    }

    @Override
    public final void onStarted(WifiManager.LocalOnlyHotspotReservation res) {
        Intrinsics.checkNotNullParameter(res, "reservation");
        // A hotspot that started for a stale or abandoned attempt is closed at once, so it is not
        // left running without an owner. A failure while closing is ignored.
        if (generation != proxy.sessionCounter) { try { res.close(); } catch (Throwable t) { ResultKt.createFailure(t); }; return; }
        if (!ProxyService.starting) { try { res.close(); } catch (Throwable t) { ResultKt.createFailure(t); }; return; }
        reservation = res; proxy.hotspotReservation = res;
        Pair cred;
        // From API 30 the credentials come from SoftApConfiguration. Older releases use
        // WifiConfiguration, which may be null, and then both values are null.
        if (Build.VERSION.SDK_INT >= 30) {
            android.net.wifi.SoftApConfiguration sap = res.getSoftApConfiguration();
            Intrinsics.checkNotNullExpressionValue(sap, "getSoftApConfiguration(...)");
            // removeSurrounding strips a quote only when one appears at both ends, so "\"Net\""
            // becomes Net while Net stays as it is.
            cred = new Pair<>(sap.getSsid() != null ? StringsKt.removeSurrounding(sap.getSsid(), "\"") : null, sap.getPassphrase());
        } else {
            WifiConfiguration cfg = res.getWifiConfiguration();
            cred = new Pair<>(cfg != null && cfg.SSID != null ? StringsKt.removeSurrounding(cfg.SSID, "\"") : null, cfg != null && cfg.preSharedKey != null ? StringsKt.removeSurrounding(cfg.preSharedKey, "\"") : null);
        }
        String ssid = (String) cred.first, pass = (String) cred.second;
        Log.d("SolnoRex", "local-only hotspot up: " + ssid);
        // Credentials are saved only when a network name exists. The password may still be null.
        if (ssid != null) settings.saveP2pCredentials(ssid, pass);
        proxy.retryHotspot(generation, 0, retryHandler);
    }

    @Override
    public final void onStopped() {
        WifiManager.LocalOnlyHotspotReservation r = reservation;
        // The service is cleared only if it still holds this callback's reservation. A stop from
        // an older reservation therefore never erases a newer one.
        if (r != null && proxy.hotspotReservation == r) {
            proxy.hotspotReservation = null;
            Log.d("SolnoRex", "local-only hotspot stopped");
            if (ProxyService.running || ProxyService.pending) {
                // The check is posted only while the proxy is running or pending. It waits 2500 ms
                // before it runs.
                proxy.handler.postDelayed(new ProxyCheckTask(proxy, 2), 2500L);
            }
        }
    }
}
