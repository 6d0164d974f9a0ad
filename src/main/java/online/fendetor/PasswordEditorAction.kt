/*
 * Handles the keyboard action on the password field. A non-empty entry moves focus to the repeat
 * field when a repeat is needed, and otherwise presses OK. The OK button comes from a shared Ref,
 * so the Ref must be set before any action fires.
 */
package online.fendetor

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class PasswordEditorAction(
    private val edRepeat: EditText,
    private val butOk: Ref.ObjectRef<Button>,
    private val activity: RootActivity,
    private val title: String?,
    private val message: String?,
    private val onDismiss: (() -> Unit)?,
    private val onCancel: (() -> Unit)?,
    private val okText: String?,
    private val onOkClicked: (String) -> Unit,
    private val maxPassLength: Int,
    private val minPassLength: Int,
    private val needRepeat: Boolean,
    private val passHint: String?,
    private val allowShowPass: Boolean
) : (EditText, Int) -> Unit {
    override fun invoke(ed: EditText, actionId: Int) {
        if (ed.text.isNotEmpty()) {
            if (needRepeat) {
                edRepeat.requestFocus()
            } else {
                // callOnClick runs the listener even on a disabled view. This check stops the
                // action from skipping the length and match rules.
                if (butOk.element!!.isEnabled) {
                    butOk.element!!.callOnClick()
                }
            }
        }
    }

}
