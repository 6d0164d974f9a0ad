/*
 * Wraps the startup call's JSON in typed views: the session, account flags, per-organization role
 * lists and an optional action whose payload carries a message. The companion's invoke fetches and
 * wraps this in one step, as ApiStartup(api, useSession).
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

class ApiStartup(js: JSONObject) : JsonPreferences(js) {
    /**
     * Built from the same JSONObject the outer class holds, so both read one document.
     */
    val startupResponse = StartupResponse(js)

    class StartupResponse(js: JSONObject) : JsonPreferences(js) {
        val httpCode by JsInt("__httpCode")
        val session by JsString("session")
        val isAnonymous by JsBoolean("anonymous")
        val isBlocked by JsBoolean("isBlocked")
        val roles by JsJsonPreferencesArray("roles", ::StartupRole)
        // Nullable, so callers must handle a response that has no action.
        val action by JsNullableJsonPreferences("action", ::Action)
    }

    class StartupRole(js: JSONObject) : JsonPreferences(js) {
        val orgId by JsLong("org_id")
        val roles by JsJsonPreferencesArray("roles", ::Role)
    }

    class Role(js: JSONObject) : JsonPreferences(js) {
        val role by JsInt()
        val expirationDate by JsNullableString("expiration")
    }

    class Action(js: JSONObject) : JsonPreferences(js) {
        val actionCode by JsInt("action")
        val payload by JsJsonPreferences("payload", ::Payload)
    }

    class Payload(js: JSONObject) : JsonPreferences(js) {
        val message by JsString("message")
        val isFatal by JsBoolean("fatal")
    }

    companion object {
        /**
         * User role values are single bits, so one Int can hold several roles; for example, ADMIN
         * or DRIVER = 2 or 16 = 18. AUDITOR is bit 5 (32) and RESIDENT is bit 6 (64).
         */
        const val CLS_USR_ROLE_SYSTEM: Int = 1
        const val CLS_USR_ROLE_ADMIN: Int = 1.shl(1)
        const val CLS_USR_ROLE_POWERUSER: Int = 1.shl(2)
        const val CLS_USR_ROLE_USER: Int = 1.shl(3)
        const val CLS_USR_ROLE_DRIVER: Int = 1.shl(4)
        const val CLS_USR_ROLE_RESIDENT: Int = 1.shl(6)
        const val CLS_USR_ROLE_AUDITOR: Int = 1.shl(5)
        const val CLS_USR_ROLE_RESERVED: Int = 1.shl(7)

        const val CLS_ORG_ROLE_MANAGING: Int = 0
        const val CLS_ORG_ROLE_AGENCY: Int = 1
        const val CLS_ORG_ROLE_INTEGRATED_TRANS: Int = 2

        const val CLS_ANDROID_PLATFORM: Int = 2

        const val CLS_ACTION_UNDEFINED: Int = 0
        const val CLS_ACTION_FINISH_REG: Int = 1
        const val CLS_ACTION_SHOW_TEXT_DIALOG: Int = 2
        const val CLS_ACTION_SHOW_HTML_DIALOG: Int = 3

        /**
         * An ApiCallError from the startup call propagates, and no ApiStartup is built.
         */
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi, useSession: Boolean) = ApiStartup(api.apiStartup(useSession))
    }
}
