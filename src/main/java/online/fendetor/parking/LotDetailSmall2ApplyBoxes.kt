package online.fendetor.parking

class LotDetailSmall2ApplyBoxes(
	private val mode: ParkingMap.UiModeLotDetailSMall2
) {
	fun applyBoxes(details: ApiPlaceDetails) {
		// Clears the job first, marking the load as finished before the detail node is updated.
		mode.loadJob = null
		(mode.node as NodeParkingDetailBig2).boxes = details.boxes.sortedBy { it.id }
		(mode.node as NodeParkingDetailBig2).notifyChanged(10)
	}
}
