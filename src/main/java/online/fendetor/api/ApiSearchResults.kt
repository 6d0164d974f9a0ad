/*
 * Runs a journey search and exposes the result as typed objects. invoke builds a request from the
 * organization id, station lists and limits, adds the optional time window as ISO 8601 strings,
 * and sends it through apiSearchOld. The response becomes a list of Journey objects, each holding
 * Part legs with stop, timing and trip data, whose dates are parsed only when first read.
 */
package online.fendetor.api

import java.util.Date
import online.fendetor.DateUtils
import online.fendetor.JsonPreferences
import online.fendetor.entity.GpsLocation
import online.fendetor.entity.Route
import online.fendetor.jsonObjectOf
import org.json.JSONArray
import org.json.JSONObject

class ApiSearchResults(js: JSONObject) : JsonPreferences(js) {

    class Journey(js: JSONObject) : JsonPreferences(js) {

        val tripDuration by JsInt("_trip_duration")

        val ticketId by JsNullableIntWithFallback("ticket_id")

        class Part(js: JSONObject) : JsonPreferences(js) {

            val startStopId by JsInt("start_stop_id")
            val startStopName by JsString("start_stop_name")
            // optJSONObject yields null when the key is missing or not an object, so the location
            // is then null instead of failing construction.
            val startStopGps = js.optJSONObject("start_stop_gps")
                ?.let { GpsLocation(it) }
            val startStationId by JsInt("start_station_id")
            private val startDeparture by JsString("start_departure")

            val endStopId by JsInt("end_stop_id")
            val endStopName by JsString("end_stop_name")
            val endStopCode by JsNullableString("end_stop_code")
            val endStopGps = js.optJSONObject("end_stop_gps")
                ?.let { GpsLocation(it) }
            val endStationId by JsInt("end_station_id")
            private val endArrival by JsString("end_arrival")

            val duration by JsInt("duration")

            private val tripId by JsNullableIntWithFallback("trip_id")
            val tripRouteId by JsInt("trip_route_id")
            val tripHeadsign by JsNullableString("trip_headsign")
            val tripShortName by JsNullableString("trip_short_name")
            // Copies the array into a List<Int>, so [3, 4] gives listOf(3, 4), and getInt throws
            // if an element isn't numeric; a missing trip_zones leaves the field null.
            val tripZones: List<Int>? = js.optJSONArray("trip_zones")
                ?.let { array -> List(array.length()) { array.getInt(it) } }

            val ticketId by JsNullableIntWithFallback("ticket_id")

            // Parsing waits for first access, and a null from DateUtils.parseDate turns into
            // IllegalArgumentException, so a malformed time fails when read, not when the Part is
            // built.
            val departureTimeAsDate by lazy { DateUtils.parseDate(startDeparture) ?: throw IllegalArgumentException() }
            val arrivalTimeAsDate by lazy { DateUtils.parseDate(endArrival) ?: throw IllegalArgumentException() }
            // Not filled from the JSON; it starts null and is mutable.
            var route: Route? = null

            // Only a trip_id of exactly -1 marks a walking leg; a null value counts as a ride.
            fun isWalking() = tripId == -1
        }

        val parts by JsJsonPreferencesArray {
            Part(it)
        }
    }

    val journey by JsJsonPreferencesArray {
        Journey(it)
    }

    companion object {

        @Throws(ApiCallError::class)
        operator fun invoke(
            api: UrbiApi, orgId: Int,
            searchFrom: Date?, searchTo: Date?,
            fromStations: List<Int>, toStations: List<Int>,
            maxWalkMins: Int, maxTransfers: Int, maxSearchHours: Int
        ): ApiSearchResults {
            // Station lists are sent as JSON arrays in list order, so an empty list becomes [].
            val data = jsonObjectOf(
                params = *arrayOf(
                    "org_id" to orgId,
                    "from_station_id" to JSONArray().apply { fromStations.forEach { put(it) } },
                    "to_station_id" to JSONArray().apply { toStations.forEach { put(it) } },
                    "max_walk_duration" to maxWalkMins,
                    "search_to_hours" to maxSearchHours,
                    "max_transfers" to maxTransfers
                )
            )

            // A null bound leaves its key out of the request rather than sending a null value.
            if (searchFrom != null) data.put("search_from", DateUtils.formatDateToIso8601(searchFrom))
            if (searchTo != null) data.put("search_to", DateUtils.formatDateToIso8601(searchTo))

            return ApiSearchResults(api.apiSearchOld(data))
        }
    }
}
