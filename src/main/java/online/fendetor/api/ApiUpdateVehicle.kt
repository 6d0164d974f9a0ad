/*
 * Sends one vehicle's edited details through UrbiApi.apiUpdateVehicle and wraps the JSON that
 * comes back. The companion invoke builds the request and makes the call, while the constructor
 * only wraps JSON.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOfNonNull
import org.json.JSONObject

class ApiUpdateVehicle(js: JSONObject) : JsonPreferences(js) {
    companion object {
        operator fun invoke(api: UrbiApi,
                            vehicleId: Int,
                            lpn: String,
                            brand: String?,
                            model: String?,
                            name: String?,
                            ownership: Int?
        ): ApiUpdateVehicle {
            // vehicleId and lpn are non-null parameters, so they are always sent. brand, model,
            // name and ownership are left out when null.
            val js = jsonObjectOfNonNull().apply {
                put("vehicle_id", vehicleId)
                put("lpn",lpn )
                put("brand", brand)
                put("model", model)
                put("name", name)
                put("ownership", ownership)
            }
            return ApiUpdateVehicle(api.apiUpdateVehicle(js))
        }
    }
}
