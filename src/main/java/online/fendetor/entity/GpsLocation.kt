package online.fendetor.entity

import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONObject

data class GpsLocation(val lon: Double, val lat: Double) {
    /**
     * Lon comes first, matching the primary constructor. This throws JSONException if either key
     * is missing or not numeric.
     */
    constructor(js: JSONObject) : this(js.getDouble("lon"), js.getDouble("lat"))

    // Great-circle distance in kilometres (spherical law of cosines, its rounding above 1 cut
    // back so a place's distance to itself is 0, not NaN; degrees -> statute miles -> km)
    fun distanceTo(l: GpsLocation): Double =
        Math.toDegrees(acos((sin(Math.toRadians(lat)) * sin(Math.toRadians(l.lat)) +
                cos(Math.toRadians(lat)) * cos(Math.toRadians(l.lat)) *
                cos(Math.toRadians(lon - l.lon))).coerceAtMost(1.0))) * 60 * 1.1515 * 1.609344
}
