/*
 * One listener class handles clicks for MainActivity, with the branch fixed by the integer index
 * given at construction. Each branch reads or changes the host's fields, preferences and services,
 * and most then call host.updateUi to redraw. The tunnel and proxy branches read static flags on
 * TunnelService and ProxyService to choose between starting and stopping. Start flows first ask
 * for VPN consent through VpnService.prepare, so the host must handle request codes 2, 3 and 4 in
 * its activity result. Secrets are passed through LinkCodec.encrypt before they are stored.
 */
package app.solnorex.ads

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.provider.Settings
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ScrollView
import android.widget.Toast
import app.solnorex.GuideActivity
import app.solnorex.MainActivity
import app.solnorex.ProxyService
import app.solnorex.QrActivity
import app.solnorex.R
import app.solnorex.TunnelService

/**
 * Click handlers of [MainActivity].
 * `action` is the handler index; the body runs against the host activity's state.
 */
class MainClickListener(
    val host: MainActivity,
    val action: Int
) : View.OnClickListener {

    /**
     * Any index not matched by 0 to 22 falls to the last branch, which opens the document picker.
     */
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                val values = listOf("system", "light", "dark")
                val labels = arrayOf(
                    host.getString(R.string.theme_system),
                    host.getString(R.string.theme_light),
                    host.getString(R.string.theme_dark)
                )
                // The preselected item is the saved theme's position in values; an unknown stored
                // value gives -1, so no item is checked. Picking an item applies the matching
                // value and closes the dialog.
                AlertDialog.Builder(host).setTitle(R.string.pick_theme)
                    .setSingleChoiceItems(labels, values.indexOf(host.prefs.prefs.getString("theme", "system") ?: "system")) { d, which -> host.applyTheme(values[which]); d.dismiss() }
                    .show()
            }
            1 -> {
                // Only a stored "fa" switches to "en"; any other value, including the default
                // "system", becomes "fa". recreate then restarts the activity so its views are
                // rebuilt.
                host.prefs.prefs.edit().putString("lang", if ((host.prefs.prefs.getString("lang", "system") ?: "system") == "fa") "en" else "fa").apply()
                host.recreate()
            }
            2 -> host.swShare.toggle()
            // An INVISIBLE view counts as not visible here, so it becomes VISIBLE.
            3 -> host.findViewById<View>(R.id.share_br).visibility =
                if (host.findViewById<View>(R.id.share_br).visibility == View.VISIBLE) View.GONE else View.VISIBLE
            4 -> { host.startActivity(Intent(host, GuideActivity::class.java)) }
            5 -> host.startActivity(Intent(host, QrActivity::class.java))
            6 -> {
                val t = host.tvProxyAddr.text.toString()
                // Copies only text in host:port form; without a ':' the click does nothing and
                // shows no toast.
                if (t.contains(":")) {
                    (host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("SolnoRex", t))
                    Toast.makeText(host, R.string.copied, Toast.LENGTH_SHORT).show()
                }
            }
            7 -> {
                val cm = host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // A missing clip or blank text ends as an empty string, which shows the
                // invalid-link toast and leaves the box unchanged.
                val text = cm.primaryClip?.getItemAt(0)?.coerceToText(host)?.toString()?.trim().orEmpty()
                if (text.isEmpty()) Toast.makeText(host, R.string.tun_invalid_link, Toast.LENGTH_LONG).show()
                else host.etLink.setText(text)
            }
            8 -> {
                // The same button starts or stops: it starts only when no tunnel is active or
                // pending, and otherwise sends TUNNEL_STOP.
                if (!TunnelService.tunnelActive && !TunnelService.startPending) {
                    val link = host.etLink.text.toString().trim()
                    // A link that cannot be converted to an outbound is rejected before anything
                    // is saved.
                    if (LinkCodec.convertToOutbound(link) == null) {
                        Toast.makeText(host, R.string.tun_invalid_link, Toast.LENGTH_LONG).show()
                    } else {
                        host.prefs.prefs.edit().putString("tunnel_link", LinkCodec.encrypt(link)).apply()
                        // leave the connected view and let the link box show again
                        host.linkDismissed = false
                        host.linkBoxOverride = null
                        // prepare returns an intent only while VPN consent is missing; the result
                        // comes back under request code 2, and otherwise the tunnel starts at
                        // once.
                        val vpnIntent = VpnService.prepare(host)
                        if (vpnIntent != null) host.startActivityForResult(vpnIntent, 2) else host.startTunnel()
                    }
                } else {
                    host.startService(Intent(host, TunnelService::class.java).setAction("app.solnorex.TUNNEL_STOP"))
                    host.updateUi(); AdManager.adState.actionCount++
                }
            }
            9 -> { host.manualJoin = !host.manualJoin; host.updateUi() }
            10 -> { host.manualJoin = true; host.updateUi() }
            11 -> {
                // join a P2P proxy, or stop the running tunnel
                if (TunnelService.xrayConfig == null && (!TunnelService.startPending || !host.linkDismissed)) {
                    // In manual mode the scanned pendingJoin is ignored and the typed host field
                    // is used.
                    val scanned = if (!host.manualJoin) host.pendingJoin else null
                    val rawHost = if (scanned != null) "${scanned.host}:${scanned.port}" else host.etJoinHost.text.toString().trim()
                    // bracketed IPv6: split at the last ':'
                    val joinHost = rawHost.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
                    val joinPort = rawHost.substringAfterLast(':').toIntOrNull()
                    // Without a ':' both substrings return the whole text, so "8080" would parse
                    // as port 8080 with host "8080"; the contains check rejects that case.
                    if (joinHost.isEmpty() || !rawHost.contains(":") || joinPort == null || joinPort !in 1..65535) {
                        Toast.makeText(host, R.string.p2p_invalid, Toast.LENGTH_LONG).show()
                    } else {
                        // The user name is stored as plain text, but the password is encrypted
                        // first.
                        host.prefs.prefs.edit().putString("join_host", joinHost).putInt("join_port", joinPort)
                            .putString("join_user", host.etJoinUser.text.toString().trim())
                            .putString("join_pass", LinkCodec.encrypt(host.etJoinPass.text.toString())).apply()
                        host.linkDismissed = true
                        val join = VpnService.prepare(host)
                        // Consent, if needed, returns under request code 3; otherwise joinTunnel
                        // runs directly.
                        if (join != null) host.startActivityForResult(join, 3) else host.joinTunnel()
                    }
                } else {
                    host.startService(Intent(host, TunnelService::class.java).setAction("app.solnorex.TUNNEL_STOP"))
                    host.updateUi()
                }
            }
            12 -> {
                // A local copy lets the null check smart-cast, which a mutable host property would
                // not allow.
                val p2pPass = host.p2pPass
                if (p2pPass != null) {
                    (host.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("SolnoRex", p2pPass))
                    Toast.makeText(host, R.string.copied, Toast.LENGTH_SHORT).show()
                }
            }
            13 -> host.setMode("app")
            14 -> host.setMode("link")
            15 -> {
                // user messaging platform: show the privacy options form
                com.google.android.ump.UserMessagingPlatform.showPrivacyOptionsForm(host, PrivacyOptionsListener())
            }
            16 -> {
                // validate everything before preferences change or the service is touched
                val port = host.etPort.text.toString().toIntOrNull()
                // Checking the range here means the later coerceIn never changes the value it
                // stores.
                if (port == null || port !in 1..65535) {
                    Toast.makeText(host, R.string.port_invalid, Toast.LENGTH_SHORT).show(); return
                }
                if (host.cbAuth.isChecked) {
                    val user = host.etUser.text.toString().trim()
                    val pass = host.etPass.text.toString()
                    // Credentials are checked only when auth is enabled; an empty user or
                    // password, or a user containing ':', is rejected.
                    if (user.isEmpty() || user.contains(":") || pass.isEmpty()) {
                        Toast.makeText(host, R.string.auth_invalid, Toast.LENGTH_LONG).show(); return
                    }
                }
                val chainText = host.etChain.text.toString().trim()
                // An empty chain is accepted and stored as empty; non-empty text must parse as a
                // proxy URL.
                if (chainText.isNotEmpty() && LinkCodec.parseProxyUrl(chainText) == null) {
                    Toast.makeText(host, R.string.chain_invalid, Toast.LENGTH_LONG).show(); return
                }
                // The running state is read before any write, so RESTART goes only to a proxy that
                // was already running and never starts a stopped one.
                val wasRunning = ProxyService.running
                host.prefs.prefs.edit().putInt("port", port.coerceIn(1, 65535)).apply()
                host.prefs.prefs.edit().putBoolean("auth", host.cbAuth.isChecked)
                    .putString("user", host.etUser.text.toString().trim())
                    .putString("pass", LinkCodec.encrypt(host.etPass.text.toString())).apply()
                host.prefs.prefs.edit().putString("chain", chainText).apply()
                Toast.makeText(host, R.string.saved, Toast.LENGTH_SHORT).show()
                // apply the new settings to a running proxy
                if (wasRunning) {
                    host.startService(Intent(host, ProxyService::class.java).setAction("app.solnorex.RESTART"))
                }
            }
            17 -> {
                // Falls back to wireless settings when the tether screen is missing; if both fail,
                // the click does nothing.
                try { host.startActivity(Intent("android.settings.TETHER_SETTINGS")) }
                catch (e: Exception) { try { host.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) } catch (e2: Exception) {} }
            }
            18 -> host.startTunnel()
            19 -> {
                // Forcing the override to true shows the link box even on the connected view.
                host.linkBoxOverride = true
                host.currentMode = "link"
                host.updateUi()
                host.etLink.requestFocus()
                // scroll the link box into view
                val box = host.findViewById<View>(R.id.link_box)
                ((box.parent as? View)?.parent as? ScrollView)?.smoothScrollTo(0, box.top)
                (host.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(host.etLink, 0)
            }
            20 -> {
                host.showAllVpnApps = true
                host.loadVpnApps()
            }
            21 -> {
                // connected-view toggle: show/hide the paste box
                val shown = host.linkBoxOverride ?: (host.boxLink.visibility == View.VISIBLE)
                host.linkBoxOverride = !shown
                host.updateUi()
            }
            22 -> {
                host.setMode("file")
            }
            else -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/*", "application/json", "application/octet-stream"))
                // The picked file returns under request code 4; if no app can handle the intent, a
                // toast is shown.
                runCatching { host.startActivityForResult(intent, 4) }
                    .onFailure { Toast.makeText(host, R.string.no_file_picker, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
