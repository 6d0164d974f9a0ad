/*
 * Spinner adapter for the vehicle list, showing each vehicle's lpn. The last list entry is a
 * placeholder: getCount hides it, and the greyed-out row colour is chosen by comparing a position
 * with that reduced count.
 */
package online.fendetor.parking

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import online.fendetor.R
import online.fendetor.api.Vehicle

class VehiclePickerAdapter(private val activity: Activity, resource: Int, private val vList: List<Vehicle>) : ArrayAdapter<Vehicle>(activity,resource,vList) {
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    return customView(position, parent)
  }
  override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
    return customView(position, parent)
  }
  private fun customView(position: Int, parent: ViewGroup): View {
    // A new row is inflated on every call, and convertView is not reused. The same layout serves
    // both the closed spinner and its drop-down.
    val view = activity.getLayoutInflater().inflate(R.layout.reg_registration_form_vehicle_picker_layout, parent, false)
    val vehicle: Vehicle = vList.get(position)
    val userName: TextView? = if (view != null) view.findViewById<TextView>(R.id.name) else null
    if ((userName != null)) {
      (userName).setText(vehicle.lpn)
    }
    // the trailing placeholder entry is drawn greyed out
    if ((position == getCount())) {
      if ((userName != null)) {
        (userName).setTextColor(ContextCompat.getColor(activity, R.color.colorTextExtraLightGrey))
      }
    } else 
    { 
       if ((userName != null)) { 
          (userName).setTextColor(ContextCompat.getColor(activity, R.color.colorTextDarkGrey)) 
       } 
    }
    return view
  }
  // hides the trailing placeholder entry from the count
  override fun getCount(): Int {
    val count: Int = super.getCount()
    // Three entries report 2, and an empty list stays at 0 instead of going negative.
    return if (count > 0) (count - 1) else count
  }
}
