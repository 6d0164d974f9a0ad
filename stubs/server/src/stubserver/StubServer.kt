// Backend stand-in (compiled as test sources, not shipped): a small working replacement of the
// app's two DevTest HTTPS servers named in api/ServerDef.kt (core and parking, each under /v1/).
// This file holds the entry points, TLS, routing, the error shape the app parses
// ({"other": message, "code": n} with the HTTP status) and the SMS gateway's stand-in, a log:
// target/stub-server/sms.log (also echoed to stdout). Routes: CoreApi.kt, ParkingApi.kt,
// TransitApi.kt; state: Store.kt. Paths are relative to the project directory (the working
// directory of Maven's test JVM).
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONException
import org.json.JSONObject

/** A non-empty string value of [k], else null. */
fun JSONObject.str(k: String) = (opt(k) as? String)?.trim()?.takeIf { it.isNotEmpty() }

class ApiError(val status: Int, message: String) : Exception(message)

/** One request as a route sees it; [status] may be changed by the route (default 200). */
class Call(val ex: HttpExchange, val groups: List<String>, val raw: ByteArray, val token: String?, val session: Session?) {
    var status = 200
    val body: JSONObject by lazy { if (raw.isEmpty()) JSONObject() else JSONObject(String(raw, Charsets.UTF_8)) }
    val sess: Session get() = session ?: throw ApiError(401, "Invalid session")
    val user: User get() = sess.user ?: throw ApiError(401, "Not logged in")
    fun id(i: Int) = groups[i].toLongOrNull() ?: throw ApiError(404, "Not found")
}

/** [open]: served without a known X-Session (the route decides what a missing one means). */
class Route(val method: String, pattern: String, val open: Boolean = false, val handler: Call.() -> JSONObject) {
    val regex = Regex(pattern)
}

object StubServer {
    const val CORE_HOST = "coreapi-devtest.mobility.example"
    const val PARKING_HOST = "parkingapi-devtest.mobility.example"
    /** The operator takes the server down (a JVM-wide property, e.g. -Dstubserver.unavailable=1): every call gets 503 while set. */
    const val UNAVAILABLE = "stubserver.unavailable"
    private val keys = mapOf("core" to "CORE_API_KEY_DEVTEST", "parking" to "PARKING_API_KEY_DEVTEST")
    private val hosts = mapOf(CORE_HOST to "core", PARKING_HOST to "parking")
    private val routes by lazy { mapOf("core" to coreRoutes + transitRoutes, "parking" to parkingRoutes) }
    private val dir = File("target/stub-server")
    private val smsLog = File(dir, "sms.log")
    private const val RUNNING = "stubserver.running"
    private var server: HttpsServer? = null

    /**
     * Starts the stand-in on 127.0.0.1:443 unless it already runs in this JVM (possibly from
     * another class loader, e.g. Robolectric's sandbox; the mark is a JVM-wide system property).
     */
    @JvmStatic
    @Synchronized
    fun ensureStarted() {
        if (server != null || System.getProperty(RUNNING) != null) return
        val ks = KeyStore.getInstance(File(dir, "server.jks"), "changeit".toCharArray())
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, "changeit".toCharArray())
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(kmf.keyManagers, null, null)
        val srv = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        } catch (e: BindException) {
            log("port 443 already bound (an earlier instance?): $e")
            return
        }
        srv.httpsConfigurator = HttpsConfigurator(ctx)
        srv.createContext("/") { handle(it) }
        srv.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        // The dispatcher thread inherits daemon status from the thread that starts it.
        Thread { srv.start() }.apply { isDaemon = true; start(); join() }
        smsLog.writeText("")
        server = srv
        System.setProperty(RUNNING, "127.0.0.1:443")
        log("listening on 127.0.0.1:443 for $CORE_HOST and $PARKING_HOST")
    }

    /** The SMS gateway's stand-in: the message goes to the log, where a person or a test reads it. */
    fun sendSms(phone: String, text: String) {
        val line = "${Store.isoZ(Store.now())} SMS to $phone: $text"
        log(line)
        synchronized(smsLog) { smsLog.appendText(line + "\n") }
    }

    /** The code of the last SMS sent to [phone] (e.g. "+421903123456"), read from the log. */
    @JvmStatic
    fun lastSmsCode(phone: String): String? = synchronized(smsLog) {
        if (!smsLog.exists()) return null
        smsLog.readLines().lastOrNull { it.contains(" SMS to $phone: ") }
            ?.let { Regex("code is (\\d{6})").find(it)?.groupValues?.get(1) }
    }

    fun log(s: String) = println("[stub-server] $s")

    /**
     * The operator's console: changes a user's account as an operator does, over HTTPS (so from any
     * class loader), e.g. `operator(JSONObject().put("phone", p).put("blocked", true))`.
     */
    @JvmStatic
    fun operator(body: JSONObject): JSONObject {
        val c = java.net.URL("https://$CORE_HOST/v1/operator/user/").openConnection() as java.net.HttpURLConnection
        c.requestMethod = "PUT"
        c.doOutput = true
        c.setRequestProperty("X-API-Key", keys["core"])
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText())
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        var status: Int
        var reply: JSONObject
        try {
            val raw = ex.requestBody.readBytes()
            if (System.getProperty(UNAVAILABLE) != null) throw ApiError(503, "Service unavailable")
            val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val apis = hosts[host]?.let { listOf(it) } ?: keys.keys.toList()
            val rel = if (path.startsWith("/v1/")) path.removePrefix("/v1/").trimEnd('/') else null
            val found = apis.flatMap { api -> routes.getValue(api).mapNotNull { r -> rel?.let { r.regex.matchEntire(it) }?.let { Triple(api, r, it) } } }
            if (found.isEmpty()) throw ApiError(404, "Not found")
            val (api, route, match) = found.firstOrNull { it.second.method == ex.requestMethod }
                ?: throw ApiError(405, "Method not allowed")
            if (ex.requestHeaders.getFirst("X-API-Key") != keys[api]) throw ApiError(403, "Invalid API key")
            val token = ex.requestHeaders.getFirst("X-Session")
            synchronized(Store) {
                val session = token?.let { Store.sessions[it] }
                if (!route.open && session == null) throw ApiError(401, if (token == null) "Missing session" else "Invalid session")
                val call = Call(ex, match.groupValues.drop(1), raw, token, session)
                reply = route.handler(call)
                status = call.status
            }
        } catch (e: ApiError) {
            status = e.status
            reply = JSONObject().put("other", e.message).put("code", e.status)
        } catch (e: JSONException) {
            status = 400
            reply = JSONObject().put("other", "Invalid JSON: ${e.message}").put("code", 400)
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            reply = JSONObject().put("other", e.toString()).put("code", 500)
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        log("${ex.requestHeaders.getFirst("Host")} ${ex.requestMethod} $path -> $status")
    }

    /** Runs the stand-in alone: `java -cp <test classpath> stubserver.StubServer` from the project directory. */
    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        if (server == null) return
        log("SMS codes go to ${smsLog.absolutePath}; Ctrl-C stops")
        CountDownLatch(1).await()
    }
}
