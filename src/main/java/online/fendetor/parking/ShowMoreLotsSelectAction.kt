/*
 * Selects a lot picked from the more-lots list, then refreshes the search node.
 */
package online.fendetor.parking

class ShowMoreLotsSelectAction(
	private val pl: ParkingLot,
	private val mode: ParkingMap.UiModeShowMoreLots
) : () -> Unit {
	override fun invoke() {
		mode.parkingMap.selectParkLot(pl)
		mode.parkingMap.manageSearchNode()
	}
}
