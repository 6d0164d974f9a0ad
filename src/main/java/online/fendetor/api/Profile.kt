/*
 * Exposes a user profile JSON object as typed, read-only properties, each declared through a
 * JsonPreferences delegate that is given the JSON key name. Nested data is wrapped in turn:
 * tickets and preferedTickets become arrays of ApiTicketResults.Ticket, roles become
 * ApiStartup.StartupRole, and meta becomes a Meta whose legal representative and address are
 * themselves JsonPreferences wrappers.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

class Profile(js: JSONObject) : JsonPreferences(js) {

    val firstName by JsNullableString("first_name")
    val lastName by JsNullableString("last_name")

    val birthDate: String? by JsNullableString("birth_date")
    /**
     * Unlike the nullable string fields around it, birthYear is read as a non-null Int.
     */
    val birthYear: Int by JsInt("birth_year")

    val email by JsNullableString("email")
    val phone by JsNullableString("phone")

    val language by JsNullableString("language")

    /**
     * Passes null instead of a key name, as do preferedTickets, meta and both Meta children; only
     * roles gives its key explicitly.
     */
    val tickets by JsJsonPreferencesArray(null, ApiTicketResults::Ticket)

    val preferedTickets by JsJsonPreferencesArray(null, ApiTicketResults::Ticket)

    val meta by JsNullableJsonPreferences(null, ::Meta)

    val roles by JsJsonPreferencesArray("roles", ApiStartup::StartupRole)

    class Meta(js: JSONObject) : JsonPreferences(js) {
        val legalRepresentative by JsNullableJsonPreferences(null, ::LegalRepresentative)
        val address by JsNullableJsonPreferences(null, ::Address)

        class LegalRepresentative(js: JSONObject) : JsonPreferences(js) {
            val firstName by JsNullableString("first_name")
            val lastName by JsNullableString("last_name")

            val birthDate by JsNullableString("birth_date")
            val address by JsNullableString("address")

            val email by JsNullableString("email")
            val phone by JsNullableString("phone")
        }

        class Address(js: JSONObject) : JsonPreferences(js) {
            val building by JsNullableString("building")
            val street by JsNullableString("street")
            val streetNum by JsNullableString("street_nr")
            val city by JsNullableString("city")
            val zip by JsNullableString("zip")

            val entrance by JsNullableString("entrance")
            val floor by JsNullableString("floor")
            val flat by JsNullableString("flat")
        }
    }

}
