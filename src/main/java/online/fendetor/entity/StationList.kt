package online.fendetor.entity

import org.json.JSONObject

class StationList(private val js: JSONObject) {
    // Only "stations" is returned; the exact and similar lists are parsed but discarded
    val stList: List<Station>? by lazy {
        // The discarded lists are still parsed, so a bad element in them makes the whole access
        // throw.
        js.optJSONArray("exact_stations")?.let { arr -> List(arr.length()) { i -> Station(arr.getJSONObject(i)) } }
        js.optJSONArray("similar_stations")?.let { arr -> List(arr.length()) { i -> Station(arr.getJSONObject(i)) } }
        // This is null when "stations" is absent.
        js.optJSONArray("stations")?.let { arr -> List(arr.length()) { i -> Station(arr.getJSONObject(i)) } }
    }; }
