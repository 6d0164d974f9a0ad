/*
 * Drives start-up from the launcher through Phone against StubServer. It covers session reuse and
 * renewal, the first-run intro, the offline screen, StartupErrorHandler's choices, a maintenance
 * notice file and back-press handling. The app's server calls run in the background, so checks
 * poll with until, which tries a condition up to 40 times with 250 ms waits before one last try.
 * returningUser marks the intro and the register offer as seen, so boot lands on the map.
 */
package online.fendetor

import android.content.Intent
import android.text.InputType
import android.widget.EditText
import online.fendetor.api.ApiCallError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import start.Phone
import stubserver.StubServer
import java.io.File

/** Start-up from the launcher against the backend stand-in: session, intro, offline screen, maintenance, back. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /** A user who has been through the intro and the register offer before. */
    private fun returningUser() = Phone().apply { app.setCachedWizard(); app.setCachedRegTeasing() }

    /**
     * Matches a whole text exactly, unlike AccountTest's substring check.
     */
    private fun Phone.shows(text: String) = texts().contains(text)

    /** Lets time pass until [ok] holds: the app's calls to the stand-in run in the background. */
    private fun Phone.until(ok: Phone.() -> Boolean): Boolean {
        // With 40 tries and 250 ms between them, the condition has about 10 s to become true.
        repeat(40) { if (ok()) return true; wait(250) }
        return ok()
    }

    @Test
    fun startUpKeepsItsSessionAcrossLaunchesAndShowsTheLotsNearby() {
        val phone = returningUser().boot()
        val root = phone.top as RootActivity
        assertTrue(phone.screen(), phone.until { shows("Park here") })
        // Once the map shows, the splash screen's root is detached.
        assertNull(root.splashScreen!!.root!!.parent)
        val session = phone.app.session!!

        // The stand-in answers a known session with the same one (an unknown one gets 401).
        phone.close().launch()
        assertTrue(phone.until { shows("Park here") })
        assertEquals(session, phone.app.session)

        // A stored session the server no longer knows: 401, dropped, and a new one.
        phone.close()
        // The session is saved while the app is closed, so the next launch sends it.
        phone.app.saveSession("forgotten-session")
        phone.launch()
        assertTrue(phone.until { shows("Park here") })
        assertNotNull(phone.app.session)
        // The renewed session differs from both the rejected session and the first one.
        assertNotEquals("forgotten-session", phone.app.session)
        assertNotEquals(session, phone.app.session)
        // Renewing the session adds no screen to the stack.
        assertEquals(1, phone.stack.size)
    }

    @Test
    fun firstRunShowsTheIntroUntilItIsFinishedOnce() {
        // A fresh phone has no cached wizard, so start-up opens the intro.
        val phone = Phone().boot()
        val app = phone.app
        assertTrue(phone.until { top is IntroActivity })
        assertTrue(phone.shows(app.getString(R.string.intro_first_title)))
        // The first intro page has no Back button.
        assertNull(phone.find("Back"))
        phone.tap("Next").tap("Next")
        assertTrue(phone.shows(app.getString(R.string.intro_third_title)))
        phone.tap("Back")
        assertTrue(phone.shows(app.getString(R.string.intro_second_title)))
        // The system back also moves one intro page back.
        phone.back()
        assertTrue(phone.shows(app.getString(R.string.intro_first_title)))
        // Back on the first page closes the app (on a second press, as everywhere), and the intro comes again.
        phone.back()
        // The first back press on the first page only shows the exit hint; the second closes the
        // app.
        assertEquals(app.getString(R.string.double_back_to_exit), ShadowToast.getTextOfLatestToast())
        phone.back()
        assertTrue(phone.stack.isEmpty())
        // Leaving the intro unfinished leaves cachedWizard false, so the next launch shows the
        // intro again.
        assertFalse(app.cachedWizard)

        phone.launch()
        assertTrue(phone.until { top is IntroActivity })
        repeat(3) { phone.tap("Next") }
        // On the last page Finish replaces Next.
        assertNull(phone.find("Next"))
        phone.tap("Finish")
        assertTrue(phone.top is RootActivity)
        assertTrue(app.cachedWizard)

        phone.close().launch()
        // With the intro finished, the next launch goes straight to the map, with only
        // RootActivity on the stack.
        assertTrue(phone.until { (top as RootActivity).mapShow != null })
        assertEquals(1, phone.stack.size)
    }

    @Test
    fun offlineStartWaitsOnTheOfflineScreenUntilTheNetworkIsBack() {
        val phone = Phone()
        // The server and the providers must be ready, and the network off, before launch so that
        // start-up sees no connection.
        StubServer.ensureStarted()
        phone.installProviders()
        phone.network(false)
        phone.gps(true)
        phone.location(Phone.LAT, Phone.LON)
        phone.launch()
        val tryAgain = phone.app.getString(R.string.no_conn_try_again)
        assertTrue(phone.top is NoConnectionScreen)
        // Trying again while still offline stays on the offline screen, and no session is fetched.
        phone.tap(tryAgain)
        assertTrue(phone.top is NoConnectionScreen)
        assertNull(phone.app.session)

        phone.network(true)
        phone.tap(tryAgain)
        // Once the network is back, the start-up continues to the intro, because this phone has
        // not finished it.
        assertTrue(phone.until { top is IntroActivity })
        assertNotNull(phone.app.session)
    }

    @Test
    fun startUpErrorsRetryOrGoOffline() {
        val phone = returningUser().boot()
        val root = phone.top as RootActivity
        assertTrue(phone.until { shows("Park here") })
        val session = phone.app.session
        // No connection (600: offline or timed out) shows the offline screen ...
        StartupErrorHandler(root)(ApiCallError("timeout", 0, 600))
        phone.settle()
        assertTrue(phone.top is NoConnectionScreen)
        phone.tap(phone.app.getString(R.string.no_conn_try_again))
        assertTrue(phone.top is RootActivity)
        // "Try again" returns to the map and keeps the existing session.
        assertEquals(session, phone.app.session)
        // ... so does any error while the network is down; other errors retry at once.
        phone.network(false)
        // With the network down, a 500 also leads to the offline screen.
        StartupErrorHandler(root)(ApiCallError("Server error", 0, 500))
        phone.settle()
        assertTrue(phone.top is NoConnectionScreen)
        phone.network(true)
        phone.back()
        assertTrue(phone.top is RootActivity)
        phone.app.removeSession()
        // With the network up, a 500 retries the start-up at once; the removed session makes the
        // retry fetch a new one.
        StartupErrorHandler(root)(ApiCallError("Server error", 0, 500))
        assertTrue(phone.until { app.session != null })
        assertTrue(phone.top is RootActivity)
        // The error shows only after 10 s.
        assertNotEquals("Server error", ShadowToast.getTextOfLatestToast())
        // The error toast appears only after 10 s.
        phone.wait(10_000)
        assertEquals("Server error", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun maintenanceNoticeStopsTheStartUpOrLetsItContinue() {
        // The test writes the notice file; the finally block deletes it so the notice does not
        // carry into other tests.
        val notice = File("target/stub-server/maintenance.json")
        try {
            // A fatal notice with html false shows its tags literally. It offers no OK, survives
            // back, keeps the splash screen and never loads the map.
            notice.writeText("""{"message": "Closed for <b>maintenance</b> until 6:00.", "html": false, "fatal": true}""")
            val phone = returningUser().boot()
            var root = phone.top as RootActivity
            assertTrue(phone.screen(), phone.until { shows("Closed for <b>maintenance</b> until 6:00.") })
            assertNull(phone.find(phone.app.getString(R.string.ok)))
            phone.back()
            assertTrue(phone.shows("Closed for <b>maintenance</b> until 6:00."))
            assertNotNull(root.splashScreen!!.root!!.parent)
            assertNull(root.mapShow)

            // A non-fatal notice with html true renders the markup, so the shown text has no tags.
            // OK dismisses it, and the start-up goes on to the map.
            notice.writeText("""{"message": "<b>New prices</b> from Monday.", "html": true, "fatal": false}""")
            phone.close().launch()
            root = phone.top as RootActivity
            assertTrue(phone.screen(), phone.until { shows("New prices from Monday.") })
            assertNull(root.mapShow)
            phone.tap(phone.app.getString(R.string.ok))
            assertFalse(phone.shows("New prices from Monday."))
            assertTrue(phone.until { shows("Park here") })
        } finally {
            notice.delete()
        }
    }

    @Test
    fun backClosesTheDrawerFirstAndExitsOnASecondPress() {
        val phone = returningUser().boot()
        val root = phone.top as RootActivity
        assertTrue(phone.until { shows("Park here") })
        phone.tap("#menuBtn")
        assertTrue(root.root.isDrawerOpen(root.navigationView))
        phone.back()
        // The first back only closes the drawer and shows no exit hint.
        assertFalse(root.root.isDrawerOpen(root.navigationView))
        assertNull(ShadowToast.getLatestToast())

        val hint = phone.app.getString(R.string.double_back_to_exit)
        phone.back()
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
        // After two seconds the hint is armed again.
        phone.wait(2_500)
        ShadowToast.reset()
        // Once the hint has expired, back shows it again instead of exiting; only a quick second
        // press empties the stack.
        phone.back()
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
        assertEquals(1, phone.stack.size)
        phone.back()
        assertTrue(phone.stack.isEmpty())
    }

    @Test
    fun loginScreenShowsThePasswordAsText() {
        val phone = returningUser().boot()
        // StartupActivity starts on LoginFragment because it has no saved state.
        phone.top!!.startActivity(Intent(phone.top, StartupActivity::class.java))
        val password = phone.settle().tap("#showPasswordButton").find("#passwordTextField") as EditText
        // The show-password button switches the field to visible-password text input.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
    }
}
