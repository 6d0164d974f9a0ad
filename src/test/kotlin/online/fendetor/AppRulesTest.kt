/*
 * Checks App's rules directly under Robolectric without the screens: roles and the resident expiry
 * taken from server role lists, which vehicle counts as selected or parked, and helpers given
 * empty or failing input. The API calls run on the test thread through CoreSteps (anonymousApp,
 * logIn) and the Api classes' invoke. App methods that answer through a callback go through await,
 * which pumps the main looper. Each test that logs in deletes its user at the end with
 * ApiDeleteUser.
 */
package online.fendetor

import android.os.Looper
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiCreateVehicle
import online.fendetor.api.ApiDeleteUser
import online.fendetor.api.ApiParkingCheckin
import online.fendetor.api.ApiStartup
import online.fendetor.api.ApiUpdateProfile
import online.fendetor.api.CoreSteps.anonymousApp
import online.fendetor.api.CoreSteps.logIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Phone

@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    /** Runs an App call through its coroutine steps on the main looper to its callback. */
    private fun await(call: ((ApiCallError?) -> Unit) -> Unit): ApiCallError? {
        var done = false
        var err: ApiCallError? = null
        // The callback records the error, which is null on success, and marks the call done.
        call { err = it; done = true }
        val end = System.currentTimeMillis() + 20_000
        // Pumps the main looper every 10 ms so the coroutine steps posted there run. It gives up
        // after 20 s, and the assertTrue below then fails.
        while (!done && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(done)
        return err
    }

    /**
     * Feeds the same list to setUserRole and setTempRole. It returns the session role, the temp
     * flag and the expiry as one list so a single assertEquals checks all three.
     */
    private fun roles(r: List<ApiStartup.StartupRole>) = app.run {
        setUserRole(r)
        setTempRole(r)
        listOf(activeSessionRole, isTempResident, expDate)
    }

    @Test
    fun rolesGiveTheSessionRoleAndTheResidentExpiry() {
        anonymousApp()
        // Both an anonymous start-up and a plain log-in give role 8, no temp flag and no expiry.
        assertEquals(listOf(8, false, null), roles(ApiStartup(app.api, true).startupResponse.roles))
        val user = logIn("+421955000201").smsCodeResponse.roles
        assertEquals(listOf(8, false, null), roles(user))
        // the resident upgrade gives role 64 until an expiry date, shown in the menu as d.M.yyyy
        val resident = ApiUpdateProfile(app.api, true, "Jana", "Nová", null, 1985, null, null, "Palisády 12", null, null, null)
        val (role, temp, exp) = roles(resident.profileUpdateResponse.roles)
        assertEquals(listOf(64, true), listOf(role, temp))
        val until = getDateFromJson(exp as String)
        // The expiry must lie 29 to 30 days ahead, where 86_400_000 ms is one day.
        assertTrue(until.time - System.currentTimeMillis() in 29 * 86_400_000L..30 * 86_400_000L)
        // formatDateToString must match the d.M.yyyy pattern in the system zone, so day and month
        // have no leading zeros.
        assertEquals(DateTimeFormatter.ofPattern("d.M.yyyy").format(Instant.ofEpochMilli(until.time).atZone(ZoneId.systemDefault())),
            formatDateToString(until))
        // once the role has expired the server lists the user role alone
        assertEquals(listOf(8, false, null), roles(user))
        ApiDeleteUser(app.api)
    }

    @Test
    fun selectedVehicleIsTheStoredOneElseTheFirst() {
        logIn("+421955000202")
        val (a, b) = listOf("BA955BA", "BA955BB").map {
            // Each vehicle's id is read from the reply's vehicle object.
            ApiCreateVehicle(app.api, it, null, null, null, 0).js.getJSONObject("vehicle").getLong("vehicle_id")
        }
        ApiParkingCheckin(app.api, 105, 10502, a)
        // A null from await means getUserProfile finished without error.
        assertNull(await(app::getUserProfile))
        // With nothing stored, the first vehicle, a, is selected at index 0.
        assertEquals(listOf(a, a), listOf(app.loggedInUser!!.selectedVehicle!!.vehicleId, app.getSelectedVehicle()!!.vehicleId))
        assertEquals(0, app.getSelectedVehicleIndex())
        // Only the vehicle checked in above counts as parked, and its ticket is the selected
        // vehicle's ticket.
        assertEquals(listOf(true, false), listOf(app.isVehicleParked(a), app.isVehicleParked(b)))
        assertEquals(a, app.getParkingTicketBySelectedVehicle()!!.vehicle.vehicleId)
        // the user picks the other vehicle (the park-box chooser stores it); the next log-in keeps it
        app.saveVehicleToDatabase(app.loggedInUser!!.vehicles[1])
        assertNull(await(app::getUserProfile))
        // After b is stored, the next profile load selects it at index 1. It has no ticket because
        // it is not parked.
        assertEquals(b, app.loggedInUser!!.selectedVehicle!!.vehicleId)
        assertEquals(1, app.getSelectedVehicleIndex())
        assertNull(app.getParkingTicketBySelectedVehicle())
        // A local log-off clears the selection without a server call.
        app.logOffLocally()
        assertNull(app.getSelectedVehicle())
        ApiDeleteUser(app.api)
    }

    @Test
    fun helpersTakeEmptyAndFailingInput() {
        // A null e-mail counts as invalid.
        assertFalse(isEmailValid(null))
        // Upper-casing an empty text leaves it empty.
        assertEquals("", TextView(app).apply { setTextUppercase("") }.text.toString())
        // a failing body reaches the caller instead of leaving it waiting
        val failure = CompletableFuture.supplyAsync { runCatching { runInWorkerThread<Int> { error("no data") } }.exceptionOrNull() }
        assertEquals("no data", failure.get(10, TimeUnit.SECONDS)?.message)
        // a camera photo's content URI: its provider has no orientation column
        Phone().installProviders()
        val photo = FileProvider.getUriForFile(app, "online.fendetor.fileprovider", File.createTempFile("IMG", ".jpg", app.cacheDir))
        assertEquals(0, getRotationFromGallery(app, photo))
    }
}
