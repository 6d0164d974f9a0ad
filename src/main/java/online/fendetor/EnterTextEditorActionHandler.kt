/*
 * Handles any keyboard editor action in the text dialog by pressing OK, whatever the actionId is.
 */
package online.fendetor

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class EnterTextEditorActionHandler(
    private val currText: Ref.ObjectRef<*>,
    private val butOk: Button,
    private val activity: RootActivity,
    private val title: String,
    private val message: String?,
    private val onDismiss: (() -> Unit)?,
    private val onCancel: (() -> Unit)?,
    private val initText: String?,
    private val okText: String?,
    private val onOkClicked: (String) -> Unit,
    private val minLength: Int,
    private val validator: ((String) -> Boolean)?,
    private val hint: String?,
    private val maxLength: Int,
    private val selectAll: Boolean
) : (EditText, Int) -> Unit {

    override fun invoke(editText: EditText, actionId: Int) {
        // Checking isEnabled first means the keyboard can only submit text that the change handler
        // has already accepted; if OK is disabled, nothing happens.
        if (butOk.isEnabled)
            butOk.callOnClick()
    }
}
