/*
 * Returns the map to default mode after the registration dialog, then lets the activity show
 * location and GPS snackbars if needed.
 */
package online.fendetor.parking

class RegisterDialogDefaultModeAction(
	private val mode: ParkingMap.UiModeRegisterDialog
) : () -> Unit {
	override fun invoke() {
		mode.parkingMap.uiMode = mode.parkingMap.uiModeDefault
		mode.parkingMap.activity.maybeShowLocationSnackbar()
		mode.parkingMap.activity.maybeShowGpsSnackbar()
	}
}
