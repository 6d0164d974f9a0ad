package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOf
import org.json.JSONObject

/** Calls [UrbiApi.apiParkingCheckin]: parks the vehicle in the box of the place */
class ApiParkingCheckin(js: JSONObject) : JsonPreferences(js) {
    companion object {
        /**
         * All three ids are always sent, none is optional. A failed call throws ApiCallError.
         */
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, placeId: Long, boxId: Long, vehicleId: Long) =
            ApiParkingCheckin(api.apiParkingCheckin(jsonObjectOf(
                "place_id" to placeId,
                "box_id" to boxId,
                "vehicle_id" to vehicleId)))
    }

    /**
     * Wraps the same top-level object, so httpCode and checkout_ignored come from the reply
     * itself.
     */
    val checkinReport = CheckinReport(js)

    /**
     * A true checkoutIgnored is reported to the user (ParkingMap.handleParkingCheckin).
     */
    class CheckinReport(js: JSONObject) : JsonPreferences(js) {
        val httpCode by JsInt("__httpCode")
        val checkoutIgnored by JsBoolean("checkout_ignored")
    }
}
