/*
 * Supplies spinner rows for a list of years whose last element is a string resource id for a hint.
 * getCount hides that element, and customView draws it in a lighter colour whenever its index is
 * asked for. Each row is built by inflating a new layout.
 */
package online.fendetor.registration

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import online.fendetor.R

/**
 * Custom Spinner Adapter
 * to display birth years; the last entry is a hint string resource
 * and is left out of the count
 */
internal class BirthYearPickerAdapter(
    private val activity: Activity,
    resource: Int,
    private val yearList: List<Int>
) : ArrayAdapter<Int>(activity, resource, yearList) {

    /**
     * The closed spinner and its dropdown share the same row layout.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return customView(position, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return customView(position, parent)
    }

    private fun customView(position: Int, parent: ViewGroup): View {
        // A new view is inflated on every call, since convertView is never reused.
        val view: View? = activity.layoutInflater.inflate(R.layout.reg_registration_form_vehicle_picker_layout, parent, false)
        val intValue: Int = yearList[position]

        val name: TextView? = view?.findViewById<View>(R.id.name) as TextView?
        if (position == count) {
            // The hint element holds a string resource id, not a year, so it is resolved through
            // getString.
            name?.text = activity.getString(intValue)
            name?.setTextColor(ContextCompat.getColor(activity, R.color.colorTextExtraLightGrey))
        } else {
            name?.text = intValue.toString()
            name?.setTextColor(ContextCompat.getColor(activity, R.color.colorTextDarkGrey))
        }
        return view!!
    }

    override fun getCount(): Int {
        val count = super.getCount()
        // An empty list reports 0 instead of -1.
        return if (count > 0) count - 1 else count
    }
}
