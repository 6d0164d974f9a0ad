/*
 * Builds a Route for each entry of the "routes" array on first access, keeping array order.
 */
package online.fendetor.entity

import org.json.JSONObject

class RouteList(val js: JSONObject) {
    val routes: List<Route> by lazy { 
        js.getJSONArray("routes").let { arr -> List(arr.length()) { i -> Route(arr.getJSONObject(i)) } } }; }
