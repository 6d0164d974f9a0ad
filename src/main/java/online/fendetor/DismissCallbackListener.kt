/*
 * Adapts a plain Kotlin callback into a dialog dismiss listener and ignores which dialog was
 * dismissed.
 */
package online.fendetor

import android.content.DialogInterface

internal class DismissCallbackListener(private val cb: () -> Unit) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        cb()
    }
}
