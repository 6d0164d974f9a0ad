/*
 * A nested RecyclerView whose height comes from ViewHeightAnimator: after normal measuring, the
 * animator is updated and its current height replaces the measured one.
 */
package online.fendetor.utils

import android.content.Context
import android.util.AttributeSet

class VariableHeightRecyclerView(context: Context, attrs: AttributeSet?) :
    NestedRecyclerView(context, attrs) {

    val animator = ViewHeightAnimator(this)

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        animator.onMeasure()
        setMeasuredDimension(measuredWidth, animator.currHeight)
    }
}
