// Backend stand-in: its state (in memory, lost when it stops), the parking places loaded from
// stubs/server/places.json, the rules shared by the core and parking routes, and the JSON shapes
// the app reads (api/Vehicle.kt, api/Profile.kt, api/ApiStartup.kt, parking/ApiPlaces.kt,
// parking/ApiPlaceDetails.kt, api/ApiParkingTicketsUsable.kt).
package stubserver

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/** A code sent by SMS to [phone], valid until [expires]. */
class Code(val phone: String, val code: String, val expires: Long) {
    fun matches(c: String) = c == code && Store.now() < expires
}

class Session(val token: String, val installation: String) {
    var language = "sk"
    var user: User? = null
    var login: Code? = null
    var pushToken: String? = null
}

class User(val id: Long, var phone: String, val language: String) {
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var birthYear: Int? = null
    var birthDate: String? = null
    var address = JSONObject()
    var residentUntil: Long? = null
    var blocked = false
    var phoneChange: Code? = null
    /** A user whose phone is verified but whose form was never sent is not registered yet. */
    val registered get() = firstName != null && lastName != null
    val isResident get() = (residentUntil ?: 0) > Store.now()
}

class Vehicle(val id: Long, val user: User, var lpn: String) {
    var brand: String? = null
    var model: String? = null
    var name: String? = null
    var ownership = 0
}

class Place(val js: JSONObject) {
    val id = js.getLong("place_id")
    val type = js.optInt("type")
    val freeMinutes = js.optInt("free_minutes")
    val outline: List<DoubleArray> = js.getJSONArray("outline").let { a -> List(a.length()) { a.getJSONArray(it).let { p -> doubleArrayOf(p.getDouble(0), p.getDouble(1)) } } }
    val lon = outline.dropLast(1).map { it[0] }.average()
    val lat = outline.dropLast(1).map { it[1] }.average()
    val boxes: List<Box> = js.getJSONArray("boxes").let { a -> List(a.length()) { Box(this, a.getJSONObject(it)) } }
}

class Box(val place: Place, js: JSONObject) {
    val id = js.getLong("box_id")
    val number = js.getString("number")
    val lon = js.getDouble("lon")
    val lat = js.getDouble("lat")
    fun occupant() = Store.active().firstOrNull { it.box == this }
}

class Checkin(val id: Long, val vehicle: Vehicle, val place: Place, val box: Box, val from: Long, val to: Long?) {
    var ended: Long? = null
}

class Photo(val filename: String?, val type: String?, val data: ByteArray)

class Report(val id: Long, val session: Session, val user: User?, val place: Place, val lpn: String?, val note: String) {
    val photos = ArrayList<Photo>()
}

object Store {
    const val ORG_ID = 1
    const val ROLE_USER = 8
    const val ROLE_RESIDENT = 64
    /** How long an SMS code is valid: 15 minutes, or the operator's -Dstubserver.codeSeconds. */
    val codeMillis get() = (System.getProperty("stubserver.codeSeconds")?.toLong() ?: 15 * 60L) * 1000
    const val RESIDENT_DAYS = 30L
    val zone: ZoneId = ZoneId.of("Europe/Bratislava")
    private val zFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val offsetFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxx").withZone(ZoneOffset.UTC)
    private val random = SecureRandom()
    private var lastId = 1000L

    val sessions = HashMap<String, Session>()
    val users = ArrayList<User>()
    val vehicles = ArrayList<Vehicle>()
    val checkins = ArrayList<Checkin>()
    val reports = HashMap<Long, Report>()
    val places: List<Place> by lazy {
        JSONObject(File("stubs/server/places.json").readText()).getJSONArray("places").let { a -> List(a.length()) { Place(a.getJSONObject(it)) } }
    }

    fun now() = System.currentTimeMillis()
    fun nextId() = ++lastId
    /** The format of api's getDateFromJson: check-in validity and role expiry. */
    fun isoZ(ms: Long): String = zFormat.format(Instant.ofEpochMilli(ms))
    /** The format of DateUtils.parseDate: the SMS code's timeout and a box's occupied_to. */
    fun isoOffset(ms: Long): String = offsetFormat.format(Instant.ofEpochMilli(ms))

    /** A new session replaces the installation's earlier ones: one session per installation. */
    fun newSession(installation: String): Session {
        sessions.values.removeIf { it.installation == installation }
        return Session(UUID.randomUUID().toString(), installation).also { sessions[it.token] = it }
    }

    fun userByPhone(phone: String) = users.firstOrNull { it.phone == phone }

    fun phoneOf(s: String?): String =
        s?.replace(" ", "")?.takeIf { it.matches(Regex("\\+\\d{8,15}")) } ?: throw ApiError(400, "Invalid phone number")

    fun lpnOf(s: String?): String =
        s?.trim()?.uppercase()?.takeIf { it.matches(Regex("[A-Z0-9-]{3,12}")) } ?: throw ApiError(400, "Invalid licence plate")

    /** Makes a fresh 6-digit code for [phone] and sends it by SMS. */
    fun sendCode(phone: String): Code {
        val code = Code(phone, "%06d".format(random.nextInt(1_000_000)), now() + codeMillis)
        StubServer.sendSms(phone, "Your parking code is ${code.code}. It is valid until ${isoZ(code.expires)}.")
        return code
    }

