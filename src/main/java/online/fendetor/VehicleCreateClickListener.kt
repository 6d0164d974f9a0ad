/*
 * Handles the create-vehicle button in the vehicle dialog. A blocked user only gets a toast.
 * Otherwise the button goes into its loading state, the plate text is read, and an
 * ApiCreateVehicle request is made through the activity's apiCall. Both callbacks restore the
 * button from the same shared Ref holders, so they act on whatever views those holders contain
 * when the callback runs. On success, a ParkingMap refreshes its user vehicles with this dialog
 * and the drawer menu is closed.
 */
package online.fendetor

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import kotlin.jvm.internal.Ref
import online.fendetor.api.ApiCreateVehicle
import online.fendetor.parking.ParkingMap
import online.fendetor.registration.RegistrationFormScreen

class VehicleCreateClickListener(
        private val vehicleDialog: ChooseVehicleDialogSetup,
        private val dialog: AlertDialog,
        private val createProgBar: Ref.ObjectRef<ProgressBar>,
        private val createBtn: Ref.ObjectRef<Button>,
        private val createBtnText: Ref.ObjectRef<String>,
        private val isResident: Ref.BooleanRef
) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (vehicleDialog.activity.app.isBlocked) {
            vehicleDialog.activity.app.showToast(R.string.blocked_user_message, true)
        } else {
            // The loading state is switched off again with the same three views in both onError
            // and onSuccess, so neither outcome leaves the button busy.
            vehicleDialog.activity.isProgressLoading(createProgBar.element, createBtn.element, createBtnText.element, true)
            val plateStr = vehicleDialog.activity.plateEt?.text.toString()

            // The relation sent depends on isResident at the time the request is built. Residents
            // send pickedRelation; everyone else sends CIS_VEHICLE_OPT_UNDEFINED.
            vehicleDialog.activity.apiCall({
                if (isResident.element)
                    ApiCreateVehicle(vehicleDialog.activity.app.api, plateStr, null, null, null, vehicleDialog.activity.pickedRelation)
                else
                    ApiCreateVehicle(vehicleDialog.activity.app.api, plateStr, null, null, null, RegistrationFormScreen.CIS_VEHICLE_OPT_UNDEFINED)
            }, onError = {
                vehicleDialog.activity.app.showToast(vehicleDialog.activity.getString(R.string.menu_diag_vehicle_err))
                vehicleDialog.activity.app.showToast(vehicleDialog.activity.app.errorAsString(it))
                vehicleDialog.activity.isProgressLoading(createProgBar.element, createBtn.element, createBtnText.element, false)
            }, onSuccess = {
                vehicleDialog.activity.isProgressLoading(createProgBar.element, createBtn.element, createBtnText.element, false)
                vehicleDialog.activity.app.showToast(vehicleDialog.activity.getString(R.string.menu_diag_vehicle_ok))
                if (vehicleDialog.activity.app.activeSessionRole == 64)
                    vehicleDialog.activity.showResidentVehiclePostRegisterDlg()
                (vehicleDialog.activity.mapShow as? ParkingMap)?.updateUsrVehicles(dialog)
                vehicleDialog.activity.hideDrawerMenu()
            })
        }
    }
}
