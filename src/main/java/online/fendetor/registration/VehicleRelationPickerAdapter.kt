/*
 * Spinner adapter for vehicle relations whose last list entry serves as a hint. getCount hides
 * that entry. Both the selected view and every drop-down row are built by customView, which looks
 * the relation up by position and shows its name resolved from the activity's resources.
 */
package online.fendetor.registration

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import online.fendetor.R

class VehicleRelationPickerAdapter(
    private val activity: Activity,
    resource: Int,
    private val relationList: MutableList<VehicleRelation>
) : ArrayAdapter<VehicleRelation>(activity, resource, relationList) {


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return customView(position, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return customView(position, parent)
    }

    /**
     * Inflates a fresh row on each call. The name is coloured light grey only when position equals
     * count, which is the index of the hidden hint entry; every other row is dark grey.
     */
    private fun customView(position: Int, parent: ViewGroup): View {
        val inflater = activity.layoutInflater
        val row = inflater.inflate(R.layout.reg_registration_form_vehicle_picker_layout, parent, false)
        val relation = relationList[position]
        val name = row?.findViewById<TextView>(R.id.name)
        name?.text = relation.name

        if (position == count) {
            name?.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.colorTextExtraLightGrey
                )
            )
        } else {
            name?.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.colorTextDarkGrey
                )
            )
        }

        return row
    }

    override fun getCount(): Int {
        val count = super.getCount()
        // An empty list stays at zero rather than dropping to -1; with three entries the spinner
        // shows two.
        return if (count > 0) {
            // return the count-1 as the list element at count-1 is used as a hint
            count - 1
        } else count
    }
}
