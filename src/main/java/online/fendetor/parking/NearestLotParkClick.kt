/*
 * Handles the nearest-lot park button: a blocked user gets a toast and the button stays enabled;
 * otherwise the button is disabled and box selection starts.
 */
package online.fendetor.parking

import android.widget.Button

class NearestLotParkClick(
	private val mode: ParkingMap.UiModeNearestLot,
	private val parkingLot: ParkingLot
) : (Button?) -> Unit {
	override fun invoke(button: Button?) {
		when {
			mode.parkingMap.app.isBlocked -> {
				mode.parkingMap.app.showToast(online.fendetor.R.string.blocked_user_message, true)
				button?.isEnabled = true
			}
			else -> {
				button?.isEnabled = false
				mode.parkingMap.chooseParkBox(parkingLot, button)
			}
		}
	}
}
