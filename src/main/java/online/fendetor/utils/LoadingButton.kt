/*
 * A FrameLayout button that swaps its icon and label for an indeterminate progress spinner while
 * work runs. Each constructor inflates the same layout, binds the four child views and then calls
 * parseAttrs. That method reads the custom icon and text attributes, centres the content,
 * remembers the text as the default label, and tints the label and spinner to match the style
 * given in the layout. Callers then switch states with setLoading, and can restore the remembered
 * label with resetButtonText after showing other text.
 */
package online.fendetor.utils

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import online.fendetor.App
import online.fendetor.R
import online.fendetor.setGone
import online.fendetor.setInvisible
import online.fendetor.setVisible

class LoadingButton : FrameLayout {
    private val iconView: ImageView
    private val textView: TextView
    private val progressBar: ProgressBar
    private val buttonParent: LinearLayout
    /**
     * Label that resetButtonText restores. It is set from the layout text in parseAttrs and
     * replaced by setDefaultButtonText, so changing buttonText alone leaves it untouched. It stays
     * null when the button is built without attributes.
     */
    private var buttonTextVal: String? = null

    private var btnIcoIndex = 0
    internal val btnTextIndex = 1

    /**
     * Built from code without attributes, parseAttrs only logs, so icon, text, gravity, colours
     * and the default label stay as the layout file gives them.
     */
    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.loading_button, this)
        buttonParent = findViewById(R.id.buttonParent)
        iconView = findViewById(R.id.buttonIcon)
        textView = findViewById(R.id.buttonText)
        progressBar = findViewById(R.id.progressBar)
        parseAttrs(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(getContext(), R.layout.loading_button, this)
        buttonParent = findViewById(R.id.buttonParent)
        iconView = findViewById(R.id.buttonIcon)
        textView = findViewById(R.id.buttonText)
        progressBar = findViewById(R.id.progressBar)
        parseAttrs(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        View.inflate(getContext(), R.layout.loading_button, this)
        buttonParent = findViewById(R.id.buttonParent)
        iconView = findViewById(R.id.buttonIcon)
        textView = findViewById(R.id.buttonText)
        progressBar = findViewById(R.id.progressBar)
        parseAttrs(context, attrs, defStyleAttr)
    }

    private fun dpToPx(dp: Int): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * The style check compares the style attribute written on the tag in the layout, not any theme
     * default. A style applied another way takes the final branch and keeps the layout's colours.
     */
    private fun parseAttrs(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int? = null
    ) {
        val attrIds = intArrayOf(R.attr.l_buttonIcon, R.attr.l_buttonText)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, attrIds)
            // Indices 0 and 1 point into attrIds, so reordering that array means changing
            // btnIcoIndex and btnTextIndex too.
            val btnIco: Int = array.getResourceId(btnIcoIndex, 0)
            val btnText: CharSequence = array.getText(btnTextIndex)
            val btStyleId: Int = attrs.styleAttribute
            array.recycle()

            buttonText = btnText
            setButtonIcon(btnIco)

            buttonParent.gravity = Gravity.CENTER

            buttonTextVal = btnText.toString()
            // Text and progress bar colours follow the button style set in the layout
            if (btStyleId == R.style.dialog_button_hollow) {
                App.log("BtnStyleId - hollow")
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorTextDarkGrey))
                setProgBarColor(ContextCompat.getColor(context, R.color.colorTextDarkGrey))
            } else if (btStyleId == R.style.dialog_button_hollow_blue) {
                App.log("BtnStyleId - hollow blue")
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorTextBlue))
                setProgBarColor(ContextCompat.getColor(context, R.color.colorTextBlue))
            } else if (btStyleId == R.style.dialog_button_inv) {
                App.log("BtnStyleId - inv")
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorText))
                setProgBarColor(ContextCompat.getColor(context, R.color.colorText))
            } else if (btStyleId == R.style.dialog_button_inv_blue) {
                App.log("BtnStyleId - inv blue")
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorText))
                setProgBarColor(ContextCompat.getColor(context, R.color.colorText))
            } else {
                App.log("BtnStyleId -> $btStyleId")
            }
        } else {
            App.log("BtnStyleId -> attrs==null")
        }
    }

    /**
     * On API 29 and up the spinner's drawable gets a SRC_ATOP blend filter; older versions use the
     * PorterDuff MULTIPLY mode instead. Nothing changes if the progress bar has no indeterminate
     * drawable.
     */
    private fun setProgBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressBar.indeterminateDrawable?.colorFilter =
                BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            progressBar.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
        }
    }

    internal fun getBtnIcoIndex(): Int {
        return btnIcoIndex
    }

    var buttonText: CharSequence
        get() {
            return textView.text
        }
        set(value) {
            textView.text = value
        }

    fun setDefaultButtonText(value: CharSequence) {
        buttonTextVal = value.toString()
    }

    fun resetButtonText() {
        // If no default label was ever set, buttonTextVal is null and the text view shows empty
        // text.
        textView.text = buttonTextVal
    }

    fun setButtonIcon(rId: Int) {
        iconView.setImageResource(rId);
        // The new params keep the size the layout asks for (wrap_content), which holds before
        // layout too, when the measured sizes are still 0.
        val w = iconView.layoutParams.width;
        val h = iconView.layoutParams.height;
        val params = LinearLayout.LayoutParams(w, h);
        // A fresh LayoutParams drops whatever margins the layout gave the icon, leaving only a top
        // margin of padding_small, cut to whole pixels.
        params.setMargins(0, resources.getDimension(R.dimen.padding_small).toInt(), 0, 0);
        iconView.layoutParams = params;
    }

    val buttonIcon: Drawable?
        get() {
            return iconView.drawable
        }

    fun setButtonEnabled(isEnable: Boolean) {
        isEnabled = isEnable
    }

    /**
     * While loading, the label and icon become invisible rather than gone, so they still take
     * space and the button keeps its size. The spinner is gone when not loading.
     */
    fun setLoading(isLoading: Boolean, fullLoad: Boolean = true) {
        if (isLoading) {
            progressBar.setVisible()
            textView.setInvisible()
            iconView.setInvisible()
        } else {
            progressBar.setGone()
            textView.setVisible()
            iconView.setVisible()
        }

        // With fullLoad true the button is disabled while loading and re-enabled when loading
        // ends; with fullLoad false it shows the loading state and stays enabled.
        if (fullLoad) setButtonEnabled(!isLoading)
        else if (!isLoading) {
            progressBar.setGone()
            textView.setVisible()
            iconView.setVisible()
        }
    }

}
