package online.fendetor.api

import online.fendetor.JsonPreferences
import online.fendetor.parking.ApiPlaceDetails
import online.fendetor.parking.ApiPlaces

import org.json.JSONObject

class ApiParkingTicketsUsable(js: JSONObject) : JsonPreferences(js) {
    companion object {
        @Throws(ApiCallError::class)
        operator fun invoke(api: UrbiApi) = ApiParkingTicketsUsable(api.apiParkingGetTicketsInfo())
    }

    /** The user's active checkins */
    val checkins: List<ParkingTicket> by JsonPreferences.JsJsonPreferencesArray("checkins", ::ParkingTicket)

    class ParkingTicket(js: JSONObject) : JsonPreferences(js) {
        // A null key reads the child object named after the property ("place").
        val place: ApiPlaces.Place by JsonPreferences.JsJsonPreferences(null, ApiPlaces::Place)
        // Same as place: box is read from the "box" child.
        val box: ApiPlaceDetails.ParkingBox by JsonPreferences.JsJsonPreferences(null, ApiPlaceDetails::ParkingBox)
        val validTo: String by JsonPreferences.JsString("valid_to")
        val validFrom: String by JsonPreferences.JsString("valid_from")
        // Vehicle is also read from its child, "vehicle".
        val vehicle: Vehicle by JsonPreferences.JsJsonPreferences(null, ::Vehicle)
        val checkinId: Long by JsonPreferences.JsLong("checkin_id")
    }
}
