package app.solnorex.ads

/**
 * What joining another phone's proxy needs: its address and the optional proxy credentials.
 */
data class ConnectParams(val host: String, val port: Int, val user: String?, val pass: String?)
