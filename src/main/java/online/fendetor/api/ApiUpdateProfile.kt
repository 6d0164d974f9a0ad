/*
 * Sends a profile update and wraps the reply. The companion invoke gathers the personal fields
 * into a JSON request and uses setMetaJson to nest the four address parts under meta.address. It
 * posts the request through UrbiApi.apiUpdateProfile and wraps the returned JSON. That same JSON
 * is read a second time as a ProfileResponse to get the HTTP code and the roles list.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.jsonObjectOf
import online.fendetor.jsonObjectOfNonNull
import org.json.JSONObject

/**
 * Update profile first_name last_name etc
 */
class ApiUpdateProfile(js: JSONObject) : JsonPreferences(js) {
    companion object {
        operator fun invoke(api: UrbiApi,
                            isResident: Boolean,
                            firstName: String?,
                            lastName: String?,
                            birthDate: String?,
                            birthYear: Int?,
                            email: String?,
                            phone: String?,
                            street: String?,
                            streetNum: String?,
                            floor: String?,
                            flat: String?): ApiUpdateProfile {
            // Because the object comes from jsonObjectOfNonNull, a null argument leaves its key
            // out of the request. required_resident is a non-null Boolean, so it is present on
            // every call.
            val js = jsonObjectOfNonNull().apply {
                put("first_name", firstName)
                put("last_name", lastName)
                put("birth_date", birthDate)
                put("birth_year", birthYear)
                put("email", email)
                put("phone", phone)
                put("required_resident", isResident)
                put("meta", setMetaJson(street, streetNum, floor, flat))
            }
            return ApiUpdateProfile(api.apiUpdateProfile(js))
        }
        private fun setMetaJson(street: String?, streetNum: String?, floor: String?, flat: String?): JSONObject {
            val addr = jsonObjectOfNonNull().apply {    // filter null values
                put("street", street)
                put("street_nr", streetNum)
                put("floor", floor)
                put("flat", flat)
            }
            // meta is put on every update and always holds an address object, even when street,
            // streetNum, floor and flat are all null.
            return jsonObjectOf().apply {
                put("address", addr)
            }
        }
    }
    /**
     * This is built eagerly from the same JSONObject as the enclosing wrapper, so its keys come
     * from the top level of the update reply.
     */
    val profileUpdateResponse = ProfileResponse(js)
    class ProfileResponse(js: JSONObject) : JsonPreferences(js) {
        val httpCode by JsInt("__httpCode")
        // Each role is wrapped as ApiStartup.StartupRole, so these roles are parsed with the same
        // shape as the startup roles.
        val roles by JsJsonPreferencesArray("roles") { ApiStartup.StartupRole(it) }
    }
}
