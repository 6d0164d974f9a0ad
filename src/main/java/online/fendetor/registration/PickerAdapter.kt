/*
 * Builds spinner rows for a list of CountryCode entries, each row showing a flag image and the
 * '+'-prefixed code. The closed spinner and its dropdown share one builder, which inflates a new
 * row on every call and logs the code it shows.
 */
package online.fendetor.registration

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import online.fendetor.App
import online.fendetor.R

internal class PickerAdapter(
    private val activity: Activity,
    resource: Int,
    private val countryList: List<CountryCode>
) : ArrayAdapter<CountryCode>(activity, resource, countryList) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return customView(position, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return customView(position, parent)
    }

    private fun customView(position: Int, parent: ViewGroup): View {
        // convertView is ignored, so recycled rows are never reused.
        val view: View? = activity.layoutInflater.inflate(R.layout.country_picker_layout, parent, false)

        // Position indexes countryList directly; unlike BirthYearPickerAdapter, no hint row is
        // hidden.
        val code = countryList[position]
        val flag: ImageView? = view?.findViewById<View>(R.id.flag) as ImageView?
        val countryCode: TextView? = view?.findViewById<View>(R.id.code) as TextView?
        flag?.setImageResource(code.countryFlag)
        countryCode?.text = code.countryCode

        // Reading countryCode performs the string lookup once more.
        // Logs once for every row that is built.
        App.log("countryInit: ${code.countryCode}")
        return view!!
    }
}
