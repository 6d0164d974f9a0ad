/*
 * Submits an SMS confirmation code and exposes the reply's __httpCode value through a nested
 * wrapper built from the same JSON.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOf
import org.json.JSONObject

/** Calls [UrbiApi.apiPhoneSmsConfirmation] with the SMS validation code and wraps the server response */
class ApiLoginPhoneChangeSMSAuth (js:JSONObject) : JsonPreferences (js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, code: String) : ApiLoginPhoneChangeSMSAuth {
            // The code parameter is non-nullable, so the body built with jsonObjectOf always
            // carries the code key.
            return ApiLoginPhoneChangeSMSAuth(api.apiPhoneSmsConfirmation(jsonObjectOf("code" to code)))
        }
    }
    /**
     * The wrapper is built eagerly when the outer object is constructed.
     */
    val smsCodeResponse: PhoneChangeResponse = PhoneChangeResponse(js)
    class PhoneChangeResponse(js:JSONObject) : JsonPreferences (js) {
        val httpCode by JsInt("__httpCode")
    }
}
