/*
 * Switches the password field between masked and plain text as a checkbox toggles.
 */
package online.fendetor

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.CompoundButton
import android.widget.EditText

class PasswordVisibilityToggle(private val edPass: EditText) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(v: CompoundButton, isChecked: Boolean) {
        edPass.transformationMethod =
            if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
        // Changing the transformation can move the cursor, so this puts it back after the last
        // character.
        edPass.setSelection(edPass.text.length)
    }

}
