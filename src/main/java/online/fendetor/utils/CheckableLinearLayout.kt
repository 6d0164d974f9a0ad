/*
 * A LinearLayout with a checked flag that feeds into its drawable state. This lets state-list
 * drawables react to android:state_checked. setChecked refreshes the drawable state and calls
 * onCheckedChangeListener only when the value actually changes.
 */
package online.fendetor.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class CheckableLinearLayout : LinearLayout {
    private var isChecked = false
    var onCheckedChangeListener : ((Boolean) -> (Unit))? = null

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun isChecked(): Boolean {
        return isChecked
    }

    fun setChecked(checked: Boolean) {
        if (checked != isChecked) {
            isChecked = checked
            refreshDrawableState()
            onCheckedChangeListener?.invoke(checked)
        }
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // The extra slot leaves room for the state_checked entry that mergeDrawableStates writes
        // into the array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked()) {
            View.mergeDrawableStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }

    companion object {
        private val CHECKED_STATE_SET = intArrayOf(
            android.R.attr.state_checked
        )
    }
}
