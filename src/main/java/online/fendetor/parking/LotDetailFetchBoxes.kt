/*
 * Fetches the current lot's boxes through the app's API and wraps them in ApiPlaceDetails.
 */
package online.fendetor.parking

class LotDetailFetchBoxes(
	private val mode: ParkingMap.UiModeLotDetail
) {
	fun fetch(): ApiPlaceDetails = ApiPlaceDetails(mode.parkingMap.app.api.getParkingBoxes(mode.parkingLot.id))
}
