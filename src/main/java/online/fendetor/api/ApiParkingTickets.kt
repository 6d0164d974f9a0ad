/*
 * Fetches the user's parking tickets through UrbiApi and wraps the reply; the "tickets" array in
 * that JSON becomes a list of UserTicket objects built with the UserTicket constructor.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences

import org.json.JSONObject

class ApiParkingTickets(js: JSONObject) : JsonPreferences(js) {
    companion object {
        /**
         * Lets callers write ApiParkingTickets(api); an ApiCallError raised by the fetch
         * propagates, since nothing here catches it.
         */
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi) = ApiParkingTickets(api.apiParkingTickets())
    }

    /** Parking tickets */
    val parkingTickets: List<UserTicket> by JsonPreferences.JsJsonPreferencesArray("tickets", ::UserTicket)

    class UserTicket(js: JSONObject) : JsonPreferences(js) {
        val userTicketId: Long by JsonPreferences.JsLong("user_ticket_id")
        val ticketId: Long by JsonPreferences.JsLong("ticket_id")
        // Timestamps are kept as the raw strings from the response, with no parsing or time-zone
        // handling here.
        val purchasedAt: String by JsonPreferences.JsString("purchased_at")
        val activatedAt: String by JsonPreferences.JsString("activated_at")
        val validFrom: String by JsonPreferences.JsString("valid_from")
        val validTo: String by JsonPreferences.JsString("valid_to")
        val placeId: Long by JsonPreferences.JsLong("place_id")
        val boxId: Long by JsonPreferences.JsLong("box_id")
        val vehicleId: Long by JsonPreferences.JsLong("vehicle_id")
    }
}
