/*
 * Passes the text from the shared cell to onOkClicked when the OK button is clicked.
 */
package online.fendetor

import android.content.DialogInterface
import kotlin.jvm.internal.Ref

internal class EnterTextOkClickListener(
    private val currText: Ref.ObjectRef<*>,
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
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // The cell is typed as a star projection, so this cast throws if the cell holds null or
        // anything that is not a String.
        onOkClicked.invoke(currText.element as String)
    }
}
