// Stand-in for com.bigbangbutton.editcodeview (EditCodeView, EditCodeListener), a code-entry
// library that no registry here serves. A digits-only text field that shows the typed digits and
// calls onCodeReady with the code each time it reaches CODE_LENGTH digits; setUnderlineFilledColor
// tints its underline.
package com.bigbangbutton.editcodeview

import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText

interface EditCodeListener {
    fun onCodeReady(code: String)
}

class EditCodeView(context: Context, attrs: AttributeSet? = null) : EditText(context, attrs) {
    companion object {
        /** The app's SMS codes have six digits (SMSBroadcastReceiver reads `\d{6}`). */
        const val CODE_LENGTH = 6
    }

    private var listener: EditCodeListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(CODE_LENGTH))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable) {
                if (s.length == CODE_LENGTH) listener?.onCodeReady(s.toString())
            }
        })
    }

    fun setEditCodeListener(listener: EditCodeListener) {
        this.listener = listener
    }

    fun setUnderlineFilledColor(color: Int) {
        backgroundTintList = ColorStateList.valueOf(color)
    }
}
