/*
 * Stores each change of the password text in the shared pass Ref and works out again whether OK is
 * enabled.
 */
package online.fendetor

import android.widget.Button
import kotlin.jvm.internal.Ref

class PasswordInputChanged(
    private val pass: Ref.ObjectRef<String>,
    private val butOk: Ref.ObjectRef<Button>,
    private val repeat: Ref.ObjectRef<String>,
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
        pass.element = txt
        // OK needs at least minPassLength characters. When a repeat is needed, it also needs an
        // exact match with the repeat text. For example, with a minimum of 4, "abcd" against "abc"
        // stays disabled.
        butOk.element!!.isEnabled =
            pass.element.length >= minPassLength && (!needRepeat || pass.element == repeat.element)
    }

}
