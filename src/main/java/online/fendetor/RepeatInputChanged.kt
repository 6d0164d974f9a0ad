/*
 * Stores each change of the repeat text in the shared repeat Ref and works out OK's enabled state
 * again from both Refs.
 */
package online.fendetor

import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * Enables OK when both entries match and the password is at least minPassLength long.
 */
class RepeatInputChanged(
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
) : (String) -> Unit {
    override fun invoke(txt: String) {
        repeat.element = txt
        // This also rejects a blank password. For example, with minPassLength 0, a pass of two
        // spaces and a matching repeat still leave OK disabled.
        butOk.element!!.isEnabled =
            pass.element == repeat.element && pass.element.isNotBlank() && pass.element.length >= minPassLength
    }

}
