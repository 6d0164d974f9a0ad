// Backend stand-in: the core API's routes (ServerDef coreAPI, under /v1/), written from the app's
// callers in api/UrbiApi.kt and api/Api*.kt: start-up sessions, phone log-in with SMS codes,
// profile and roles, phone change, log-out, account removal and push tokens.
package stubserver

import java.io.File
import org.json.JSONObject

/**
 * The operator's maintenance notice: while target/stub-server/maintenance.json exists
 * ({"message": ..., "html": true|false, "fatal": true|false}), every start-up answers with it,
 * as action 3 (HTML) or 2 (text).
 */
private fun notice() = File("target/stub-server/maintenance.json").takeIf { it.exists() }?.let { JSONObject(it.readText()) }

private fun startupReply(s: Session, withAction: Boolean = true): JSONObject {
    val u = s.user
    val n = if (withAction) notice() else null
    return JSONObject().put("session", s.token).put("anonymous", u == null).put("isBlocked", u?.blocked == true)
        .put("roles", Store.roles(u)).apply {
            if (withAction) put("action", JSONObject().put("action", if (n != null) (if (n.optBoolean("html")) 3 else 2) else if (u != null && !u.registered) 1 else 0)
                .put("payload", JSONObject().put("message", n?.optString("message").orEmpty()).put("fatal", n?.optBoolean("fatal") == true)))
        }
}

val coreRoutes = listOf(
    // A session per installation: without X-Session a new one (replacing the installation's older
    // ones); with it, the same one, which must belong to this installation. Action 1 sends a
    // user who verified a phone but never sent the form back to it.
    Route("POST", "startup", open = true) {
        val inst = body.str("installation") ?: throw ApiError(400, "Missing installation")
        val s = if (token == null) Store.newSession(inst)
        else session?.takeIf { it.installation == inst } ?: throw ApiError(401, "Invalid session")
        body.str("language")?.let { s.language = it }
        startupReply(s)
    },
    // Sends an SMS code to the phone: 200 when the number has an account, 202 when it is new.
    Route("PUT", "login") {
        val phone = Store.phoneOf(body.str("phone") ?: body.str("phone_number"))
        val code = Store.sendCode(phone)
        sess.login = code
        status = if (Store.userByPhone(phone)?.registered == true) 200 else 202
        JSONObject().put("timeout", Store.isoOffset(code.expires))
    },
    // The code ties the phone's user (made now when new) to this session: 200 registered, 201 new.
    Route("PUT", "2fa/code") {
        val s = sess
        val code = s.login?.takeIf { it.matches(body.str("code").orEmpty()) } ?: throw ApiError(404, "SMS code not found")
        s.login = null
        val u = Store.userByPhone(code.phone) ?: User(Store.nextId(), code.phone, s.language).also { Store.users += it }
        s.user = u
        status = if (u.registered) 200 else 201
        startupReply(s, withAction = false)
    },
    // The session stays valid, anonymous.
    Route("DELETE", "login") {
        sess.user = null
        sess.login = null
        JSONObject().put("session", sess.token)
    },
    Route("DELETE", "user/devel") {
        Store.deleteUser(user)
        JSONObject().put("session", sess.token)
    },
    Route("GET", "profile") { Store.profile(user) },
    // A partial update: keys left out (and an empty meta.address) keep their values. A new phone
    // gets a code by SMS and replaces the old one once confirmed; 403 when it has an account.
    // required_resident:true grants a temporary resident role when birth year and street are known.
    Route("PUT", "profile") {
        val u = user
        val b = body
        val phone = b.str("phone")?.let(Store::phoneOf)?.takeIf { it != u.phone }
        if (phone != null && Store.userByPhone(phone) != null) throw ApiError(403, "Phone number already registered")
        val email = b.str("email")?.also { if (!it.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw ApiError(400, "Invalid e-mail") }
        val birthYear = if (b.has("birth_year")) b.optInt("birth_year").takeIf { it in 1900..2100 } ?: throw ApiError(400, "Invalid birth year") else u.birthYear
        val address = b.optJSONObject("meta")?.optJSONObject("address")?.takeIf { it.length() > 0 } ?: u.address
        val resident = b.optBoolean("required_resident")
        if (resident && (birthYear == null || address.optString("street").isBlank())) throw ApiError(400, "Resident data missing: birth year and street")
        b.str("first_name")?.let { u.firstName = it }
        b.str("last_name")?.let { u.lastName = it }
        b.str("birth_date")?.let { u.birthDate = it }
        email?.let { u.email = it }
        u.birthYear = birthYear
        u.address = address
        if (resident && !u.isResident) u.residentUntil = Store.now() + Store.RESIDENT_DAYS * 86_400_000
        if (phone != null) u.phoneChange = Store.sendCode(phone)
        Store.profile(u)
    },
    Route("PUT", "user/confirmation/phone") {
        val u = user
        val code = u.phoneChange?.takeIf { it.matches(body.str("code").orEmpty()) } ?: throw ApiError(404, "SMS code not found")
        if (Store.userByPhone(code.phone) != null) throw ApiError(403, "Phone number already registered")
        u.phone = code.phone
        u.phoneChange = null
        Store.profile(u)
    },
    Route("POST", "push_notification") {
        sess.pushToken = body.str("push_token") ?: throw ApiError(400, "Missing push_token")
        JSONObject().put("push_token", sess.pushToken)
    },
    Route("GET", "push_notification/check") { startupReply(sess, withAction = false) },
    // The operator's console (StubServer.operator; the app never calls it): blocks or unblocks an
    // account, grants a resident role for resident_days days or ends it now (0), logs the user out
    // of every session; answers with the account's state and its devices' push tokens.
    Route("PUT", "operator/user", open = true) {
        val u = Store.userByPhone(Store.phoneOf(body.str("phone"))) ?: throw ApiError(404, "User not found")
        if (body.has("blocked")) u.blocked = body.getBoolean("blocked")
        if (body.has("resident_days")) u.residentUntil = Store.now() + body.getLong("resident_days") * 86_400_000
        val sessions = Store.sessions.values.filter { it.user == u }
        if (body.optBoolean("logout")) sessions.forEach { it.user = null }
        JSONObject().put("blocked", u.blocked).put("resident", u.isResident)
            .put("push_tokens", org.json.JSONArray(sessions.mapNotNull { it.pushToken }))
    },
)
