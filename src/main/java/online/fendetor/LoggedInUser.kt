/*
 * Bundles a user's role, profile, vehicles, selected vehicle and parking tickets, and builds
 * userJson from the profile's JSON and the vehicle array.
 */
package online.fendetor

import online.fendetor.api.ApiParkingTicketsUsable
import online.fendetor.api.Profile
import online.fendetor.api.Vehicle
import org.json.JSONArray
import org.json.JSONObject

class LoggedInUser(
    var userRole: Int,
    var isTempResident: Boolean,
    var expDate : String?,
    var profile: Profile,
    var vehicles: List<Vehicle>,
    var selectedVehicle: Vehicle?,
    var vJsonArray: JSONArray,
    var parkingTickets: List<ApiParkingTicketsUsable.ParkingTicket>
) {
    /**
     * The initializer runs once, so later reassigning profile or vJsonArray does not update
     * userJson.
     */
    var userJson: JSONObject = jsonObjectOf(
        "profile" to profile.js,
        "vehicles" to vJsonArray
    )

    // Role 64 marks a resident
    fun isResident() = userRole == 64
    /**
     * This counts the vehicles list, not vJsonArray.
     */
    fun hasMultipleVehicles() = vehicles.size > 1
}
