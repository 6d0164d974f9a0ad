/*
 * Dialog OK listener that passes the current value of the shared pass Ref to onOkClicked.
 */
package online.fendetor

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class PasswordOkClickListener(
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
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, btnId: Int) {
        // This reads the Ref, not the field. The text-change handler must therefore have stored
        // the latest input before this runs.
        onOkClicked(pass.element)
    }

}
