/*
 * Closeable that removes one view from the given ViewGroup when it is closed.
 */
package online.fendetor

import android.view.View
import android.view.ViewGroup
import java.io.Closeable

internal class ContentViewRemover(
    private val target: ViewGroup,
    private val view: View
) : Closeable {

    override fun close() {
        target.removeView(view)
    }

}
