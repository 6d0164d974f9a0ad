package online.fendetor.profile

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * A frame that takes every touch from its children, so the frame with the phone field in it acts as
 * one button: its own click listener runs, and only while it is enabled.
 */
class InterceptableFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Returning true sends every touch, from the first down onward, to this frame's own
     * onTouchEvent and never to a child.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = true
}
