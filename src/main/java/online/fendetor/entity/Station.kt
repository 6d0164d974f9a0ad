/*
 * Wraps one station's JSON object, exposing its fields through JsonPreferences delegates keyed by
 * JSON names.
 */
package online.fendetor.entity

import online.fendetor.JsonPreferences
import org.json.JSONObject

class Station(js: JSONObject) : JsonPreferences(js) {
    val stationId: Int by JsInt("station_id")
    val stationName: String by JsString("name")
    val cityId: Int by JsInt("city_id")
    val cityName: String? by JsNullableString("city_name")
    val stationDesc: String? by JsNullableString("description")
    val tripsCount: Int by JsInt("trips_count")
    val stationType: Int by JsInt("station_type")
    /**
     * Built during construction: null when "gps" is absent or not an object, and a missing lon or
     * lat throws.
     */
    val gps: GpsLocation? = js.optJSONObject("gps")?.let { GpsLocation(it) }
}
