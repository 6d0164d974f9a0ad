/*
 * Click action for a dialog's center button: it dismisses the dialog first, then runs the optional
 * center-button callback.
 */
package online.fendetor

import androidx.annotation.StringRes

internal class DialogOkCancelCenterClick(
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
) : () -> Unit {
    override fun invoke() {
        // Dismissal comes before the callback, so the callback runs after the dialog has been told
        // to close.
        thisApplyInlined.dismiss()
        // When the callback is null, dismissal is the only effect.
        onCenterButClickInlined?.invoke()
    }

}
