/*
 * Records each edit of the dialog text in a shared Ref cell and enables the OK button only when
 * the text is long enough and, if a validator is given, also passes it.
 */
package online.fendetor

import android.widget.Button
import kotlin.jvm.internal.Ref

internal class EnterTextChangeHandler(
    private val currText: Ref.ObjectRef<String>,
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
) : (String) -> Unit {

    override fun invoke(text: String) {
        // With minLength 3 and no validator, "ab" disables OK and "abc" enables it.
        currText.element = text
        butOk.isEnabled = currText.element.length >= minLength &&
                (validator == null || validator.invoke(currText.element))
    }
}
