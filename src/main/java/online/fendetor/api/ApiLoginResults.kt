package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOfNonNull
import org.json.JSONObject

/** Calls [UrbiApi.apiLogin] (phone, or e-mail and password) and wraps the server response */
class ApiLoginResults(js: JSONObject) : JsonPreferences(js) {
    companion object {
        /**
         * Missing values are left out of the request; a password is sent only as
         * [UrbiApi.encryptPassword] gives it.
         */
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, email: String? = null, phoneNum: String? = null, password: String? = null) =
            ApiLoginResults(api.apiLogin(jsonObjectOfNonNull(
                "email" to email,
                "phone" to phoneNum,
                "password" to password?.let { UrbiApi.encryptPassword(it) })))
    }

    /**
     * Wraps the same JSON object as the outer result, so the phone-login fields are read from the
     * top level of the reply.
     */
    val phoneLoginResponse = PhoneLoginResponse(js)

    /**
     * 200 when the phone belongs to an account, 202 when it does not yet; timeout is the ISO 8601
     * time until which the SMS code is valid.
     */
    class PhoneLoginResponse(js: JSONObject) : JsonPreferences(js) {
        val httpCode by JsInt("__httpCode")
        val timeout by JsNullableString("timeout")
    }
}
