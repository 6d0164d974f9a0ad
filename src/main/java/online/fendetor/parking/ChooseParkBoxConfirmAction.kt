/*
 * Parks on the captured box, but only when the chooser's user has a selected vehicle; with none,
 * the confirm dialog stays open and nothing happens.
 */
package online.fendetor.parking

class ChooseParkBoxConfirmAction(
	private val confirm: ParkBoxConfirmAction,
	private val box: ApiPlaceDetails.ParkingBox
) : () -> Unit {
	override fun invoke() {
		val vehicle = confirm.chooser.user.selectedVehicle
		if (vehicle != null) {
			confirm.dialog.dismiss()
			confirm.chooser.parkingMap.tryParkOnBox(confirm.chooser.parkingLot, box, confirm.chooser.user, vehicle)
		}
	}
}
