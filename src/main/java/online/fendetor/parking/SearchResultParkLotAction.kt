/*
 * Selects the tapped search-result lot on the map, then refreshes the search node's state.
 */
package online.fendetor.parking

class SearchResultParkLotAction(
	private val pl: ParkingLot,
	private val mode: ParkingMap.UiModeSearchResultList,
	private val lots: List<ParkingLot>
) : () -> Unit {
	override fun invoke() {
		mode.parkingMap.selectParkLot(pl)
		mode.parkingMap.manageSearchNode()
	}
}
