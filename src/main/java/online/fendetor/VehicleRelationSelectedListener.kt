/*
 * Keeps the activity's pickedRelation in step with the relation spinner and revalidates the form
 * on each selection. Validation gets isResident, the create button, the current plate text and the
 * new relation. When nothing is selected, the relation is cleared without revalidating.
 */
package online.fendetor

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import kotlin.jvm.internal.Ref
import online.fendetor.registration.VehicleRelation

class VehicleRelationSelectedListener(
    private val vehicleDialog: ChooseVehicleDialogSetup,
    private val isResident: Ref.BooleanRef,
    private val createBtn: Ref.ObjectRef<Button>
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The item must be a VehicleRelation or null, and null clears pickedRelation.
        val selectedItem = parent?.getItemAtPosition(position) as VehicleRelation?
        if (selectedItem != null) {
            vehicleDialog.activity.pickedRelation = selectedItem.optionId
        } else {
            vehicleDialog.activity.pickedRelation = null
        }
        vehicleDialog.activity.formDataValidation(
            isResident.element, createBtn.element, vehicleDialog.activity.plateEt?.text.toString(),
            vehicleDialog.activity.pickedRelation
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        vehicleDialog.activity.pickedRelation = null
    }
}
