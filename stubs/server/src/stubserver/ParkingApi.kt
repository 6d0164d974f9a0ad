// Backend stand-in: the parking API's routes (ServerDef parkingAPI, under /v1/), written from
// api/UrbiApi.kt and its callers: places near a point and a place's boxes, vehicles, misuse
// reports with photos (multipart part "upload"), check-in and check-out, the user's tickets.
package stubserver

import org.json.JSONArray
import org.json.JSONObject

private fun multipartPart(call: Call, name: String): Photo? {
    val boundary = call.ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
    if (boundary.isNullOrEmpty()) throw ApiError(415, "Expected multipart/form-data")
    // ISO-8859-1 maps each byte to one char, so the part's bytes survive the split.
    return String(call.raw, Charsets.ISO_8859_1).split("--$boundary").drop(1).mapNotNull { chunk ->
        val split = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val head = chunk.substring(0, split)
        fun attr(k: String) = Regex(";\\s*$k=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
        if (attr("name") != name) return@mapNotNull null
        Photo(attr("filename"), Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1),
            chunk.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }.firstOrNull()
}

val parkingRoutes = listOf(
    // Longitude and latitude times 1e5, then the radius in metres; nearest first.
    Route("GET", "place/(-?\\d+)/(-?\\d+)/(\\d+)") {
        val lon = groups[0].toDouble() / 1e5
        val lat = groups[1].toDouble() / 1e5
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) throw ApiError(400, "Invalid position")
        val near = Store.places.map { it to Store.metres(lat, lon, it.lat, it.lon) }.filter { it.second <= groups[2].toDouble() }
        JSONObject().put("places", JSONArray(near.sortedBy { it.second }.map { Store.json(it.first) }))
    },
    Route("GET", "place/(\\d+)") {
        val p = Store.place(id(0))
        val remains = Store.remains(session?.user, p)
        JSONObject().put("boxes", JSONArray(p.boxes.map(Store::json))).put("free_interval", p.js.opt("free_interval") ?: JSONObject.NULL)
            .put("user", JSONObject().apply { remains?.let { put("remains", it) } }).put("isBlocked", session?.user?.blocked == true)
    },
    Route("GET", "vehicle") { JSONObject().put("vehicles", JSONArray(Store.vehicles.filter { it.user == user }.map(Store::json))) },
    Route("GET", "vehicle/(\\d+)") { JSONObject().put("vehicle", Store.json(Store.vehicle(user, id(0)))) },
    Route("POST", "vehicle") {
        val u = user
        val lpn = Store.lpnOf(body.str("lpn"))
        if (Store.vehicles.any { it.user == u && it.lpn == lpn }) throw ApiError(409, "Vehicle already registered")
        val v = Vehicle(Store.nextId(), u, lpn)
        update(v, body)
        Store.vehicles += v
        JSONObject().put("vehicle", Store.json(v))
    },
    Route("PUT", "vehicle") {
        val v = Store.vehicle(user, body.optLong("vehicle_id"))
        val lpn = Store.lpnOf(body.str("lpn") ?: v.lpn)
        if (Store.vehicles.any { it.user == v.user && it.lpn == lpn && it != v }) throw ApiError(409, "Vehicle already registered")
        update(v, body)
        v.lpn = lpn
        JSONObject().put("vehicle", Store.json(v))
    },
    Route("DELETE", "vehicle/(\\d+)") {
        val v = Store.vehicle(user, id(0))
        if (Store.active().any { it.vehicle == v }) throw ApiError(409, "The vehicle is parked")
        Store.vehicles.remove(v)
        JSONObject().put("vehicle_id", v.id)
    },
    // Valid when the plate holds a check-in in that place whose time has not run out.
    Route("PUT", "report/check") {
        val p = Store.place(body.optLong("place_id"))
        val lpn = Store.lpnOf(body.str("lpn"))
        JSONObject().put("valid", Store.active().any { it.place == p && it.vehicle.lpn == lpn && (it.to ?: Long.MAX_VALUE) > Store.now() })
    },
    Route("POST", "report") {
        val p = Store.place(body.optLong("place_id"))
        val note = body.str("note") ?: body.str("text") ?: body.str("description") ?: throw ApiError(400, "Missing note")
        val lpn = (body.str("lpn") ?: body.str("plate"))?.let(Store::lpnOf)
        val r = Report(Store.nextId(), sess, session?.user, p, lpn, note)
        Store.reports[r.id] = r
        JSONObject().put("report_id", r.id)
    },
    // Only the session that made the report adds its photos.
    Route("POST", "report/(\\d+)/jpg") {
        val r = Store.reports[id(0)]?.takeIf { it.session == session } ?: throw ApiError(404, "Report not found")
        val photo = multipartPart(this, "upload") ?: throw ApiError(400, "Missing part upload")
        if (photo.data.isEmpty()) throw ApiError(400, "Empty photo")
        r.photos += photo
        JSONObject().put("report_id", r.id).put("photos", r.photos.size).put("bytes", photo.data.size)
    },
    // Non-residents (and residents outside residential lots) get the free time left today; a box
    // taken by another vehicle is handed over and that check-in ends (checkout_ignored: true).
    Route("POST", "checkin") {
        val u = user
        if (u.blocked) throw ApiError(403, "The account is blocked")
        val p = Store.place(body.optLong("place_id"))
        val box = p.boxes.firstOrNull { it.id == body.optLong("box_id") } ?: throw ApiError(404, "Box not found")
        val v = Store.vehicle(u, body.optLong("vehicle_id"))
        if (Store.active().any { it.vehicle == v }) throw ApiError(409, "The vehicle is already parked")
        val previous = box.occupant()?.also { it.ended = Store.now() }
        val now = Store.now()
        val c = Checkin(Store.nextId(), v, p, box, now, Store.remains(u, p)?.let { now + it * 1000 })
        Store.checkins += c
        JSONObject().put("checkin", Store.json(c)).put("checkin_id", c.id).put("checkout_ignored", previous != null)
    },
    Route("DELETE", "checkin") {
        val u = user
        if (u.blocked) throw ApiError(403, "The account is blocked")
        val c = Store.active().firstOrNull {
            it.vehicle.user == u && if (body.has("checkin_id")) it.id == body.optLong("checkin_id") else it.vehicle.id == body.optLong("vehicle_id")
        } ?: throw ApiError(404, "Check-in not found")
        c.ended = Store.now()
        JSONObject().put("checkin_id", c.id)
    },
    // Always 2xx (the app repeats this call until it gets one): none for a session without a user.
    Route("GET", "checkin", open = true) {
        JSONObject().put("checkins", JSONArray(Store.active().filter { it.vehicle.user == session?.user }.map(Store::json)))
    },
    Route("GET", "user/ticket") {
        val u = user
        JSONObject().put("tickets", JSONArray(Store.checkins.filter { it.vehicle.user == u }.map {
            JSONObject().put("user_ticket_id", it.id).put("purchased_at", Store.isoZ(it.from)).put("activated_at", Store.isoZ(it.from))
                .put("valid_from", Store.isoZ(it.from)).put("valid_to", it.to?.let(Store::isoZ) ?: JSONObject.NULL)
                .put("place_id", it.place.id).put("box_id", it.box.id).put("vehicle_id", it.vehicle.id)
        }))
    },
)

/** Ownership: 0 none (not a resident's vehicle), 1 owner, 2 leasing, 3 company, 4 family. */
private fun update(v: Vehicle, b: JSONObject) {
    if (b.has("ownership")) v.ownership = b.optInt("ownership", -1).takeIf { it in 0..4 } ?: throw ApiError(400, "Invalid ownership")
    b.str("brand")?.let { v.brand = it }
    b.str("model")?.let { v.model = it }
    b.str("name")?.let { v.name = it }
}
