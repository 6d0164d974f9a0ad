/*
 * Sends the SMS code to UrbiApi.api2fa and wraps the reply, which SMSCodeResponse reads again from
 * the same JSON object: the status under __httpCode, the session, the blocked flag and the roles.
 * A failed call throws ApiCallError.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOf
import org.json.JSONObject

class ApiLoginSMSAuth(js: JSONObject) : JsonPreferences(js) {
    val smsCodeResponse = SMSCodeResponse(js)

    class SMSCodeResponse(js: JSONObject) : JsonPreferences(js) {
        val httpCode: Int by JsInt("__httpCode")
        val session: String by JsString("session")
        val isBlocked: Boolean by JsBoolean("isBlocked")
        // Each element of the roles array becomes an ApiStartup.StartupRole.
        val roles: List<ApiStartup.StartupRole> by JsJsonPreferencesArray<ApiStartup.StartupRole>("roles", ApiStartup::StartupRole)
    }

    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, code: String) = ApiLoginSMSAuth(api.api2fa(jsonObjectOf("code" to code)))
    }

}
