/*
 * Handles the lot-detail report button: logged-out or blocked users get a toast, and anyone else
 * switches the map into misuse-report mode for this lot.
 */
package online.fendetor.parking

import android.widget.ImageButton

class LotDetailReportClick(
	private val mode: ParkingMap.UiModeLotDetail,
	private val parkingLot: ParkingLot
) : (ImageButton?) -> Unit {
	/**
	 * Each of the three branches ends by re-enabling the button, if one was given.
	 */
	override fun invoke(button: ImageButton?) {
		if (mode.parkingMap.app.loggedInUser != null) {
			if (mode.parkingMap.app.isBlocked) {
				mode.parkingMap.app.showToast(online.fendetor.R.string.blocked_user_message, true)
				button?.isEnabled = true
			} else {
				mode.parkingMap.uiMode = mode.parkingMap.UiModeReportMisuse(parkingLot)
				button?.isEnabled = true
			}
		} else {
			mode.parkingMap.app.showToast(online.fendetor.R.string.misuse_not_logged)
			button?.isEnabled = true
		}
	}
}
