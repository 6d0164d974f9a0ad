/*
 * Sends a logout request that carries the phone number, and exposes the reply's __httpCode value
 * and session string through a nested wrapper built from the same JSON.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOfNonNull
import org.json.JSONObject

/** Calls [UrbiApi.apiLogout] and wraps the server response */
class ApiLogOff (js:JSONObject) : JsonPreferences(js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, phone: String?) : ApiLogOff {
            // JSONObject.put returns the same object, so this chained call yields the filled
            // request body.
            val phoneFields = jsonObjectOfNonNull().put("phone", phone)

            return ApiLogOff(api.apiLogout(phoneFields))
        }
    }
    val logOffResponse: ApiLogOffResponse = ApiLogOffResponse(js)

    class ApiLogOffResponse (js:JSONObject) : JsonPreferences(js) {
        val httpCode by JsInt("__httpCode")
        val session by JsNullableString("session")
    }
}
