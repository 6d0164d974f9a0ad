/*
 * Wraps a plain lambda so it runs whenever the dialog is dismissed.
 */
package online.fendetor

import android.content.DialogInterface

internal class OnDismissCallback(
    private val callback: () -> Unit
) : DialogInterface.OnDismissListener {

    override fun onDismiss(di: DialogInterface) {
        callback.invoke()
    }
}
