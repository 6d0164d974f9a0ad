/*
 * Cancel listener for an OK/cancel dialog that passes a cancel event on to the optional onCancel
 * callback. When that callback is null, cancelling the dialog runs no extra code.
 */
package online.fendetor

import android.content.DialogInterface

import androidx.annotation.StringRes

internal class DialogOkCancelCancelListener(
    private val thisApplyInlined: RootActivity.DialogBase,
    private val titleInlined: String?,
    private val messageInlined: CharSequence?,
    private val onDismissInlined: (() -> Unit)?,
    private val onCancelInlined: (() -> Unit)?,
    private val actionInlined: Pair<String, () -> Unit>?,
    @StringRes private val cancelTextInlined: Int,
    @StringRes private val centerButTextInlined: Int,
    private val onCenterButClickInlined: (() -> Unit)?,
    private val onOkClickedInlined: (() -> Unit)?,
    private val okTextInlined: String?,
) : DialogInterface.OnCancelListener {
    /**
     * The DialogInterface argument is never read, so a null value passed here changes nothing.
     */
    override fun onCancel(di: DialogInterface?) {
        onCancelInlined?.invoke()
    }

}
