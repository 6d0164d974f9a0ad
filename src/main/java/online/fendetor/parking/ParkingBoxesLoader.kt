/*
 * Fetches the chosen lot's boxes through the app API and wraps them in ApiPlaceDetails.
 */
package online.fendetor.parking

import android.app.AlertDialog

class ParkingBoxesLoader(private val chooser: ChooseParkBoxContent, private val dialog: AlertDialog) {
    suspend fun load(): ApiPlaceDetails {
        return ApiPlaceDetails(chooser.parkingMap.app.api.getParkingBoxes(chooser.parkingLot.id))
    }
}
