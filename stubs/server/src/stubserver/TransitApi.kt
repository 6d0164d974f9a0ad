// Backend stand-in: the core API's older transit routes (api/ApiTicketResults.kt,
// api/ApiSearchResults.kt): an organisation's ticket catalogue, and journeys between stations
// computed from the small timetable in stubs/server/transit.json (direct trips, and with
// max_transfers >= 1 also one change at a shared station).
package stubserver

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

private class Station(js: JSONObject) {
    val id = js.getInt("station_id")
    val name = js.getString("name")
    val zone = js.getInt("zone")
    val gps: JSONObject = JSONObject().put("lon", js.getDouble("lon")).put("lat", js.getDouble("lat"))
}

private class Line(val js: JSONObject) {
    val id = js.getInt("route_id")
    val stops = js.getJSONArray("stops").let { a -> List(a.length()) { a.getJSONArray(it).let { s -> s.getInt(0) to s.getInt(1) } } }
    val first = LocalTime.parse(js.getString("first")).toSecondOfDay() / 60
    val last = LocalTime.parse(js.getString("last")).toSecondOfDay() / 60
    val every = js.getInt("every")
}

/** One ride on [line]'s trip [trip] from its stop [i] to its stop [j]. */
private class Leg(val line: Line, val trip: Int, val i: Int, val j: Int, val dep: Long, val arr: Long)

private class Org(val js: JSONObject) {
    val stations = js.getJSONArray("stations").let { a -> List(a.length()) { Station(a.getJSONObject(it)) } }.associateBy { it.id }
    val lines = js.getJSONArray("lines").let { a -> List(a.length()) { Line(a.getJSONObject(it)) } }

    /** Every leg departing within [from, to]. */
    fun legs(from: Long, to: Long): List<Leg> {
        val result = ArrayList<Leg>()
        var day = LocalDate.ofInstant(Instant.ofEpochMilli(from), Store.zone).minusDays(1)
        while (day.atStartOfDay(Store.zone).toInstant().toEpochMilli() <= to) {
            val base = day.atStartOfDay(Store.zone).toInstant().toEpochMilli()
            for (line in lines) for (m in line.first..line.last step line.every) for (i in line.stops.indices) for (j in i + 1 until line.stops.size) {
                val dep = base + (m + line.stops[i].second) * 60_000L
                if (dep in from..to) result += Leg(line, line.id * 10_000 + m, i, j, dep, base + (m + line.stops[j].second) * 60_000L)
            }
            day = day.plusDays(1)
        }
        return result
    }

    fun zones(l: Leg) = (l.i..l.j).map { stations.getValue(l.line.stops[it].first).zone }
}

private val orgs by lazy { JSONObject(File("stubs/server/transit.json").readText()).getJSONObject("orgs") }
private val localFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx").withZone(Store.zone)
private val inFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXX")

private fun org(id: Long) = orgs.optJSONObject(id.toString())?.let(::Org) ?: throw ApiError(404, "Organisation not found")

private fun time(s: String?) = s?.let {
    try { OffsetDateTime.parse(it, inFormat).toInstant().toEpochMilli() } catch (e: Exception) { throw ApiError(400, "Invalid date $it") }
}

private fun ids(a: JSONArray?) = a?.let { List(it.length()) { i -> it.optInt(i) } }?.toSet().orEmpty()

/** The cheapest adult ticket (category 1) that lasts the journey and covers its zones, else null. */
private fun ticketFor(o: Org, minutes: Long, zones: Int): Any {
    val t = o.js.getJSONArray("tickets").let { a -> List(a.length()) { a.getJSONObject(it) } }
        .filter { it.optInt("category") == 1 && it.optInt("time_duration") >= minutes && it.optInt("zones_count") >= zones }
        .minByOrNull { it.optDouble("price") }
    return t?.getInt("ticket_id") ?: JSONObject.NULL
}

private fun part(o: Org, l: Leg, ticket: Any): JSONObject {
    val a = o.stations.getValue(l.line.stops[l.i].first)
    val b = o.stations.getValue(l.line.stops[l.j].first)
    return JSONObject().put("start_stop_id", a.id).put("start_stop_name", a.name).put("start_stop_gps", a.gps)
        .put("start_station_id", a.id).put("start_departure", localFormat.format(Instant.ofEpochMilli(l.dep)))
        .put("end_stop_id", b.id).put("end_stop_name", b.name).put("end_stop_code", JSONObject.NULL).put("end_stop_gps", b.gps)
        .put("end_station_id", b.id).put("end_arrival", localFormat.format(Instant.ofEpochMilli(l.arr)))
        .put("duration", (l.arr - l.dep) / 60_000).put("trip_id", l.trip).put("trip_route_id", l.line.id)
        .put("trip_headsign", l.line.js.getString("headsign")).put("trip_short_name", l.line.js.getString("short_name"))
        .put("trip_zones", JSONArray(o.zones(l).distinct())).put("ticket_id", ticket)
}

val transitRoutes = listOf(
    Route("GET", "ticket/(\\d+)") {
        val o = org(id(0))
        JSONObject().put("tickets", o.js.getJSONArray("tickets")).put("zones", o.js.getJSONArray("zones"))
            .put("categories", o.js.getJSONArray("categories"))
    },
    // Journeys departing within search_from .. search_to (or search_to_hours later), earliest
    // arrival first; a change needs 2 minutes. max_walk_duration is moot: changes are at one station.
    Route("POST", "search") {
        val o = org(body.optLong("org_id"))
        val from = ids(body.optJSONArray("from_station_id"))
        val to = ids(body.optJSONArray("to_station_id"))
        if (from.isEmpty() || to.isEmpty()) throw ApiError(400, "Missing from_station_id or to_station_id")
        val start = time(body.str("search_from")) ?: Store.now()
        val end = time(body.str("search_to")) ?: (start + body.optInt("search_to_hours", 1) * 3_600_000L)
        val legs = o.legs(start, end + 3 * 3_600_000L)
        fun stop(l: Leg, k: Int) = l.line.stops[k].first
        val first = legs.filter { it.dep <= end && stop(it, it.i) in from }
        val journeys = first.filter { stop(it, it.j) in to }.map { listOf(it) }.toMutableList()
        if (body.optInt("max_transfers") >= 1) first.filter { stop(it, it.j) !in to }.forEach { a ->
            legs.filter { it.line != a.line && stop(it, it.i) == stop(a, a.j) && stop(it, it.j) in to && it.dep >= a.arr + 120_000 }
                .minByOrNull { it.arr }?.let { journeys += listOf(a, it) }
        }
        // A journey is left out when another leaves no earlier and arrives no later (with fewer changes on a tie).
        fun beats(b: List<Leg>, a: List<Leg>) = b.first().dep >= a.first().dep && b.last().arr <= a.last().arr &&
            (b.first().dep > a.first().dep || b.last().arr < a.last().arr || b.size < a.size)
        val best = journeys.filter { a -> journeys.none { beats(it, a) } }.sortedBy { it.last().arr }.take(10)
        JSONObject().put("journey", JSONArray(best.map { parts ->
            val minutes = (parts.last().arr - parts.first().dep) / 60_000
            val ticket = ticketFor(o, minutes, parts.flatMap(o::zones).distinct().size)
            JSONObject().put("_trip_duration", minutes).put("ticket_id", ticket).put("parts", JSONArray(parts.map { part(o, it, ticket) }))
        }))
    },
)
