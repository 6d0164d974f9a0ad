/*
 * Keeps the chooser's selected vehicle in step with the vehicle spinner and saves each selection
 * to the app's database.
 */
package online.fendetor.parking

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView

import online.fendetor.api.Vehicle

class VehicleSpinnerListener(
	private val chooser: ChooseParkBoxContent,
	private val dialog: AlertDialog
) : AdapterView.OnItemSelectedListener {
	/**
	 * A cleared selection leaves the last chosen vehicle in place.
	 */
	override fun onNothingSelected(p0: AdapterView<*>?) = Unit
	override fun onItemSelected(
		parent: AdapterView<*>?,
		view: View?,
		position: Int,
		id: Long
	) {
		// The cast is nullable, so a null parent or item skips the update; an item of another type
		// still throws.
		val selectedItem = parent?.getItemAtPosition(position) as Vehicle?
		if (selectedItem != null) {
			chooser.user.selectedVehicle = selectedItem
			chooser.parkingMap.app.saveVehicleToDatabase(selectedItem)
		}
	}

}
