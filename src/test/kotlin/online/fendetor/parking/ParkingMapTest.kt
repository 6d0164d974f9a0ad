/*
 * End-to-end tests of the parking map, run on a Robolectric phone against the StubServer. start()
 * prepares the account through direct API calls before boot, so the app starts already logged in
 * or, without a number, dismisses the registration offer. Each check then goes through until(),
 * which keeps letting the phone run until a condition holds or 20 seconds pass. check, toast and
 * polygons are small conditions on screen texts, the latest toast and the map's outline count.
 * Some tests set per-lot stubserver system properties and clear them in finally blocks.
 */
package online.fendetor.parking

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import java.io.File
import online.fendetor.App
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.api.ApiCreateVehicle
import online.fendetor.api.ApiLoginResults
import online.fendetor.api.ApiLoginSMSAuth
import online.fendetor.api.ApiParkingCheckin
import online.fendetor.api.ApiRemoveVehicle
import online.fendetor.api.ApiStartup
import online.fendetor.api.ApiUpdateProfile
import online.fendetor.getDateFromJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import start.Phone
import stubserver.StubServer
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ParkingMapTest {
    /** Inside the outlines of the stand-in's lots (stubs/server/places.json). */
    private val palisady = LatLng(48.1494, 17.1082)   // 101, residential, 91 m from Phone.LAT/LON
    private val hodzovo = LatLng(48.1478, 17.1068)    // 102, 117 m
    private val kapucinska = LatLng(48.1455, 17.105)  // 104, 405 m
    /**
     * The tests treat 91 m as close enough to park, but 405 m draws the too-far toast. Rača lies
     * beyond the 5 km load radius of the starting position.
     */
    private val raca = LatLng(48.2, 17.15)            // 106, 6.7 km away

    /**
     * Set by start(), so any helper that reads phone must run after it.
     */
    private lateinit var phone: Phone
    private fun s(id: Int) = phone.app.getString(id)
    private fun shows(text: String) = phone.texts().any { it.contains(text) }
    /** Lets the phone run until [cond] holds (its calls to the stand-in answer at their own pace). */
    private fun until(what: String, cond: () -> Boolean) {
        // The deadline is wall-clock time; on expiry the failure message carries phone.screen() so
        // that the missing text can be seen.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what:\n${phone.screen()}")
            phone.settle(2000, 200)
        }
    }
    /**
     * shows() matches substrings, so "91 m" is found inside a longer distance label as well.
     */
    private fun check(vararg texts: String) = until("not on screen: ${texts.toList()}") { texts.all { shows(it) } }
    /**
     * The latest toast must equal the string exactly; an older toast with the same text does not
     * count.
     */
    private fun toast(id: Int) = until("no toast \"${s(id)}\"") { ShadowToast.getTextOfLatestToast() == s(id) }
    private fun polygons(n: Int) = until("not $n outlines") { phone.map().polygons.size == n }
    private fun view(id: String) = phone.find(id)!!
    private val alarms get() = shadowOf(phone.app.aManager).scheduledAlarms

    /**
     * Starts the app with its intro seen; with [number], logged in first the way the app's own
     * log-in leaves it: a session, the phone and its SMS code, the form (a resident gives birth
     * year and street) and the vehicles [plates].
     */
    private fun start(number: String? = null, plates: List<String> = emptyList(), resident: Boolean = false): Phone {
        val app = RuntimeEnvironment.getApplication() as App
        app.setCachedWizard()
        // With a number, the log-in runs first: a session, the SMS code the server recorded for
        // that phone, the profile form and the vehicles.
        if (number != null) {
            StubServer.ensureStarted()
            app.saveSession(ApiStartup(app.api, false).startupResponse.session)
            ApiLoginResults(app.api, phoneNum = number)
            ApiLoginSMSAuth(app.api, StubServer.lastSmsCode(number)!!)
            ApiUpdateProfile(app.api, resident, "Jana", "Nová", null, 1980, null, null, "Palisády", null, "1", "2")
            // Residents' vehicles are created with a final argument of 1, others with 0.
            plates.forEach { ApiCreateVehicle(app.api, it, null, null, null, if (resident) 1 else 0) }
        }
        phone = Phone().boot()
        // An anonymous start must pass the registration offer before the map can be used.
        if (number == null) check(s(R.string.register_later)).also { phone.tap(s(R.string.register_later)) }
        return phone
    }

    @Test
    fun lotsNearMeShowOnTheMapAndRefresh() {
        start("+421900200001", listOf("BA201AA"))
        // Outlines within 5 km; the nearest lot under 500 m with its distance.
        polygons(5)
        check("Obytná zóna Palisády", "91 m")
        phone.tap("More lots")
        check("Parking lots nearby", "Obytná zóna Palisády", "Parkovisko Hodžovo námestie", "Obytná zóna Štefánikova", "Parkovisko Kapucínska")
        assertFalse(shows("Parkovisko Mostová"))  // 745 m
        phone.tap("Parkovisko Kapucínska")
        check("Parkovisko Kapucínska", "405 m", "Navigate")
        phone.tap(s(R.string.park_here))
        // Kapucínska is 405 m away, so parking there is refused.
        toast(R.string.err_too_far_for_parking)

        // Offline, a move loads nothing (a toast); back online, the camera's idle loads around the device.
        phone.network(false)
        // Moving to Rača while offline must keep the five earlier outlines and only toast.
        phone.location(raca.latitude, raca.longitude)
        phone.settle()
        toast(R.string.err_no_internet_connection)
        polygons(5)
        phone.network(true)
        // Moving the camera while online loads around the device, which adds Rača's lot: 5 become
        // 6 outlines.
        phone.map().moveCamera(CameraUpdateFactory.newLatLng(raca))
        phone.settle()
        polygons(6)
        phone.mapTap(raca.latitude + 0.01, raca.longitude)
        check("Obytná zóna Rača")
        // No lot within 5 km clears the map; a load that failed offline is repeated 10 s later.
        phone.location(48.3, 17.5)
        phone.settle()
        polygons(0)
        // The load at home fails offline; the wait of 10.5 s passes the 10 s retry, which then
        // draws the five outlines again.
        phone.network(false)
        phone.location(Phone.LAT, Phone.LON)
        phone.settle()
        phone.network(true)
        phone.wait(10_500)
        polygons(5)
        check("Obytná zóna Palisády")

        // The vehicle removed elsewhere: parking asks for one.
        ApiRemoveVehicle(phone.app.api, phone.app.loggedInUser!!.vehicles[0].vehicleId)
        // The profile is refreshed so that loggedInUser no longer holds the removed vehicle.
        phone.app.getUserProfile { }
        phone.settle().tap(s(R.string.park_here))
        toast(R.string.no_vehicle)
    }

    @Test
    fun lotDetailShowsItsDataLoadsBoxesAndNavigates() {
        start()
        phone.mapTap(palisady.latitude, palisady.longitude)
        check("Obytná zóna Palisády", "91 m", s(R.string.type_), s(R.string.residential), s(R.string.free_parking_hours_), "18:00-8:00")
        phone.tap("Boxes")
        check("Hide boxes", "1", "2", "3", "4")
        phone.tap("Navigate")
        val nav = phone.outside.last()
        assertEquals(Intent.ACTION_VIEW, nav.action)
        // The navigation intent starts at the phone's position and ends at the lot.
        assertTrue(nav.dataString, nav.dataString!!.startsWith("http://maps.google.com/maps?saddr=48.1486,17.1077&daddr=48.149"))
        // Parking and reporting need a logged-in user.
        phone.tap(s(R.string.park_here))
        toast(R.string.not_logged_user_info)
        phone.tap("#but_report")
        toast(R.string.misuse_not_logged)
    }

    @Test
    fun parkInABoxThenTheTicketRemindsAndLeaving() {
        start("+421900200003", listOf("BA203AA", "BA203BB"))
        check("Obytná zóna Palisády")
        phone.tap(s(R.string.park_here))
        // The first vehicle is preselected, with 2 hours of free time.
        check(s(R.string.choose_box), "18:00-8:00", "02h 00m", "BA203AA")
        val park = { phone.find(s(R.string.park_here))!! }
        // Parking stays disabled until a box is chosen.
        assertFalse(park().isEnabled)
        // Picking index 1 selects the second plate, BA203BB, which the ticket then names.
        phone.pick("#dropdownMenu", 1)
        phone.tap("2")
        assertTrue(park().isEnabled)
        phone.tap(s(R.string.park_here))

        // The ticket of the vehicle picked: lot, distance, parked-for running, free time left.
        check("You are parked with BA203BB here.", "Obytná zóna Palisády", s(R.string.parking_ticket_free_time), "Leave")
        assertTrue(Regex("\\d+m").matches((phone.find("#distFrom") as TextView).text))
        val parkedFor = phone.find("#parkingTimer") as TextView
        val first = parkedFor.text.toString()
        // The wait is longer than one timer tick, so the parked-for text must have changed.
        phone.wait(2100)
        assertTrue(first + " -> " + parkedFor.text, parkedFor.text.toString() != first)
        // Reminders 30 and 15 minutes before the end; the alarm posts the notification.
        val end = getDateFromJson(phone.app.getParkingTicketBySelectedVehicle()!!.validTo).time
        // Exactly two alarms: with an end at T, they fire at T−30 min and T−15 min.
        assertEquals(listOf(end - 30 * 60_000, end - 15 * 60_000), alarms.map { it.triggerAtTime }.sorted())
        shadowOf(phone.app.aManager).fireAlarm(alarms[0])
        phone.settle()
        val posted = shadowOf(phone.app.nManager).allNotifications
        assertEquals(1, posted.size)
        // "android.title" is the extras key of the notification title.
        assertEquals(s(R.string.notification_parking_title), posted[0].extras.getString("android.title"))

        // Paying with time left asks first.
        phone.tap(s(R.string.parking_ticket_pay_dialog_ok))
        check(s(R.string.parking_ticket_pay_dialog_msg))
        phone.tap(s(R.string.cancel))

        // Leave: check-out, the reminders cancelled, the lots again.
        phone.tap("Leave")
        toast(R.string.parking_ticket_left_ok)
        assertTrue(alarms.isEmpty())
        assertTrue(shadowOf(phone.app.nManager).allNotifications.isEmpty())
        check("Obytná zóna Palisády", "More lots")
        assertFalse(shows("Leave"))
        // The ticket's counters stop with it.
        ShadowLog.clear()
        phone.wait(1100)
        assertFalse(ShadowLog.getLogs().any { it.msg == "parkedAlreadyTimer: tick" })
    }

    @Test
    fun aTakenBoxAsksFirstAndAParkedVehicleCannotParkAgain() {
        start("+421900200004", listOf("BA204AA", "BA204BB"))
        check("Obytná zóna Palisády")
        // tap returns the phone, so taps chain in order.
        phone.tap(s(R.string.park_here)).tap("1").tap(s(R.string.park_here))
        check("You are parked with BA204AA here.")
        // The same vehicle in another lot: 409. That lot grants 40000 free minutes (hours shown within a day).
        System.setProperty("stubserver.free_minutes.102", "40000")
        try {
            phone.mapTap(hodzovo.latitude, hodzovo.longitude).tap(s(R.string.park_here))
            check("18h 40m")
        } finally {
            // Cleared in finally so that lot 102's free time does not leak into other tests.
            System.clearProperty("stubserver.free_minutes.102")
        }
        phone.tap("1").tap(s(R.string.park_here))
        // BA204AA is already parked at Palisády, so checking it in at box 1 of Hodžovo is refused.
        toast(R.string.park_already_parked_one_vehicle_err)
        // The other vehicle in the taken box 1: asked first, then the earlier check-in ends.
        phone.mapTap(palisady.latitude, palisady.longitude).tap(s(R.string.park_here))
        check("BA204AA")
        phone.pick("#dropdownMenu", 1)
        phone.tap("1").tap(s(R.string.park_here))
        // Box 1 is held by BA204AA; confirming ends that check-in and parks BA204BB.
        check(s(R.string.park_on_taken_box), s(R.string.choose_other_box))
        phone.tap(s(R.string.park_here))
        toast(R.string.parked_response_checked_out)
        check("You are parked with BA204BB here.")
    }

    @Test
    fun anExpiredTicketCountsUpInRedAndThePayScreen() {
        // With 0 free minutes the lot offers "00h 00m", and parking there needs "park anyway".
        System.setProperty("stubserver.free_minutes.102", "0")
        try {
            start("+421900200005", listOf("BA205AA", "BA205BB"))
            phone.mapTap(hodzovo.latitude, hodzovo.longitude).tap(s(R.string.park_here))
            check("00h 00m")
            phone.tap("1").tap(s(R.string.park_here))
            check(s(R.string.info_park_bad_conditions))
            phone.tap(s(R.string.park_anyway))
        } finally {
            System.clearProperty("stubserver.free_minutes.102")
        }
        check("You are parked with BA205AA here.", "Parkovisko Hodžovo námestie")
        val left = phone.find("#outTimer") as TextView
        // The wait lets the remaining-time timer run past the end, so it counts up with a leading
        // "-" in red.
        phone.wait(2300)
        val first = left.text.toString()
        assertTrue(first, first.startsWith("-"))
        assertEquals(ContextCompat.getColor(phone.app, R.color.colorRed), left.currentTextColor)
        phone.wait(2100)
        assertTrue(first + " -> " + left.text, left.text.toString() != first)
        assertTrue(phone.screen(), (phone.find("#parkingTimer") as TextView).text.endsWith("s"))
        // An expired ticket schedules no reminders.
        assertTrue(alarms.isEmpty())
        // A new end date: none shows the infinite time, a later one counts down again.
        val pt = phone.app.getParkingTicketBySelectedVehicle()!!
        val ticket = (phone.top as RootActivity).adapterTop.nodes.filterIsInstance<NodeParkingTicket>().single()
        // Each update keeps the ticket's place, box, vehicle, check-in and start, changing only
        // its end date.
        val update = { to: Date? -> ticket.updateTicket(pt.place, pt.box, pt.vehicle, pt.checkinId, to, getDateFromJson(pt.validFrom), null) }
        update(null)
        phone.wait(1100)
        assertEquals(s(R.string.parking_ticket_infinite_time), left.text.toString())
        update(Date(System.currentTimeMillis() + 3_600_000))
        phone.wait(1100)
        assertEquals(s(R.string.parking_ticket_free_time), left.text.toString())
        // The real end date is restored so that paying finds the ticket already expired.
        update(getDateFromJson(pt.validTo))

        // Paying after the end goes straight to the pay screen: hours and price.
        phone.tap(s(R.string.parking_ticket_pay_dialog_ok))
        check("BA205AA", "1", "1.00 €")
        // The pay screen starts at 1 hour for 1.00 €, so minus is disabled; plus gives 2 hours for
        // 2.00 €.
        assertFalse(view("#minus_btn").isEnabled)
        phone.tap("#plus_btn")
        check("2", "2.00 €")
        // The SMS payment's explanation until "don't show again".
        phone.tap(s(R.string.parking_ticket_payment_sms_dialog_title))
        check("Don't show again")
        phone.tap("Don't show again").tap(s(R.string.parking_ticket_payment_sms_dialog_ok))
        // The checkbox is stored in cachedTicketPaymentCheckbox, so the explanation dialog is not
        // shown again.
        assertTrue(phone.app.cachedTicketPaymentCheckbox)
        phone.tap(s(R.string.parking_ticket_payment_sms_dialog_title))
        assertFalse(shows("Don't show again"))
        // Changing the vehicle closes the pay screen for the vehicles dialog.
        phone.tap(s(R.string.menu_vehicles))
        check(s(R.string.menu_vehicles), "BA205BB")
        assertFalse(shows("2.00 €"))
    }

    @Test
    fun aResidentSeesFreePlacesAndParksWithoutTimeLimit() {
        start("+421900200006", listOf("BA206AA"), resident = true)
        phone.mapTap(palisady.latitude, palisady.longitude)
        // A resident sees free places out of 4 boxes instead of the free-parking hours.
        check(s(R.string.free_places_), "/4")
        assertFalse(shows("18:00-8:00"))
        phone.tap(s(R.string.park_here))
        check(s(R.string.free_places), "/4")
        phone.tap("3").tap(s(R.string.park_here))
        check("You are parked here.", s(R.string.parking_ticket_infinite_time))
        // An unlimited ticket has no pay button and schedules no alarms.
        assertNull(phone.find("#payBtn"))
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun reportMisuseChecksThePlateAndSendsPhotos() {
        start("+421900200007", listOf("BA207AA"))
        // The reported plate belongs to a vehicle checked in at lot 101, and the test expects the
        // plate-ok text for it.
        ApiParkingCheckin(phone.app.api, 101, 10104, phone.app.loggedInUser!!.vehicles[0].vehicleId)
        phone.mapTap(palisady.latitude, palisady.longitude).tap("#but_report")
        phone.type("#plateNumEt", "BA207AA")
        phone.type("#noteEt", "Blocks the entrance")
        check(s(R.string.misuse_licence_ok).replaceFirstChar { it.uppercase() })
        // A picture the gallery hands over that can't be opened: a message, and no photo.
        val answer = phone.answer
        // Only ACTION_PICK is answered, with a file that does not exist; other intents keep the
        // earlier answer, which is put back afterwards.
        phone.answer = { if (it.action == Intent.ACTION_PICK) Activity.RESULT_OK to Intent().setData(Uri.fromFile(File(phone.app.cacheDir, "gone.jpg"))) else answer(it) }
        phone.tap(s(R.string.misuse_photo_btn_get_photo)).tap(s(R.string.misuse_dialog_gallery))
        until("no toast on gone.jpg") { ShadowToast.getTextOfLatestToast()?.contains("gone.jpg") == true }
        phone.answer = answer
        // A photo from the gallery, turned as its EXIF says.
        phone.tap(s(R.string.misuse_photo_btn_get_photo)).tap(s(R.string.misuse_dialog_gallery))
        assertEquals(Intent.ACTION_PICK, phone.outside.last().action)
        val preview = { ((view("#photoPreview") as ImageView).drawable as BitmapDrawable).bitmap }
        assertEquals(20 to 40, preview().width to preview().height)
        // Then one from the camera, into the app's FileProvider.
        phone.tap(s(R.string.misuse_photo_btn_get_photo_again)).tap(s(R.string.misuse_dialog_photo))
        // Taking a photo requests the camera permission and hands the camera an output URI from
        // the app's FileProvider.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(phone.top!!).lastRequestedPermission.requestedPermissions.toList())
        val shot = phone.outside.last()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.action)
        assertEquals("online.fendetor.fileprovider", shot.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT)!!.authority)
        assertEquals(20 to 40, preview().width to preview().height)
        // Sending the report returns to the lot detail, and the note is gone from the screen.
        phone.tap("Send")
        toast(R.string.misuse_report_successful)
        check("Obytná zóna Palisády", "Navigate")
        assertFalse(shows("Blocks the entrance"))
    }

    @Test
    fun searchListsTheLoadedLotsThatMatchAndOpensOne() {
        start()
        phone.tap("#ed")
        check("Palisády 2, Bratislava", "Mostová 6, Bratislava", "Kapucínska 3, Bratislava")
        // Typing "most" still matches "Mostová", so matching ignores case, and it drops addresses
        // without that text.
        phone.type("#ed", "most")
        check("Mostová 6, Bratislava")
        assertFalse(shows("Palisády 2, Bratislava"))
        phone.tap("Mostová 6, Bratislava")
        check("Parkovisko Mostová", "Navigate")
    }
}
