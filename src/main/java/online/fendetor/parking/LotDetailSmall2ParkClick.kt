package online.fendetor.parking

import android.widget.Button

class LotDetailSmall2ParkClick(
	private val mode: ParkingMap.UiModeLotDetailSMall2,
	private val parkingLot: ParkingLot
) : (Button?) -> Unit {
	override fun invoke(button: Button?) {
		// Disabled before choosing a box so repeated taps cannot start a second park flow.
		button?.isEnabled = false
		mode.parkingMap.chooseParkBox(parkingLot, button)
	}
}
