/*
 * On the Done action, the plate field hides the keyboard and, for residents, opens the relation
 * spinner.
 */
package online.fendetor

import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import kotlin.jvm.internal.Ref

class VehicleEditorActionListener(
    private val vehicleDialog: ChooseVehicleDialogSetup,
    private val container: ViewGroup,
    private val isResident: Ref.BooleanRef
) :
    TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            vehicleDialog.activity.app.hideKeyboard(container)
            if (isResident.element) {
                vehicleDialog.activity.vehicleRelationSpinner?.performClick()
            }
        }
        // True is returned for every action id, so the event counts as handled even when it is not
        // Done.
        return true
    }
}
