/*
 * Parses a GeoJSON object into features, each holding one geometry. The geometry lazily turns the
 * first coordinate ring into LatLng points, swapping GeoJSON's longitude/latitude order.
 */
package online.fendetor.parking

import com.google.android.gms.maps.model.LatLng

import online.fendetor.JsonPreferences
import online.fendetor.firstOrNull
import online.fendetor.map

import org.json.JSONArray
import org.json.JSONObject

class GeoJson(js: JSONObject) : JsonPreferences(js) {
    val features: List<Feature> by JsJsonPreferencesArray(creator = ::Feature)

    class Feature(js: JSONObject) : JsonPreferences(js) {
        val geometry: Geometry by JsJsonPreferences(creator = ::Geometry)

        class Geometry(js: JSONObject) : JsonPreferences(js) {
            private val coordinates: JSONArray by JsJSONArray()

            // Points of the first ring, GeoJSON stores them as [lon, lat]
            val points by lazy {
                (coordinates.firstOrNull() as JSONArray?)?.map {
                    val point = it as JSONArray
                    // For example, [14.4, 50.1] becomes LatLng(50.1, 14.4); an empty coordinates
                    // array yields an empty list.
                    LatLng(point.getDouble(1), point.getDouble(0))
                } ?: listOf()
            }
        }
    }
}
