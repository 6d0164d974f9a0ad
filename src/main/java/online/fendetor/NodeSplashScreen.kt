/*
 * Inflates the splash layout without attaching it, passes it to the activity on show(), and keeps
 * the Closeable returned, which remove() closes.
 */
package online.fendetor

import android.view.View
import android.view.ViewGroup

import java.io.Closeable

class NodeSplashScreen (private val activity: RootActivity, private val parentView: ViewGroup) {
    var root: View? = activity.layoutInflater.inflate(R.layout.splash_screen_layout, parentView, false)
    var dismisSplash: Closeable? = null

    fun show() {
        dismisSplash = root?.let { activity.activateContentView(it, parentView, 0) }
    }

    fun remove() {
        // Does nothing if show() has not run yet, because no handle exists.
        dismisSplash?.close()
    }
}
