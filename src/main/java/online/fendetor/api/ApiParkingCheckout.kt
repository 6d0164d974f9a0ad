/*
 * Ends a parking checkin by sending the place, box, vehicle and checkin ids as one JSON object to
 * UrbiApi.apiParkingCheckout. No field of the reply is read; it is wrapped whole.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOf
import org.json.JSONObject

/** Calls [UrbiApi.apiParkingCheckout]: ends the checkin; the reply is wrapped as it is */
class ApiParkingCheckout(js: JSONObject) : JsonPreferences(js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, placeId: Long, boxId: Long, vehicleId: Long, checkinId: Long) =
            ApiParkingCheckout(api.apiParkingCheckout(jsonObjectOf(
                "place_id" to placeId,
                "box_id" to boxId,
                "vehicle_id" to vehicleId,
                "checkin_id" to checkinId)))
    }
}
