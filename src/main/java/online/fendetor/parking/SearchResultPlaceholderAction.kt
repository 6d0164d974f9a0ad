/*
 * Selects the given lot on the map, then refreshes the search node's state.
 */
package online.fendetor.parking

class SearchResultPlaceholderAction(
	private val pl: ParkingLot,
	private val mode: ParkingMap.UiModeSearchResultList
) : () -> Unit {
	override fun invoke() {
		mode.parkingMap.selectParkLot(pl)
		mode.parkingMap.manageSearchNode()
	}
}
