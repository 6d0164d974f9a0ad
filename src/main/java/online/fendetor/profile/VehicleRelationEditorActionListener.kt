/*
 * Handles the keyboard's Done action on a text field: it clears focus, hides the keyboard, and
 * then, in a post(200) callback, opens the vehicle-relation spinner.
 */
package online.fendetor.profile

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import online.fendetor.post

class VehicleRelationEditorActionListener(private val screen: ProfileModificationScreen) : TextView.OnEditorActionListener {

    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (view != null) {
                view.clearFocus()
                screen.app.hideKeyboard(view)
            }
            post(200) {
                screen.vehicleRelationSpinner?.performClick()
            }
        }
        // True is returned whether or not the action was Done, so every editor action counts as
        // consumed.
        return true
    }
}
