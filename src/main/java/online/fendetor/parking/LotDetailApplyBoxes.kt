/*
 * Stores fetched boxes on the detail node sorted by id, clears the load job, and signals a box
 * refresh.
 */
package online.fendetor.parking

class LotDetailApplyBoxes(
	private val mode: ParkingMap.UiModeLotDetail
) {
	fun applyBoxes(details: ApiPlaceDetails) {
		mode.loadJob = null
		mode.node.boxes = details.boxes.sortedBy { it.id }
		mode.node.notifyChanged(NodeParkingDetailBig2.PAYLOAD_BOXES)
	}
}
