/*
 * A LinearLayout whose height comes from ViewHeightAnimator instead of from its content.
 */
package online.fendetor.utils

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class FillingHeightLinearLayout : LinearLayout {
    val animator = ViewHeightAnimator(this)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        animator.onMeasure()
        // The animator is called after super.onMeasure, so measured sizes are already set. The
        // width is kept and the height is replaced.
        setMeasuredDimension(measuredWidth, animator.currHeight)
    }
}
