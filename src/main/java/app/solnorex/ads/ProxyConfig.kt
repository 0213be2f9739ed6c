package app.solnorex.ads

/**
 * What ProxyServer's web page shows, as built by ProxyConfigProvider. [tag] is the proxy address,
 * [p2pSsid]/[p2pPass] the Wi-Fi name and password, [hotspotSsid]/[hotspotPass] the proxy user and
 * password, [isLan] true when the UI language is Persian, [upstreamName] the page's access token.
 */
data class ProxyConfig(
    val tag: String?,
    val port: Int,
    val p2pSsid: String?,
    val p2pPass: String?,
    val hotspotSsid: String?,
    val hotspotPass: String?,
    val isLan: Boolean,
    val upstreamName: String?
)
