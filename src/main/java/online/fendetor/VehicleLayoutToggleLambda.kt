/*
 * Shows the add-vehicle form when it is GONE, unless the user is blocked. In every other state it
 * hides the form. A null layout falls into the hide branch, where the safe call does nothing.
 */
package online.fendetor

import android.view.View

class VehicleLayoutToggleLambda(private val vehicleDialog: ChooseVehicleDialogSetup) : Function0<Unit> {
    override fun invoke() {
        val addVehicleLayout = vehicleDialog.activity.addVehicleLayout
        if (addVehicleLayout?.visibility == View.GONE) {
            if (vehicleDialog.activity.app.isBlocked) {
                vehicleDialog.activity.app.showToast(R.string.blocked_user_message, true)
            } else {
                vehicleDialog.activity.addVehicleLayout?.setVisible()
            }
        } else {
            vehicleDialog.activity.addVehicleLayout?.setGone()
        }
    }
}
