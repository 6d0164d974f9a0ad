/*
 * Lists the activity's vehicleList in the vehicle dialog, one row per vehicle. The list and the
 * logged-in user's selectedVehicle are read on each bind rather than kept as a copy. A row is
 * highlighted when its vehicleId matches the selected vehicle. Taps go to vehicleDialog.onChosen
 * together with the dialog: false to select a row, true to remove a vehicle once the blocked and
 * parked checks pass.
 */
package online.fendetor

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import online.fendetor.api.Vehicle

class VehicleListAdapter(private val vehicleDialog: ChooseVehicleDialogSetup, private val dialog: AlertDialog) :
    RecyclerView.Adapter<RootActivity.VH>() {
    override fun getItemCount(): Int {
        // The count comes straight from the activity's list, so changes to that list show only
        // after the adapter is notified.
        return vehicleDialog.activity.vehicleList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RootActivity.VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.vehicle_list_item_layout, parent, false)
        return RootActivity.VH(view)
    }

    override fun onBindViewHolder(vh: RootActivity.VH, i: Int) {
        val vehicle: Vehicle = vehicleDialog.activity.vehicleList[i]
        vh.vehiclePlate.text = vehicle.lpn
        vh.vehiclePlate.gravity = Gravity.NO_GRAVITY
        // getOwnershipById can return null; the ownership text is then empty.
        vh.vehicleOwnership.text =
            vehicleDialog.activity.app.getOwnershipById(vehicle.ownership) ?: ""

        vh.removeVehicleBtn?.setVisible()
        vh.vehicleOwnership.setVisible()

        val loggedInUser = vehicleDialog.activity.app.loggedInUser
        val selectedVehicle = loggedInUser?.selectedVehicle
        // let is called without a safe call, so it runs even when no vehicle is selected; it is
        // then null and the row is compared against a null id.
        selectedVehicle.let {
                if (vehicle.vehicleId == it?.vehicleId) {
                    vh.root.setBackgroundResource(R.drawable.vehicle_picked_dlg_bg)
                    vh.vehiclePlate.setTextColor(
                        ContextCompat.getColor(
                            vehicleDialog.activity,
                            R.color.colorText
                        )
                    )
                    vh.vehicleOwnership.setTextColor(
                        ContextCompat.getColor(
                            vehicleDialog.activity,
                            R.color.colorText
                        )
                    )
                    vh.btnIco.setColorFilter(
                        ContextCompat.getColor(
                            vehicleDialog.activity,
                            R.color.colorText
                        ), PorterDuff.Mode.SRC_IN
                    )
                } else {
                    // Rows are recycled, so this branch must reset the background, both text
                    // colours and the icon tint; otherwise a reused row would keep the highlight.
                    vh.root.setBackgroundResource(0)
                    vh.vehiclePlate.setTextColor(
                        ContextCompat.getColor(
                            vehicleDialog.activity,
                            R.color.colorTextDarkGrey
                        )
                    )
                    vh.vehicleOwnership.setTextColor(
                        ContextCompat.getColor(
                            vehicleDialog.activity,
                            R.color.colorTextDarkGrey
                        )
                    )
                    vh.btnIco.setColorFilter(
                        ContextCompat.getColor(
                            vehicleDialog.activity,
                            R.color.colorTextDarkGrey
                        ), PorterDuff.Mode.SRC_IN
                    )
                }
            }
        // This overrides the earlier setVisible. The button is hidden when the list holds exactly
        // one vehicle; with two vehicles, both rows show it.
        vh.removeVehicleBtn?.setVisibleNotGone(itemCount != 1)
        // Checks run in order: blocked users get a toast, then parked vehicles get a toast, and
        // only if neither applies is onChosen called with true.
        vh.removeVehicleBtn?.onClick {
            if (vehicleDialog.activity.app.isBlocked) {
                vehicleDialog.activity.app.showToast(R.string.blocked_user_message, true)
            } else if (vehicleDialog.activity.app.isVehicleParked(vehicle.vehicleId)) {
                vehicleDialog.activity.app.showToast(
                    vehicleDialog.activity.getString(R.string.menu_vehicle_remove_parked),
                    true
                )
            } else {
                // i is the position captured when the row was bound.
                vehicleDialog.onChosen(true, vehicle, i, dialog)
            }
        }

        // Tapping the row itself calls onChosen with false and skips the blocked check.
        vh.root.onClick {
            vehicleDialog.onChosen(false, vehicle, i, dialog)
        }
    }
}
