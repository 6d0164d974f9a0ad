/*
 * Tracks the vehicle-relation spinner's selection in the screen's pickedRelation, reruns the form
 * check, and then opens the birth-year spinner, so the two pickers are shown one after the other.
 */
package online.fendetor.profile

import android.view.View
import android.widget.AdapterView
import online.fendetor.post
import online.fendetor.registration.VehicleRelation

class VehicleRelationItemListener(private val screen: ProfileModificationScreen)
    : AdapterView.OnItemSelectedListener {

    override fun onNothingSelected(parent: AdapterView<*>?) {
        screen.pickedRelation = null
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // A null parent or a null item ends in pickedRelation being set to null below.
        val relation = parent?.getItemAtPosition(position) as VehicleRelation?
        if (screen.pickerAdapter != null && position == screen.pickerAdapter!!.count) return
        if (relation != null) {
            screen.pickedRelation = relation.optionId
        } else {
            screen.pickedRelation = null
        }
        screen.formDataValidation(false)
        // Opening the birth-year spinner after a delayed post lets this selection finish first.
        post(200) {
            screen.birthYearSpinner?.performClick()
        }
    }
}
