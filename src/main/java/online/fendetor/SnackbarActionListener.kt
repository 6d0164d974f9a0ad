/*
 * Wraps a lambda as a click listener and ignores the clicked view.
 */
package online.fendetor

import android.view.View

internal class SnackbarActionListener(
    private val action: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View?) {
        action()
    }

}
