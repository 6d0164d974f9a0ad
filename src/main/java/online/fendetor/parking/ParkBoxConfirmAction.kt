/*
 * Decides what happens when the user confirms a parking box: invoking this object calls park,
 * which reads the selected box from the chooser and wraps it in a ChooseParkBoxConfirmAction. That
 * action runs only when the GPS service is running and the app is not blocked. A non-resident with
 * no time left is first asked to confirm in a dialog.
 */
package online.fendetor.parking

import android.app.AlertDialog
import online.fendetor.LoggedInUser
import online.fendetor.R

class ParkBoxConfirmAction(private val usr: LoggedInUser?, val chooser: ChooseParkBoxContent, val dialog: AlertDialog) :
    () -> Unit {
    override fun invoke() {
        park()
    }

    fun park() {
        // Parking is only expected after a box has been picked; with no selection this throws
        // instead of parking.
        val box = chooser.selectedBox.element
                ?: throw IllegalStateException("box??")
        val action = ChooseParkBoxConfirmAction(this, box)
         if (chooser.parkingMap.app.isGpsServiceRunning()) {
            if (chooser.parkingMap.app.isBlocked) {
                chooser.parkingMap.app.showToast(R.string.blocked_user_message, true)
            } else {
                // A null user makes this comparison false, so the time check is skipped, as it is
                // for residents.
                if (usr?.isResident() == false) {
                    // The remaining seconds were stored by the list updater or refresher, e.g. 0
                    // or -30 opens the warning dialog while 120 parks at once.
                    if (chooser.remainingTimeSec.element <= 0 && chooser.remainingTimeSec.element != Int.MAX_VALUE) {
                        chooser.parkingMap.activity.dialogOkCancel(
                            title = 0, message = R.string.info_park_bad_conditions,
                            okText = R.string.park_anyway,
                            onOkClicked = ChooseParkBoxRunAction(
                                action
                            )

                        )
                        return
                    }
                }
                action()
            }
        } else {
             chooser.parkingMap.activity.showGpsSnackbar()
        }
    }

}
