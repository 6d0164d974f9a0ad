/*
 * Click action for a dialog's OK button: it dismisses the dialog, then runs the OK callback.
 */
package online.fendetor

import androidx.annotation.StringRes

/**
 * Unlike the center-button action, the OK callback here is non-null, so every click reaches it.
 */
internal class DialogOkCancelOkClick(
    private val thisApplyInlined: RootActivity.DialogBase,
    private val titleInlined: String?,
    private val messageInlined: CharSequence?,
    private val onDismissInlined: (() -> Unit)?,
    private val onCancelInlined: (() -> Unit)?,
    private val actionInlined: Pair<String, () -> Unit>?,
    @StringRes private val cancelTextInlined: Int,
    @StringRes private val centerButTextInlined: Int,
    private val onCenterButClickInlined: (() -> Unit)?,
    private val onOkClickedInlined: () -> Unit,
    private val okTextInlined: String?,
) : () -> Unit {
    override fun invoke() {
        // Dismissal comes first, so the callback runs after the dialog has been told to close.
        thisApplyInlined.dismiss()
        onOkClickedInlined()
    }

}
