/*
 * Reacts to a parking check-in by warning when the checkout was ignored, then refreshing the
 * profile and the nearby lots.
 */
package online.fendetor.parking

import online.fendetor.R
import online.fendetor.api.ApiParkingCheckin

internal fun ParkingMap.handleParkingCheckin(checkin: ApiParkingCheckin) {
    if (checkin.checkinReport.checkoutIgnored) {
        val text = activity.getString(R.string.parked_response_checked_out)
        app.showToast(text, true)
    } 
    // Lots are reloaded only after the profile update succeeds; a failure only shows a toast.
    updateProfile { err ->
        if (err == null) {
            refreshParkinglotsList(
                    currLoc = lastLocation,
                    onParked = true,
                    zoom = currentZoomLevel,
                    onDone = {
                        maybeShowNextParkingTicketOrNearestLots(false, true, lastLocation)
                    }
            )
        } else {
            app.showToast(R.string.profile_update_err)
        }
    }
}
