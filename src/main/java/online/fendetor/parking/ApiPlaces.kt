/*
 * Wraps a JSON payload that lists parking places. Each Place reads its fields through
 * JsonPreferences delegates, some with explicit JSON keys. It derives a map center from its first
 * GeoJson feature, maps its numeric type to a string resource, and formats free and total spaces
 * as text.
 */
package online.fendetor.parking

import com.google.android.gms.maps.model.LatLng

import online.fendetor.JsonPreferences
import online.fendetor.R

import org.json.JSONObject

class ApiPlaces(js: JSONObject) : JsonPreferences(js) {
    val places: List<Place> by JsJsonPreferencesArray(creator = ::Place)

    class Place(js: JSONObject) : JsonPreferences(js)  {
        val id: Long by JsLong("place_id")
        val type: Int by JsInt()
        val name: String by JsString()
        val address: String? by JsNullableString()
        val description: String? by JsNullableString()
        val openingHours: List<String> by JsArray("opening_hours", Any::toString)
        val freeHours: String? by JsNullableString("free_interval")
        val capacity: Int by JsNullableIntWithFallback()
        val available: Int by JsNullableIntWithFallback()

        val geoJson: GeoJson? by JsNullableJsonPreferences(creator = ::GeoJson)
        val centerLat by JsDouble("center_gps_lat")
        val centerLon by JsDouble("center_gps_lon")
        // Computed eagerly when a Place is built, so center_gps_lat and center_gps_lon are read at
        // construction, unlike the lazy center below.
        val centerDb = LatLng(centerLat, centerLon)

        /**
         * Center of [geoJson] geometry (average coordinate).
         */
        val center by lazy<LatLng?> {
            // Sums the first feature's point coordinates, then divides by the point count, so
            // points (1,2) and (3,4) give (2,3).
            val localGeoJson = geoJson ?: return@lazy null
            var latSum = 0.0
            var lonSum = 0.0
            localGeoJson.features.firstOrNull()?.geometry?.points?.forEach {
                latSum += it.latitude
                lonSum += it.longitude
            }
            // Read again after summing; when there is no first feature, center is null.
            val points = localGeoJson.features.firstOrNull()?.geometry?.points ?: return@lazy null
            LatLng(latSum / points.size, lonSum / points.size)
        }

        // Null for any type code missing from typeToStringId, such as 3.
        val typeStringId: Int?
            get() = typeToStringId[type]

        fun formatFreePlaces(): String? {
            // -1 marks an unknown count: available 12 with capacity -1 gives "12", capacity 40
            // gives "12/40", and available -1 gives null.
            val free = available.takeIf { it != -1 } ?: return null
            val total = capacity.takeIf { it != -1 }
            return if (total == null) {
                free.toString()
            } else {
                "$free/$total"
            }
        }

        companion object {
            private val typeToStringId = mapOf(
                1 to R.string.residential,
                2 to R.string.private_paid,
                4 to R.string.private_access
            )
        }
    }
}
