package online.fendetor.registration

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.WindowManager
import android.widget.Spinner
import online.fendetor.dpToPx

/**
 * this android spinner always
 * shows the dropdown downwards
 */
internal class CustomSpinner : Spinner {
    companion object {
        const val DROPDOWN_HEIGHT = 250.0f
    }
    private var mListener: OnSpinnerEventsListener? = null
    /**
     * Set on open and cleared in performClosedEvent, so a close is reported once per open.
     */
    private var mOpenInitiated = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun performClick(): Boolean {
        // Set before super.performClick() so the listener sees the open before the dropdown
        // appears.
        mOpenInitiated = true
        if (mListener != null)
            mListener!!.onSpinnerOpened(this)
        return super.performClick()
    }

    // the window regaining focus after an open means the dropdown was closed
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Focus changes with no open pending are ignored.
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent()
        }
    }

    fun setSpinnerEventsListener(onSpinnerEventsListener: OnSpinnerEventsListener) {
        mListener = onSpinnerEventsListener
    }

    fun performClosedEvent() {
        mOpenInitiated = false
        if (mListener != null)
            mListener!!.onSpinnerClosed(this)
    }

    fun hasBeenOpened(): Boolean {
        return mOpenInitiated
    }

    // reports a frame whose top lies DROPDOWN_HEIGHT dp down, so the dropdown opens downwards
    override fun getWindowVisibleDisplayFrame(outRect: Rect) {
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRectSize(outRect)
        // Only the top is moved to DROPDOWN_HEIGHT converted from dp; left, right and bottom keep
        // the display size.
        outRect.set(outRect.left, context.dpToPx(DROPDOWN_HEIGHT), outRect.right, outRect.bottom)
    }

    interface OnSpinnerEventsListener {
        fun onSpinnerOpened(spinner: Spinner)
        fun onSpinnerClosed(spinner: Spinner)
    }
}
