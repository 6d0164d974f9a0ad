/*
 * Adapts a required onDismiss lambda to Android's OnDismissListener. The listener fires on every
 * dismissal, including one caused by cancel().
 */
package online.fendetor

import android.content.DialogInterface

internal class OkCancelDismissListener(
    private val title: String?,
    private val message: CharSequence?,
    private val onDismiss: () -> Unit,
    private val onCancel: (() -> Unit)?,
    private val action: Pair<String, () -> Unit>?,
    private val cancelText: Int,
    private val centerButText: Int,
    private val onCenterButClick: (() -> Unit)?,
    private val onOkClicked: (() -> Unit)?,
    private val okText: String?
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        onDismiss.invoke()
    }
}
