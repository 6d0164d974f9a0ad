/*
 * Sends a delete-user request with no body and exposes the reply's __httpCode value through a
 * nested wrapper.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

/** Calls [UrbiApi.apiDeleteUser] and wraps the server response */
class ApiDeleteUser (js:JSONObject) : JsonPreferences (js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi ) : ApiDeleteUser {
            return ApiDeleteUser(api.apiDeleteUser())
        }
    }
    /**
     * The nested wrapper is built eagerly from the same top-level JSON as the outer object.
     */
    val delUsrResp: ApiDeleteUserResponse = ApiDeleteUserResponse(js)
    class ApiDeleteUserResponse (js:JSONObject) : JsonPreferences(js) {
        val httpCode by JsInt("__httpCode")
    }
}
