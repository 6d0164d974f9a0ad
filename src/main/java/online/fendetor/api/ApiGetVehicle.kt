/*
 * Requests one vehicle by its id and wraps the JSON reply, with invoke running the call.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

/** Calls [UrbiApi.apiGetVehicle] and wraps the server response */

class ApiGetVehicle (js:JSONObject) : JsonPreferences (js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, vehicleId: Int) : ApiGetVehicle {
            return ApiGetVehicle(api.apiGetVehicle(vehicleId))
        }
    }
    /**
     * The JsJsonPreferences delegate produces the Vehicle, using the Vehicle constructor reference
     * as its creator.
     */
    val vehicle by JsJsonPreferences(creator=::Vehicle)
}
