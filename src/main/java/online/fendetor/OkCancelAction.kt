/*
 * Runs an extra dialog action as a lambda that closes the dialog and then calls the function held
 * in the action pair.
 */
package online.fendetor

internal class OkCancelAction(
    private val dialog: RootActivity.DialogBase,
    private val title: String?,
    private val message: CharSequence?,
    private val onDismiss: (() -> Unit)?,
    private val onCancel: (() -> Unit)?,
    private val action: Pair<String, () -> Unit>,
    private val cancelText: Int,
    private val centerButText: Int,
    private val onCenterButClick: (() -> Unit)?,
    private val onOkClicked: (() -> Unit)?,
    private val okText: String?
) : () -> Unit {
    override fun invoke() {
        // The dialog is dismissed before the action runs.
        dialog.dismiss()
        action.second.invoke()
    }
}
