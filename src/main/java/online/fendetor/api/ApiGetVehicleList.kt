/*
 * Requests the vehicle list with no arguments and wraps the JSON reply, with invoke running the
 * call.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

/** Calls [UrbiApi.apiGetVehicleList] and wraps the server response */

class ApiGetVehicleList (js:JSONObject) : JsonPreferences (js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi) : ApiGetVehicleList {
            return ApiGetVehicleList(api.apiGetVehicleList())
        }
    }
    /**
     * The JsJsonPreferencesArray delegate turns the reply's array entries into Vehicle objects
     * through the creator reference.
     */
    val vehicles: List<Vehicle> by JsJsonPreferencesArray(creator=::Vehicle)
}
