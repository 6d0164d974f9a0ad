/*
 * Handles the keyboard action on the repeat field. A non-empty entry presses OK, but only if the
 * input rules have already enabled it.
 */
package online.fendetor

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class RepeatEditorAction(
    private val repeat: Ref.ObjectRef<String>,
    private val butOk: Ref.ObjectRef<Button>,
    private val pass: Ref.ObjectRef<String>,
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
            // callOnClick fires the listener even on a disabled view. This check is what stops a
            // too-short or mismatched password from being submitted.
            if (butOk.element!!.isEnabled) {
                butOk.element!!.callOnClick()
            }
        }
    }

}
