/*
 * Reads the push-notification check response: invoke calls the API, and the same returned object
 * feeds the nested PushCheckResponse, which reads the anonymous and blocked flags and maps each
 * roles entry to ApiStartup.StartupRole.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

class ApiPushNotificationCheck(js: JSONObject) : JsonPreferences(js) {

    class PushCheckResponse(js: JSONObject) : JsonPreferences(js) {
        val isAnonymous by JsBoolean("anonymous")
        val isBlocked by JsBoolean("isBlocked")
        val roles by JsJsonPreferencesArray("roles") {
            ApiStartup.StartupRole(it)
        }
    }

    /**
     * Built from the outer js itself, so the flags and roles are read from the top level of the
     * response.
     */
    val pushResp = PushCheckResponse(js)

    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi): ApiPushNotificationCheck {
            return ApiPushNotificationCheck(api.apiPushNotificationCheck())
        }
    }
}
