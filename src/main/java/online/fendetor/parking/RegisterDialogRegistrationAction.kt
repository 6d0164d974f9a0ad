/*
 * Starts the activity's registration flow from the registration dialog.
 */
package online.fendetor.parking

class RegisterDialogRegistrationAction(
	private val mode: ParkingMap.UiModeRegisterDialog
) : () -> Unit {
	override fun invoke() {
		mode.parkingMap.activity.showRegistrationFlow()
	}
}
