/*
 * Shows the unregistered-app toast, then lets the activity show location and GPS snackbars if
 * needed; the map's mode is left unchanged.
 */
package online.fendetor.parking

class RegisterDialogUnregisteredAction(
	private val mode: ParkingMap.UiModeRegisterDialog
) : () -> Unit {
	override fun invoke() {
		mode.parkingMap.app.showToast(online.fendetor.R.string.info_unregistered_app, true)
		mode.parkingMap.activity.maybeShowLocationSnackbar()
		mode.parkingMap.activity.maybeShowGpsSnackbar()
	}

}
