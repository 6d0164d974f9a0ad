/*
 * Exposes a vehicle's JSON fields as read-only properties delegated to JsonPreferences helpers;
 * brand, model and name may be null.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences

import org.json.JSONObject

class Vehicle(js: JSONObject) : JsonPreferences(js) {

    /**
     * Only this delegate is given its key explicitly.
     */
    val vehicleId: Long by JsLong("vehicle_id")
    val lpn: String by JsString()
    val brand: String? by JsNullableString()
    val model: String? by JsNullableString()
    val name: String? by JsNullableString()
    val ownership: Int by JsInt()


}
