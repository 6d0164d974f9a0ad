/*
 * Requests the profile with no arguments, and invoke runs the call while the constructor only
 * wraps existing JSON.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

/** Calls [UrbiApi.apiGetProfile] and wraps the server response */
class ApiGetProfile ( js:JSONObject) : JsonPreferences (js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi ) : ApiGetProfile {
            return ApiGetProfile(api.apiGetProfile())
        }
    }
    /**
     * Profile reads the same top-level JSON as this wrapper.
     */
    val profile: Profile = Profile(js)
}
