/*
 * Click handler for a QR screen's copy button: it puts host and port joined by a colon on the
 * clipboard, sets the button text to a string resource plus a check mark, and after 1.6 seconds
 * posts DeferredAction, given the activity and button, on the main looper.
 */
package app.solnorex.ads

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Button
import app.solnorex.QrActivity
import app.solnorex.R

/** Copies "host:port" to the clipboard and shows a check mark on the button. */
class CopyClickListener(
    val activity: QrActivity,
    val host: String,
    val port: Int,
    val copyButton: Button
) : View.OnClickListener {
    override fun onClick(view: View) {
        val text = host + ":" + port
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("SolnoRex", text))
        (activity.getString(R.string.port_default) + " \u2713").also { copyButton.text = it }
        Handler(activity.mainLooper).postDelayed(DeferredAction(activity, copyButton), 1600L)
    }
}
