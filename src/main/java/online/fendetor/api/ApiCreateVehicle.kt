/*
 * Builds a create-vehicle request body from five optional fields and turns the server's JSON reply
 * into an ApiCreateVehicle.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOfNonNull
import org.json.JSONObject

/** Calls [UrbiApi.apiCreateVehicle] and wraps the server response */

class ApiCreateVehicle (js:JSONObject) : JsonPreferences (js) {
    companion object {
        /**
         * The operator invoke lets callers write ApiCreateVehicle(api, ...) to run the request,
         * while the primary constructor only wraps existing JSON.
         */
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, lpn:String?, brand:String?, model:String?, name:String?, ownership:Int? ) : ApiCreateVehicle {
            // All five arguments may be null, and any ApiCallError from apiCreateVehicle reaches
            // the caller uncaught.
            val fields = jsonObjectOfNonNull()
            fields.put("lpn", lpn)
            fields.put("brand", brand)
            fields.put("model", model)
            fields.put("name", name)
            fields.put("ownership", ownership)
            return ApiCreateVehicle(api.apiCreateVehicle(fields))
        }
    }
}
