/*
 * Removes one vehicle by id through the API and wraps the returned JSON, declaring no fields of
 * its own.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

class ApiRemoveVehicle(js: JSONObject) : JsonPreferences(js) {

    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, vehicleId: Long): ApiRemoveVehicle {
            return ApiRemoveVehicle(api.apiRemoveVehicle(vehicleId))
        }
    }
}
