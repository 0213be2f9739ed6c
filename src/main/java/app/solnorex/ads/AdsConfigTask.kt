/*
 * Runnable chosen by kind: kind 0 downloads a JSON config of at most 4096 bytes over HTTPS from
 * one allowed host, parses it with LinkCodec, caches it and posts the parsed config to
 * AdManager.mainHandler; any other kind starts the Mobile Ads SDK. Kind 0 ends in one of three
 * ways (accepted, rejected payload, rejected URL), and each reports an AdEvent and posts one
 * runnable, DeferredAction with the config or the ActionRunnable(0) fallback.
 */
package app.solnorex.ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.MobileAds
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Kind 0 fetches the remote ads config, caches it and applies it on the main
 * thread; any other kind initializes the Mobile Ads SDK.
 */
class AdsConfigTask(val context: Context, val kind: Int) : Runnable {
    override fun run() {
        // Any failure from initialize is swallowed by runCatching.
        if (kind != 0) {
            runCatching { MobileAds.initialize(context, AdInitListener()) }
            return
        }
        val url = "https://config.example/ads-config.json"
        val handler = AdManager.mainHandler
        if (url.startsWith("https://")) {
            // The host is the text between the scheme and the first '/' or ':', lowercased, so a
            // port or path does not affect the allow check.
            val host = url.substringAfter("https://").substringBefore('/').substringBefore(':').lowercase()
            if (host == "config.example" || host == "www.config.example") {
                val outcome = runCatching {
                    val conn = URL(url).openConnection() as HttpsURLConnection
                    conn.connectTimeout = 8000; conn.readTimeout = 8000
                    conn.requestMethod = "GET"; conn.setRequestProperty("Accept", "application/json")
                    try {
                        // A non-200 status gives a null payload, which counts as FETCH_FAILED
                        // below rather than as an exception.
                        if (conn.responseCode != 200) return@runCatching null as String?
                        val buf = ByteArray(4097); var n = 0
                        while (n < buf.size) { val r = conn.inputStream.read(buf, n, buf.size - n); if (r < 0) break; n += r }
                        if (n > 4096) null else String(buf, 0, n, Charsets.UTF_8)
                    } finally { (conn.disconnect()) }
                }
                val failure = outcome.exceptionOrNull()
                // Connection and read exceptions are logged by class name only, and the payload is
                // then null.
                if (failure != null) Log.w("SolnoRex", "ads config: ${failure.javaClass.simpleName}")
                val json = outcome.getOrNull()
                // A null or unparsable payload returns without caching, and falls back.
                val config = LinkCodec.parseAdConfig(json)
                if (config == null) {
                    // Null json covers an exception, a non-200 status or an oversized body; a
                    // non-null json that fails to parse is MALFORMED.
                    AdManager.adEvents.report(AdEvent.CONFIG_REJECTED, if (json == null) "FETCH_FAILED" else "MALFORMED")
                    handler.post(ActionRunnable(0))
                    return
                }
                // Cache the raw payload together with its fetch time.
                AppPrefs.cache.instance(context).prefs.edit()
                    .putString("ad_config", json).putLong("ad_config_at", System.currentTimeMillis()).apply()
                AdManager.adEvents.report(AdEvent.CONFIG_ACCEPTED, "NETWORK")
                handler.post(DeferredAction(config))
                return
            }
        }
        // Reached when the URL is not HTTPS or its host is not allowed.
        AdManager.adEvents.report(AdEvent.CONFIG_REJECTED, "BAD_URL")
        handler.post(ActionRunnable(0))
    }
}