    fun deleteUser(u: User) {
        checkins.filter { it.vehicle.user == u && it.ended == null }.forEach { it.ended = now() }
        vehicles.removeIf { it.user == u }
        sessions.values.filter { it.user == u }.forEach { it.user = null }
        users.remove(u)
    }

    fun active() = checkins.filter { it.ended == null }

    fun place(id: Long) = places.firstOrNull { it.id == id } ?: throw ApiError(404, "Place not found")

    fun vehicle(u: User, id: Long) = vehicles.firstOrNull { it.id == id && it.user == u } ?: throw ApiError(404, "Vehicle not found")

    /**
     * Seconds of free parking [u] has left today in [p] (its daily free_minutes less the time the
     * user's vehicles were parked there today); null means unlimited: a resident in a residential lot.
     */
    fun remains(u: User?, p: Place): Long? {
        if (u != null && u.isResident && p.type == 1) return null
        val dayStart = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val used = checkins.filter { u != null && it.vehicle.user == u && it.place == p && it.from >= dayStart }
            .sumOf { minOf(it.ended ?: now(), it.to ?: now()) - it.from }
        return max(0L, freeMinutes(p) * 60L - used / 1000)
    }

    /**
     * A lot's daily free minutes: the operator's setting `stubserver.free_minutes.<place_id>` (a
     * JVM system property, e.g. -Dstubserver.free_minutes.104=0) where set, else places.json's.
     */
    fun freeMinutes(p: Place): Long = System.getProperty("stubserver.free_minutes.${p.id}")?.toLong() ?: p.freeMinutes.toLong()

    fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dy = (lat2 - lat1) * 111_320.0
        val dx = (lon2 - lon1) * 111_320.0 * cos(Math.toRadians((lat1 + lat2) / 2))
        return sqrt(dx * dx + dy * dy)
    }

    private fun nul(v: Any?) = v ?: JSONObject.NULL

    fun roles(u: User?) = JSONArray().apply {
        if (u == null) return@apply
        val list = JSONArray().put(JSONObject().put("role", ROLE_USER).put("expiration", JSONObject.NULL))
        if (u.isResident) list.put(JSONObject().put("role", ROLE_RESIDENT).put("expiration", isoZ(u.residentUntil!!)))
        put(JSONObject().put("org_id", ORG_ID).put("roles", list))
    }

    fun profile(u: User): JSONObject = JSONObject().put("first_name", nul(u.firstName)).put("last_name", nul(u.lastName))
        .put("birth_date", nul(u.birthDate)).put("birth_year", nul(u.birthYear)).put("email", nul(u.email))
        .put("phone", u.phone).put("language", u.language).put("meta", JSONObject().put("address", u.address))
        .put("roles", roles(u))

    fun json(v: Vehicle): JSONObject = JSONObject().put("vehicle_id", v.id).put("lpn", v.lpn).put("brand", nul(v.brand))
        .put("model", nul(v.model)).put("name", nul(v.name)).put("ownership", v.ownership)

    private fun geoJson(ring: List<DoubleArray>) = JSONObject().put("type", "FeatureCollection").put("features", JSONArray().put(
        JSONObject().put("type", "Feature").put("properties", JSONObject()).put("geometry", JSONObject().put("type", "Polygon")
            .put("coordinates", JSONArray().put(JSONArray(ring.map { JSONArray().put(it[0]).put(it[1]) })))))
    )

    fun json(p: Place): JSONObject = JSONObject().put("place_id", p.id).put("type", p.type).put("name", p.js.optString("name"))
        .put("address", nul(p.js.opt("address"))).put("description", nul(p.js.opt("description")))
        .put("opening_hours", p.js.optJSONArray("opening_hours") ?: JSONArray()).put("free_interval", nul(p.js.opt("free_interval")))
        .put("capacity", p.boxes.size).put("available", p.boxes.count { it.occupant() == null })
        .put("center_gps_lat", p.lat).put("center_gps_lon", p.lon).put("geoJson", geoJson(p.outline))

    /** A box is drawn as a 2.5 m x 5 m rectangle around its point. */
    fun json(b: Box): JSONObject {
        val c = b.occupant()
        val dLat = 2.5 / 111_320.0
        val dLon = 1.25 / (111_320.0 * cos(Math.toRadians(b.lat)))
        val ring = listOf(-1 to -1, 1 to -1, 1 to 1, -1 to 1, -1 to -1).map { (x, y) -> doubleArrayOf(b.lon + x * dLon, b.lat + y * dLat) }
        return JSONObject().put("box_id", b.id).put("place_id", b.place.id).put("number", b.number)
            .put("notes", JSONObject.NULL).put("description", JSONObject.NULL).put("available", c == null)
            .put("occupied_by", nul(c?.vehicle?.lpn)).put("occupied_to", nul(c?.to?.let(::isoOffset))).put("geoJson", geoJson(ring))
    }

    fun json(c: Checkin): JSONObject = JSONObject().put("checkin_id", c.id).put("valid_from", isoZ(c.from))
        .put("valid_to", nul(c.to?.let(::isoZ))).put("place", json(c.place)).put("box", json(c.box)).put("vehicle", json(c.vehicle))
        .put("place_id", c.place.id).put("box_id", c.box.id).put("vehicle_id", c.vehicle.id)
}
