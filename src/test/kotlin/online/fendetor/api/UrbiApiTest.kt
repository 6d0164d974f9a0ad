package online.fendetor.api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import online.fendetor.App
import online.fendetor.DateUtils
import online.fendetor.R
import online.fendetor.entity.GpsLocation
import online.fendetor.getDateFromJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Phone
import online.fendetor.api.CoreSteps.anonymousApp
import online.fendetor.api.CoreSteps.failure
import online.fendetor.api.CoreSteps.logIn
import online.fendetor.api.CoreSteps.unavailable
import stubserver.StubServer

/** Steps the core tests share: each is what the app's own screens do through its API classes. */
object CoreSteps {
    /** The app with the network on and a session of its own from the stand-in (as start-up gets one). */
    fun anonymousApp(): App {
        // StubServer is started before the first call, and the network is switched on before
        // start-up.
        StubServer.ensureStarted()
        Phone().network(true)
        val app = RuntimeEnvironment.getApplication() as App
        // The session is saved so every later API call on this app sends it.
        app.saveSession(ApiStartup(app.api, false).startupResponse.session)
        return app
    }

    /** [phone] logged in on the app's session as the log-in screens do it: the code comes by SMS. */
    fun logIn(phone: String): ApiLoginSMSAuth {
        val app = anonymousApp()
        ApiLoginResults(app.api, phoneNum = phone)
        // The !! fails the step if StubServer recorded no SMS code for this number.
        return ApiLoginSMSAuth(app.api, StubServer.lastSmsCode(phone)!!)
    }

    /**
     * A normal return becomes an AssertionError. Exceptions other than ApiCallError pass through
     * unchanged.
     */
    fun failure(call: () -> Any): ApiCallError =
        try { call(); throw AssertionError("no ApiCallError") } catch (e: ApiCallError) { e }

    /** The stand-in's operator takes it down (or back up). */
    fun unavailable(down: Boolean) {
        // StubServer runs in the same JVM and reads this system property.
        if (down) System.setProperty(StubServer.UNAVAILABLE, "1") else System.clearProperty(StubServer.UNAVAILABLE)
    }
}

