/*
 * A horizontal LinearLayout that inflates an icon-plus-text layout into itself and fills it from
 * two custom XML attributes when it is created from a layout. Afterwards, callers read and change
 * the text and icon through the inner views.
 */
package online.fendetor.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import online.fendetor.R
import online.fendetor.findText

class IconifiedButton(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val iconView: ImageView
    private val textView: TextView
    internal var btnIcoIndex = 0
        private set
    internal val btnTextIndex = 1

    var buttonText: CharSequence
        get() {
            return textView.text
        }
        set(value) {
            textView.text = value
        }

    init {
        View.inflate(context, R.layout.iconified_button, this)
        val attrIds = intArrayOf(R.attr.buttonIco, R.attr.buttonText)

        val array = context.obtainStyledAttributes(attrs, attrIds)
        // btnIcoIndex and btnTextIndex are positions in attrIds, so that array's order must match
        // them. A missing icon attribute yields resource id 0.
        val btnIco: Int = array.getResourceId(btnIcoIndex, 0)
        val btnText: CharSequence = array.getText(btnTextIndex)
        array.recycle()

        iconView = findViewById(R.id.buttonIcon)
        textView = findText(R.id.buttonText)
        setButtonIcon(btnIco)
        buttonText = btnText
    }

    val buttonIcon: Drawable?
        get() {
            return iconView.drawable
        }

    fun setButtonIcon(rId: Int) {
        iconView.setImageResource(rId)
    }
}
