/*
 * Parses one organisation's ticket list into typed views. The companion invoke fetches the raw
 * JSON through UrbiApi.apiGetTicketsOld and wraps it. The three array properties then turn each
 * element into a Ticket, Zone or TicketCategory, and those types read their own keys through
 * JsonPreferences delegates.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

/**
 * Whole list of tickets
 */
class ApiTicketResults(js: JSONObject) : JsonPreferences(js) {
    companion object {
        /**
         * Calling ApiTicketResults(api, orgId) makes the network request here. Passing a
         * JSONObject directly to the constructor only wraps JSON that is already held.
         */
        operator fun invoke(api: UrbiApi, orgId: Int) = ApiTicketResults(api.apiGetTicketsOld(orgId))
    }
    class Ticket(js: JSONObject) : JsonPreferences(js) {
        val ticketId by JsInt("ticket_id")
        val priority by JsInt("priority")
        val preferred by JsNullableIntWithFallback("preferred")
        val category by JsNullableIntWithFallback("category")
        val ticketType by JsInt("ticket_id")
        val ticketName by JsString("name")
        /**
         * This is a plain property, not a delegate, and it is set once when the Ticket is built.
         * org.json's optJSONObject returns null when name_i18n is missing or is not an object.
         */
        val ticketNameTrans = js.optJSONObject("name_i18n")
        val description by JsNullableString("description")
        val price by JsDouble("price")
        val currency by JsString("currency")
        val duration by JsNullableIntWithFallback("time_duration")
        val zonesCount by JsNullableIntWithFallback("zones_count")
        val smsSendTo by JsNullableString("sms_send_to")
        val smsText by JsNullableString("sms_text")
    }
    class Zone(js: JSONObject) : JsonPreferences(js) {
        val zoneId by JsInt("zone_id")
        val zoneName by JsString("zone_name")
        val description by JsNullableString("zone_description")
    }
    class TicketCategory(js: JSONObject) : JsonPreferences(js) {
        val categoryId by JsInt("category_id")
        val categoryName by JsString("category_name")
        val description by JsNullableString("category_description")
        val icon by JsInt("category_icon")
    }
    /**
     * These array delegates are given no key, whereas ProfileResponse.roles names its key
     * explicitly.
     */
    val tickets by JsJsonPreferencesArray { Ticket(it) }
    val zones by JsJsonPreferencesArray { Zone(it) }
    val categories by JsonPreferences.JsJsonPreferencesArray { TicketCategory(it) }
}