@RunWith(RobolectricTestRunner::class)
class UrbiApiTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun statusesBecomeResultsOrApiCallErrors() {
        StubServer.ensureStarted()
        Phone().network(true)
        // a call that needs a session fails before the network while there is none
        assertEquals("Can't get session", failure { ApiGetProfile(app.api) }.message)
        val start = ApiStartup(app.api, false).startupResponse
        assertEquals(200, start.httpCode)
        assertTrue(start.isAnonymous)
        app.saveSession(start.session)
        // the X-Session header names a session the server knows, which has no user yet: 4xx from its body
        val e = failure { ApiGetProfile(app.api) }
        assertEquals(listOf("Not logged in", 401, 401), listOf(e.message, e.errorCode, e.httpCode))
        // any 2xx is a result: 202 for a phone with no account
        val login = ApiLoginResults(app.api, phoneNum = "+421955000101").phoneLoginResponse
        assertEquals(202, login.httpCode)
        val left = DateUtils.parseDate(login.timeout)!!.time - System.currentTimeMillis()
        // The log-in offer times out 14 to 15 minutes ahead, 840,000 to 900,000 ms.
        assertTrue(left in 14 * 60_000L..15 * 60_000L)
        // 5xx: the server is down
        unavailable(true)
        // finally brings the server back up even if an assertion fails, so other tests see it
        // running.
        try {
            val down = failure { ApiStartup(app.api, true) }
            assertEquals(app.getString(R.string.err_server_unavailable), down.message)
            assertEquals(503, down.httpCode)
            assertEquals(app.getString(R.string.err_server_unavailable),
                failure { ApiParkingReportMultipart(app.api, 1, ByteArray(1), "p.jpg") }.message)
        } finally { unavailable(false) }
        // no connection
        Phone().network(false)
        // Both the JSON call and the multipart upload report no connection with the same message
        // and status.
        for (call in listOf({ ApiStartup(app.api, true) }, { ApiParkingReportMultipart(app.api, 1, ByteArray(1), "p.jpg") })) {
            val off = failure(call)
            assertEquals(app.getString(R.string.err_no_internet_connection), off.message)
            assertEquals(UrbiApi.errNoInternetConnection, off.httpCode)
        }
    }

    @Test
    fun statusesWithoutAnErrorBodyBecomeTheGenericHttpError() {
        Phone().network(true)
        // a server that answers /<status> with that status and no body
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A response length of -1 sends the status with no body, so there is no error JSON to
        // read.
        srv.createContext("/") { ex -> ex.sendResponseHeaders(ex.requestURI.path.substringAfterLast('/').toInt(), -1); ex.close() }
        srv.start()
        try {
            val at = ServerAddress("http://127.0.0.1:${srv.address.port}", "key")
            // 304 is not 2xx, so it becomes the same generic error as 404.
            for (status in listOf(404, 304)) {
                val e = failure { app.api.apiCall(UrbiApi.GET, at, "$status", useSession = false) }
                assertEquals(listOf("HTTP error $status", status), listOf(e.message, e.httpCode))
            }
        } finally { srv.stop(0) }
    }

    @Test
    fun profileUpdateSendsTheWholeAddress() {
        logIn("+421955000103")
        ApiUpdateProfile(app.api, false, null, null, null, null, null, null, "Obchodna", "5", "2", "7")
        val a = ApiGetProfile(app.api).profile.meta!!.address!!
        assertEquals(listOf("Obchodna", "5", "2", "7"), listOf(a.street, a.streetNum, a.floor, a.flat))
    }

    @Test
    fun distanceOfAPlaceToItselfIsZero() {
        val p = GpsLocation(17.1077, 48.015)
        // A tolerance of 0 means exactly zero is required.
        assertEquals(0.0, p.distanceTo(p), 0.0)
    }

    @Test
    fun photoGoesAsMultipartToItsReport() {
        val app = anonymousApp()
        val id = ApiParkingReport(app.api, 105, "BA955AA", "Blocks the entrance").parkingReportResp.reportId
        // The bytes cycle through all byte values instead of being all the same.
        val sent = ApiParkingReportMultipart(app.api, id, ByteArray(70_000) { it.toByte() }, "report.jpg").js
        assertEquals(listOf(1, 70_000), listOf(sent.getInt("photos"), sent.getInt("bytes")))
        // the same file name again: the new photo replaces the cached file's bytes
        val again = ApiParkingReportMultipart(app.api, id, ByteArray(500), "report.jpg").js
        assertEquals(listOf(2, 500), listOf(again.getInt("photos"), again.getInt("bytes")))
        // an upload's 4xx keeps the body's message and code (the report is another session's now)
        app.saveSession(ApiStartup(app.api, false).startupResponse.session)
        val e = failure { ApiParkingReportMultipart(app.api, id, ByteArray(10), "report.jpg") }
        assertEquals(listOf("Report not found", 404, 404), listOf(e.message, e.errorCode, e.httpCode))
    }

    @Test
    fun checkinsCallRepeatsUntilA2xx() {
        logIn("+421955000102")
        val v = ApiCreateVehicle(app.api, "BA955AB", null, null, null, 0).js.getJSONObject("vehicle").getLong("vehicle_id")
        ApiParkingCheckin(app.api, 105, 10501, v)
        // the server down, then the network off: the call waits for the answer
        val outages = listOf<(Boolean) -> Unit>(
            ::unavailable,
            { down -> Phone().network(!down) })
        for (outage in outages) {
            var result: Any? = null
            outage(true)
            // Runs on its own thread because the call blocks through the outage. getOrElse keeps
            // any exception so the assertion message shows it.
            val call = Thread { result = runCatching { ApiParkingTicketsUsable(app.api) }.getOrElse { it } }
            call.start()
            try {
                // Still running after 700 ms means the call kept waiting instead of failing.
                call.join(700)
                assertTrue("$result", call.isAlive)
            } finally { outage(false) }
            // Once the outage ends, the call has up to 10 s to finish.
            call.join(10_000)
            val t = (result as ApiParkingTicketsUsable).checkins.single()
            // place, box and vehicle are the ticket's objects of those names
            assertEquals(listOf(105L, 10501L, v, "BA955AB"), listOf(t.place.id, t.box.id, t.vehicle.vehicleId, t.vehicle.lpn))
            val left = getDateFromJson(t.validTo).time - System.currentTimeMillis()
            // The ticket runs 28 to 30 minutes, 1,680,000 to 1,800,000 ms.
            assertTrue(left in 28 * 60_000L..30 * 60_000L)
        }
        ApiDeleteUser(app.api)
        // firstOrNull turns an empty check-in list into null.
        assertNull(ApiParkingTicketsUsable(app.api).checkins.firstOrNull())
    }
}
