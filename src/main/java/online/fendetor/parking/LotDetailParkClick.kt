/*
 * Handles the lot-detail park button: it disables the button, then starts box selection for the
 * lot and passes the button along.
 */
package online.fendetor.parking

import android.widget.Button

class LotDetailParkClick(
	private val mode: ParkingMap.UiModeLotDetail,
	private val parkingLot: ParkingLot
) : (Button?) -> Unit {
	override fun invoke(button: Button?) {
		button?.isEnabled = false
		mode.parkingMap.chooseParkBox(parkingLot, button)
	}
}
