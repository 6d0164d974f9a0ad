/*
 * Registers a push token with the backend through UrbiApi, tagged with the Android platform
 * constant, and wraps the reply.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOfNonNull

import org.json.JSONObject

class ApiPushNotification(js: JSONObject) : JsonPreferences(js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, firebaseToken: String): ApiPushNotification {
            val json = jsonObjectOfNonNull().apply {
                put("push_token", firebaseToken)
                put("platform", ApiStartup.CLS_ANDROID_PLATFORM)
            }
            return ApiPushNotification(api.apiPushTokenRegister(json))
        }
    }

    /**
     * Shares the outer object's JSON, so "__httpCode" is read from the reply's top level as an
     * Int.
     */
    val pushResp = PushNotificationResponse(js)

    class PushNotificationResponse(js: JSONObject) : JsonPreferences(js) {
        val httpCode: Int by JsonPreferences.JsInt("__httpCode")
    }
}
