package app.solnorex.ads

/**
 * What ProxyServer's web page shows, as built by ProxyConfigProvider. [proxyAddress] is the proxy address,
 * [p2pSsid]/[p2pPass] the Wi-Fi name and password, [proxyUser]/[proxyPass] the proxy user and
 * password, [rightToLeft] true when the UI language is Persian, [pageToken] the page's access token.
 */
data class ProxyConfig(
    val proxyAddress: String?,
    val port: Int,
    val p2pSsid: String?,
    val p2pPass: String?,
    val proxyUser: String?,
    val proxyPass: String?,
    val rightToLeft: Boolean,
    val pageToken: String?
)
