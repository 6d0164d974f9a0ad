package online.fendetor.parking

class LotDetailSmall2FetchBoxes(
	private val mode: ParkingMap.UiModeLotDetailSMall2
) {
	/**
	 * Blocking call to the API for this lot's boxes, wrapped as place details.
	 */
	fun fetch(): ApiPlaceDetails = ApiPlaceDetails(mode.parkingMap.app.api.getParkingBoxes(mode.parkingLot.id))
}
