/*
 * Sends a plate and a place id through UrbiApi for validation and wraps the reply, whose "valid"
 * flag gives the result.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOfNonNull

import org.json.JSONObject

class ApiPlateValidation(js: JSONObject) : JsonPreferences(js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, placeId: Long, plate: String): ApiPlateValidation {
            val json = jsonObjectOfNonNull().apply {
                put("lpn", plate)
                put("place_id", placeId)
            }
            return ApiPlateValidation(api.apiPlateValidationReport(json))
        }
    }

    /** The result of plate validation */
    val plateValidationResp = PlateValidationResp(js)

    /**
     * Result of plate validation
     */
    class PlateValidationResp(js: JSONObject) : JsonPreferences(js) {
        // Read from the reply's top-level "valid" key, because PlateValidationResp wraps the same
        // JSON object as its outer class.
        val isValid: Boolean by JsonPreferences.JsBoolean("valid")
    }
}
