/*
 * Handles a button tap in one of two ways, chosen by kind, which the constructor used sets. It
 * either launches another installed package or copies a title and a value to the clipboard.
 */
package app.solnorex.ads

import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import android.widget.Toast
import app.solnorex.MainActivity
import app.solnorex.QrActivity
import app.solnorex.R

class ClickAction private constructor(
    @JvmField val kind: Int,
    @JvmField val target: Any,
    @JvmField val text: String,
    @JvmField val owner: Any
) : View.OnClickListener {

    constructor(button: Button, manager: PackageManager, packageName: String, activity: MainActivity) :
        this(0, manager, packageName, activity)

    constructor(activity: QrActivity, title: String, value: String) : this(1, activity, title, value)

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val mgr = target as PackageManager
                val act = owner as MainActivity
                // Failures in starting the activity are swallowed, and a package without a launch
                // intent does nothing.
                runCatching {
                    mgr.getLaunchIntentForPackage(text)?.let { act.startActivity(it) }
                }
            }

            else -> {
                val activity = target as QrActivity
                val cm = activity.getSystemService("clipboard") as ClipboardManager
                // The clip holds the title, then a newline, then the value.
                cm.setPrimaryClip(ClipData.newPlainText("SolnoRex", "$text\n${owner as String}"))
                Toast.makeText(activity, R.string.copy_hint, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
