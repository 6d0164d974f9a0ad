package online.fendetor.rv_decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import online.fendetor.dpToPx

class JourneyPartDecoration
/**
 * Divider item decoration for the journey part. It applies the drawable as the divider
 *
 * @param c                 The context
 * @param drawableId        The R.drawable reference to the drawable used to draw a divider for each item
 * @param paddingTop        The padding (in dp) to be applied to the top side of the divider
 * @param paddingBottom     The padding (in dp) to be applied to the bottom side of the divider
 * @param paddingLeft       The padding (in dp) to be applied to the left side of the divider
 * @param paddingRight      The padding (in dp) to be applied to the right side of the divider
 *
 */
    (
    c: Context,
    drawableId: Int,
    paddingTop: Float,
    paddingBottom: Float,
    paddingLeft: Float,
    paddingRight: Float
) : RecyclerView.ItemDecoration() {

    private val paddingTopPx: Int
    private val paddingBottomPx: Int
    private val paddingLeftPx: Int
    private val paddingRightPx: Int
    private val drawable: Drawable?
    private val bounds: Rect

    init {
        this.paddingTopPx = c.dpToPx(paddingTop)
        this.paddingBottomPx = c.dpToPx(paddingBottom)
        this.paddingLeftPx = c.dpToPx(paddingLeft)
        this.paddingRightPx = c.dpToPx(paddingRight)
        drawable = ContextCompat.getDrawable(c, drawableId)
        bounds = Rect()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        // The divider is centred between the top and bottom paddings: paddingTop moves it down and
        // paddingBottom moves it up, each by half its value.
        val parentHeightModified = (parent.height + paddingTopPx - paddingBottomPx).toFloat()
        // Throws if the drawable id could not be resolved; top and bottom are the same for every
        // child.
        val top = Math.round((parentHeightModified - drawable!!.intrinsicHeight) / 2)
        val bottom = top + drawable.intrinsicHeight

        // Only the last adapter item is skipped, as getItemOffsets reserves it no gap; the last
        // visible child gets its divider when more items follow.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
            parent.getDecoratedBoundsWithMargins(child, bounds)

            // place the divider in the center
            val right = bounds.right + Math.round(child.translationX) - paddingRightPx
            val left = right - drawable.intrinsicWidth

            drawable.setBounds(left, top, right, bottom)
            drawable.draw(c)
        }
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        // The last adapter item gets no trailing space; every other item reserves the divider
        // width plus left and right padding on its right side.
        if (parent.getChildAdapterPosition(view) == state.itemCount - 1) {
            outRect.setEmpty()
        } else {
            outRect.set(0, 0, drawable!!.intrinsicWidth + paddingLeftPx + paddingRightPx, 0)
        }
    }
}
