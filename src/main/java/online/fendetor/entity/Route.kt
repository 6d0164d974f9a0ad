/*
 * Wraps one route's JSON object as typed properties; the companion names the integer codes for
 * route kinds.
 */
package online.fendetor.entity

import online.fendetor.getStringOrNull
import org.json.JSONObject

class Route(val js: JSONObject) {
    companion object {
        const val typeTram = 0
        const val typeUnderground = 1
        const val typeRail = 2
        const val typeBus = 3
        const val typeFerry = 4
        const val typeCableCar = 5
        const val typeGondola = 6
        const val typeFunicular = 7
        const val typeTrolley = 50
        const val typeInterurbanBus = 51
    }
    /**
     * Read eagerly, so a missing route_id throws in the constructor; the lazy properties below
     * parse, and can throw, only on first access.
     */
    val id: Int = js.getInt("route_id")
    val shortName: String by lazy { js.getString("short_name") }
    val longName: String? by lazy { js.getStringOrNull("long_name") }
    val description: String? by lazy { js.getStringOrNull("description") }
    val type: Int by lazy { js.getInt("route_type") }
    val color: String? by lazy { js.getStringOrNull("color") }
}
