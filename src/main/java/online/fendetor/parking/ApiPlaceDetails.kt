/*
 * Reads place details from JSON through the JsonPreferences property delegates: the list of
 * parking boxes, the free interval, the user and the blocked flag. Each box also derives an
 * occupancy date and a map center from its own fields on first access.
 */
package online.fendetor.parking

import com.google.android.gms.maps.model.LatLng

import java.util.Date

import online.fendetor.DateUtils
import online.fendetor.JsonPreferences

import org.json.JSONObject

class ApiPlaceDetails(js: JSONObject) : JsonPreferences(js) {

  class ParkingBox(js: JSONObject) : JsonPreferences(js) {
    val id: Long by JsLong("box_id")
    val placeId: Long by JsLong("place_id")
    val number: String by JsString()
    val notes: String? by JsNullableString()
    val description: String? by JsNullableString()
    val available: Boolean by JsBoolean()
    val occupiedBy: String? by JsNullableString("occupied_by")
    val occupiedTo: String? by JsNullableString("occupied_to")
    val geoJson: GeoJson? by JsNullableJsonPreferences { GeoJson(it) }

    val occupiedToAsDate by lazy {
      // Null when occupied_to is absent. If the string fails to parse, the exception is thrown on
      // first access, not during construction.
      occupiedTo?.let { occupiedTo -> DateUtils.parseDate(occupiedTo) ?: throw IllegalArgumentException() }
    }

    // Average of the points of the first feature's geometry.
    val center: LatLng? by lazy {
      // Points (0,0) and (2,4) give LatLng(1,2). A null at any link gives null, and an empty
      // points list gives NaN coordinates.
      geoJson
          ?.features
          ?.firstOrNull()
          ?.geometry
          ?.points
          ?.let { points ->
            LatLng(points.map { it.latitude }.average(), points.map { it.longitude }.average())
          }
    }

  }

  class User(js: JSONObject) : JsonPreferences(js) {
    val remains: Int by JsNullableIntWithFallback(fallback = Int.MAX_VALUE)
  }

  val boxes: List<ParkingBox> by JsJsonPreferencesArray { ParkingBox(it) }
  val freeHours: String? by JsNullableString("free_interval")
  val user: User by JsJsonPreferences { User(it) }
  val isBlocked by JsBoolean("isBlocked")

}
