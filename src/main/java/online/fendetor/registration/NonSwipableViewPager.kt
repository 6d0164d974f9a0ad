package online.fendetor.registration

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager the user can't swipe: touches are neither intercepted nor handled, so the pages
 * change only through currentItem (the flow's buttons, back press and tabs).
 */
class NonSwipableViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    /**
     * With both methods returning false, ViewPager's drag handling never runs, while the pages'
     * own views still receive touches.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    /**
     * The suppression covers a touch override that never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = false
}
