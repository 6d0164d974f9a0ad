package online.fendetor.services

import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.Phone
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NetworkAndGpsTest {
    /**
     * A substring match lets text inside a longer message count.
     */
    private fun Phone.sees(text: String) = texts().any { it.contains(text) }

    /** What a short snackbar shows now (a full settle may outlast it). */
    private fun Phone.seesSoon(text: String): Boolean {
        // Only 300 ms are run, because a full settle can outlast a short snackbar and hide it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return sees(text)
    }

    /** A map after the first run's intro, the register offer put off. */
    private fun map(phone: Phone) = phone.apply { app.setCachedWizard(); boot().tap("Later") }

    @Test
    fun losingAndRegainingTheNetworkIsTold() {
        val phone = map(Phone())
        phone.network(false)
        phone.settle()
        // The screen dump is the message shown on failure.
        assertTrue(phone.screen(), phone.sees("Nejde mi internet"))
        assertEquals("Sorry! Not connected to internet", ShadowToast.getTextOfLatestToast())
        phone.network(true)
        phone.settle()
        assertFalse(phone.sees("Nejde mi internet"))
        assertEquals("Good! Connected to Internet", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun gpsOffOrWeakShowsItsSnackbarUntilItReturns() {
        val phone = map(Phone())
        val gpsOff = "GPS is off or its signal is low."
        phone.gps(false)
        assertTrue(phone.screen(), phone.seesSoon(gpsOff))
        phone.gps(true)
        phone.settle()
        assertFalse(phone.sees(gpsOff))

        // Started again with the permission held, the map listens to the satellites: a weak
        // average signal of the satellites used in the fix (below 5 dB-Hz) counts as GPS off.
        phone.close().launch()
        val lm = phone.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the first two satellites are marked as used in the fix, so the later ones never
        // count toward the average.
        fun signal(vararg cn0: Float) = shadowOf(lm).simulateGnssStatus(GnssStatus.Builder().apply {
            cn0.forEachIndexed { i, c -> addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, c, 45f, 90f, true, true, i < 2, false, 0f, false, 0f) }
        }.build())
        // The two used satellites average (4 + 5) / 2 = 4.5, which is below 5. The 40 is ignored.
        signal(4f, 5f, 40f)
        assertTrue(phone.screen(), phone.seesSoon(gpsOff))
        // The used satellites average (4 + 7) / 2 = 5.5, so GPS is back. The weak 1 is ignored.
        signal(4f, 7f, 1f)
        phone.settle()
        assertFalse(phone.sees(gpsOff))
    }

    @Test
    fun refusedLocationIsAskedAgainThenLeadsToTheAppSettings() {
        // An earlier run showed the intro and the register offer.
        val phone = Phone(grantPermissions = false).apply { app.setCachedWizard(); app.setCachedRegTeasing() }.boot()
        assertTrue(phone.screen(), phone.sees("Allow location access to see parking near you."))
        phone.tap("Allow")
        // After one refusal, "Allow" leads only to the settings hint, and the permission stays
        // refused.
        assertTrue(phone.screen(), phone.sees("Allow it in the app settings"))
        phone.tap("Settings")
        // outside records the intents that leave the app.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, phone.outside.last().action)
        assertFalse(phone.app.hasLocationPermission)
    }
}
