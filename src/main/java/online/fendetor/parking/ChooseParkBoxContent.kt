/*
 * Builds the content view of the box-choosing dialog. It inflates the layout, sets up a
 * five-column grid of boxes, shows the resident or non-resident info block, and offers a vehicle
 * spinner unless the user has exactly one vehicle. Box loading runs through parkingMap.apiCall,
 * and its job goes into the shared job holder so that a 30-second timeout and the dialog's dismiss
 * listener can both cancel it. Loaded boxes go to ParkBoxListUpdater together with the output
 * views and the park button. The button hands off to ParkBoxConfirmAction only while selectedBox
 * holds a box and a logged-in user exists.
 */
package online.fendetor.parking

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

import online.fendetor.LoggedInUser
import online.fendetor.R
import online.fendetor.api.Vehicle
import online.fendetor.find
import online.fendetor.findText
import online.fendetor.jsonObjectOf
import online.fendetor.node.NodeAdapter
import online.fendetor.onClick
import online.fendetor.setGone
import online.fendetor.setVisible

/**
 * A function object that the dialog calls with itself and a parent to get its content. Shared
 * state lives in the Ref, AtomicLong and Handler arguments, and this instance is passed to the
 * loader, updater and confirm action so they can reach that state.
 */
class ChooseParkBoxContent(val parkingMap: ParkingMap, val user: LoggedInUser, val selectedBox: Ref.ObjectRef<ApiPlaceDetails.ParkingBox?>, val parkingLot: ParkingLot, val remainingTimeSec: Ref.IntRef, val job: Ref.ObjectRef<Job?>, val selectedId: AtomicLong, val handler: Handler) : (AlertDialog, ViewGroup) -> View {
  override fun invoke(dialog: AlertDialog, parent: ViewGroup): View {
    val view: View = dialog.getLayoutInflater().inflate(R.layout.node_parking_boxes, parent, false)
    // Read from the app rather than taken from the user parameter, and null when nobody is logged
    // in; all later null checks use this value.
    val lp: LoggedInUser? = parkingMap.app.loggedInUser
    val list: RecyclerView = view.find(R.id.list)
    val adapter: NodeAdapter = NodeAdapter()
    with (list) { 
       setLayoutManager(GridLayoutManager(view.getContext(), 5))
       setAdapter(adapter)
    }
    val title: TextView = view.findText(R.id.main_title)
    val nonResidentLayout: GridLayout? = view.findViewById(R.id.nonResidentLayout)
    val residentLayout: LinearLayout? = view.findViewById(R.id.residentLayout)
    val parkingFreeTimeOutput: TextView = view.findText(R.id.parkingFreeTime)
    val parkingRemainsOutput: TextView = view.findText(R.id.parkingRemains)
    val freePlacesOutput: TextView = view.findText(R.id.freePlaces)
    title.setText(parkingMap.app.getString(R.string.choose_box))
    // The three outputs start empty until ParkBoxListUpdater fills them from the loaded boxes.
    parkingFreeTimeOutput.setText(null)
    parkingRemainsOutput.setText(null)
    freePlacesOutput.setText(null)
    // A missing user gets the same layout as a non-resident.
    if (lp != null) {
      if (lp.isResident())
      { 
         if (nonResidentLayout != null) {
            nonResidentLayout.setGone()
         }
         if (residentLayout != null) {
            residentLayout.setVisible()
         }
      }
      else 
      { 
         if (nonResidentLayout != null) {
            nonResidentLayout.setVisible()
         }
         if (residentLayout != null) {
            residentLayout.setGone()
         }
      }
    }
    else 
    { 
       if (nonResidentLayout != null) {
          nonResidentLayout.setVisible()
       }
       if (residentLayout != null) {
          residentLayout.setGone()
       }
    }
    val vehicleChooser: LinearLayout = view.findViewById(R.id.chooseVehicle)
    val dropdownMenu: Spinner = view.findViewById(R.id.dropdownMenu)
    // With exactly one vehicle it is chosen and saved without asking. With zero vehicles the else
    // branch runs, and the spinner then holds only the placeholder and reports a count of 0.
    if (user.vehicles.size == 1)
    { 
       vehicleChooser.setGone()
       user.selectedVehicle = user.vehicles.first()
       parkingMap.app.saveVehicleToDatabase(user.vehicles.first())
    }
    else 
    { 
       vehicleChooser.setVisible()
       var listToInflate: MutableList<Vehicle> = ArrayList<Vehicle>()
       listToInflate.addAll(user.vehicles)
       // trailing placeholder entry meaning "no vehicle selected"
       listToInflate.add(Vehicle(jsonObjectOf().apply {
          put("lpn", "Nevybrat\u00e9")
          put("ownership", -1)
       }))
       var vehicleAdapter: VehiclePickerAdapter = VehiclePickerAdapter(parkingMap.activity, R.layout.reg_registration_form_vehicle_picker_layout, listToInflate)
       dropdownMenu.setAdapter(vehicleAdapter)
       // The initial selection comes from the app's stored index.
       dropdownMenu.setSelection(parkingMap.app.getSelectedVehicleIndex())
       dropdownMenu.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, itemView: View?, position: Int, id: Long) {
                if (itemView is TextView) {
                   // Because the adapter's count leaves out the placeholder, a position equal to
                   // getCount() is the placeholder: with two vehicles the list has three entries,
                   // getCount() is 2, and position 2 only greys the text without changing the
                   // selected vehicle.
                   if (position == dropdownMenu.getCount()) {
                      itemView.setTextColor(ContextCompat.getColor(parkingMap.activity, R.color.colorTextExtraLightGrey))
                   }
                   else {
                      itemView.setTextColor(ContextCompat.getColor(parkingMap.activity, R.color.colorTextDarkGrey))
                      user.selectedVehicle = user.vehicles[position]
                      parkingMap.app.saveVehicleToDatabase(user.vehicles[position])
                    }
                   }
              }
             override fun onNothingSelected(adapterView: AdapterView<*>?) {
              }
      })
    }
    val goToParkBtn: View = view.find(R.id.park)
    // The button starts disabled; ParkBoxListUpdater enables it once a box is chosen.
    goToParkBtn.setEnabled(false)
    goToParkBtn.onClick({
          val box = selectedBox.element
          // Both the chosen box and the logged-in user are required; otherwise the tap does
          // nothing.
          if (box != null && lp != null) 
          { 
             ParkBoxConfirmAction(lp, this, dialog).park()
          }
       })
    // The job is stored before the timeout is posted, so the timeout and the dismiss listener can
    // find it.
    job.element = parkingMap.apiCall({ ParkingBoxesLoader(this@ChooseParkBoxContent, dialog).load() }) { boxes ->
          ParkBoxListUpdater(lp, freePlacesOutput, parkingFreeTimeOutput, parkingRemainsOutput, adapter, goToParkBtn, this@ChooseParkBoxContent, dialog).update(boxes)
       }
    // give up on the box request after 30 s without a response
    handler.postDelayed(
            { 
                // Only a job that is still running is cancelled; a finished load leaves the button
                // as the updater set it.
                if (job.element?.isActive == true) {
                   job.element?.cancel()
                   goToParkBtn.setEnabled(false)
                   parkingMap.app.showToast(R.string.no_response_err)
                }
            }, 30000L)
      // Dismissing the dialog cancels any box request that is still tied to it.
      dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dismissedDialog: DialogInterface?) {
                if ((job.element) != null) {
                   job.element!!.cancel(null)
                }
              }
      })
    return view
  }
}
