/*
 * Reacts to the lot detail opening or closing: it refreshes search and bottom-adapter state, then
 * loads boxes when checked or cancels any pending load.
 */
package online.fendetor.parking

class LotDetailToggle(
	private val mode: ParkingMap.UiModeLotDetail
) : (Boolean) -> Unit {
	override fun invoke(checked: Boolean) {
		mode.parkingMap.manageSearchNode()
		mode.parkingMap.activity.setBottomAdapterMode(mode.bottomAdapterMode)
		if (checked) {
			mode.loadBoxes()
		} else {
			mode.loadJob?.cancel()
			mode.loadJob = null
		}
	}
}
