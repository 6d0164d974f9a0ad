package online.fendetor.registration

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Calendar
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.utils.LoadingButton
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.Phone
import stubserver.StubServer

/** Sign-up and log-in (issue 10): phone, SMS code, registration form, the teaser on the map. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class SignupTest {
    /** The intro wizard is done (the start-up tests walk it). */
    private fun boot() = Phone().apply { app.setCachedWizard() }.boot()

    /**
     * Strings come from the app's resources, so the checks follow the app's own text rather than
     * copies of it.
     */
    private fun s(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The toast that [action] brings. */
    private fun Phone.toastOf(action: Phone.() -> Unit): String? {
        // The count is taken first so that a toast left from an earlier step is not taken for this
        // one. Only a strictly higher count ends the wait.
        val shown = ShadowToast.shownToastCount()
        action()
        waitUntil { ShadowToast.shownToastCount() > shown }
        return toast()
    }

    /** From the GDPR page: accepts, types the Slovak number [digits] and asks for the code. */
    private fun Phone.askCode(digits: String) = tap("I agree").type("#phoneNumEt", digits).tap("Send code").waitFor("#smsCode")

    /**
     * The name field shows only on the registration form, so true means the code was accepted.
     */
    private fun Phone.onForm() = find("#nameEt") != null

    /** Someone who registered on another phone: profile, a vehicle and a running check-in, through the stand-in's API. */
    private fun registeredElsewhere(phone: String, plate: String) {
        // The first call (startup) goes without a session. Every call after it sends the one that
        // startup returned.
        var session: String? = null
        fun call(api: String, method: String, path: String, body: JSONObject): JSONObject {
            // The API name is the host's prefix and the path always ends in a slash. For example,
            // "core" and "login" give a core host and "login/".
            val c = URL("https://${api}api-devtest.mobility.example/v1/$path/").openConnection() as HttpURLConnection
            c.requestMethod = method
            // Every call, PUT included, writes a JSON body.
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-API-Key", api.uppercase() + "_API_KEY_DEVTEST")
            session?.let { c.setRequestProperty("X-Session", it) }
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading the input stream throws on an error status, so any failed step fails the
            // test.
            return JSONObject(c.inputStream.use { String(it.readBytes()) })
        }
        // The installation id includes the number so that the server sees a device other than the
        // phone under test.
        session = call("core", "POST", "startup", JSONObject().put("installation", "other-phone-$phone")).getString("session")
        call("core", "PUT", "login", JSONObject().put("phone", phone))
        call("core", "PUT", "2fa/code", JSONObject().put("code", StubServer.lastSmsCode(phone)))
        call("core", "PUT", "profile", JSONObject().put("first_name", "Petra").put("last_name", "Stara").put("email", "petra@example.com"))
        // The check-in uses the id the vehicle call returned, so the running ticket belongs to
        // this plate.
        val v = call("parking", "POST", "vehicle", JSONObject().put("lpn", plate)).getJSONObject("vehicle").getLong("vehicle_id")
        call("parking", "POST", "checkin", JSONObject().put("place_id", 106).put("box_id", 10603).put("vehicle_id", v))
    }

    /** The screens' loading button: an icon set in the layout shows, and a loading state that keeps it on shows the spinner. */
    @Test
    fun loadingButtonShowsItsIconAndALoadingStateThatKeepsItOn() {
        // A bare Activity is used so that the button is measured on its own.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val b = LoadingButton(a, Robolectric.buildAttributeSet().addAttribute(R.attr.l_buttonIcon, "@drawable/ic_profile")
            .addAttribute(R.attr.l_buttonText, "Send").build())
        a.setContentView(b)
        // Layout only runs when the main looper idles. Before that the icon's width is 0.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(b.findViewById<View>(R.id.buttonIcon).width > 0)
        // With these arguments the spinner takes the text's place while the button stays enabled,
        // as checked below.
        b.setLoading(true, false)
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE), listOf(R.id.progressBar, R.id.buttonText).map { b.findViewById<View>(it).visibility })
        assertTrue(b.isEnabled)
    }

    @Test
    fun teaserRegistersANormalUserWithTheCountryPickedAfterTheNumber() {
        val phone = boot()
        phone.tap("Register now").tap("I agree")
        phone.type("#phoneNumEt", "77711122")
        // Eight digits are too few, so the button stays off.
        assertFalse(phone.find("#confirmBtn")!!.isEnabled)
        // nine digits, spaces aside; the country picked afterwards gives the prefix
        phone.type("#phoneNumEt", "777 111 222").pick("#countryPicker", 1).tap("Send code").waitFor("#smsCode")
        // Codes are looked up by the full number. Country 1 with "777 111 222" gives
        // "+420777111222".
        phone.type("#smsCode", StubServer.lastSmsCode("+420777111222")!!).waitFor("#nameEt")
        // This switches away from the resident form, which is the default.
        phone.tap("Normal user")
        phone.type("#nameEt", "Jana").type("#lastNameEt", "Novakova").type("#emailEt", "jana@example.com").type("#licencePlateEt", "BA100AA")
        phone.tap("Finish").waitFor("Close")
        assertNotNull(phone.find(s(R.string.regform_finish_guest_dialog_text)))
        phone.tap("Close").tap("#menuBtn")
        assertNotNull(phone.find("Jana Novakova"))
        val user = phone.app.loggedInUser!!
        assertEquals("+420777111222", user.profile.phone)
        // A normal user's vehicle gets ownership 0.
        assertEquals(listOf("BA100AA" to 0), user.vehicles.map { it.lpn to it.ownership })
    }

    @Test
    fun teaserLaterIsOfferedOnceThenTheDrawerRegistersAResident() {
        val phone = boot()
        assertEquals(s(R.string.info_unregistered_app), phone.toastOf { tap("Later") })
        // After a restart the teaser is not offered again.
        phone.close().launch().waitFor("#menuBtn")
        assertNull(phone.find("Later"))
        // askCode puts the Slovak prefix in front, so "903200002" is looked up as "+421903200002".
        phone.tap("#menuBtn").tap("#login").askCode("903200002")
        phone.type("#smsCode", StubServer.lastSmsCode("+421903200002")!!).waitFor("#nameEt")
        // the resident form (the default); the relation opens the birth-year list
        phone.type("#nameEt", "E").type("#lastNameEt", "M").type("#emailEt", "eva@example").type("#licencePlateEt", "BA")
        phone.tap(s(R.string.regform_vehicle_rel)).tap("Owner")
        val years = phone.find("#birthYearSpinner") as Spinner
        val now = Calendar.getInstance().get(Calendar.YEAR)
        // The years run newest first from this year down to 1900, both included.
        assertEquals(now - 1900 + 1, years.adapter.count)
        assertEquals(listOf(now, 1900), listOf(years.adapter.getItem(0), years.adapter.getItem(now - 1900)))
        // Because the list runs newest first, index now - 1986 is 1986, which is checked below as
        // birthYear.
        phone.pick("#birthYearSpinner", now - 1986)
        // A single space fills the street for the form's check, but the server sees it as blank.
        phone.type("#streetEt", " ").done("#streetEt").type("#floorEt", "2").done("#floorEt").type("#flatNumEt", "7")
        // every field filled, but names, email and plate fail the checks the button runs
        assertEquals(s(R.string.regform_invalid_data), phone.toastOf { tap("Send request") })
        // A field without an error gives null here, so all four must carry one.
        val errors = listOf("#nameEt", "#lastNameEt", "#emailEt", "#licencePlateEt").map { (phone.find(it) as EditText).error?.toString() }
        assertEquals(listOf(R.string.regform_name_err_2, R.string.regform_lastname_err_2, R.string.regform_email_err_2,
            R.string.regform_licence_plate_err2).map { s(it) }, errors)
        phone.type("#nameEt", "Eva").type("#lastNameEt", "Mala").type("#emailEt", "eva@example.com").type("#licencePlateEt", "BA200BB")
        // a blank street passes the form, not the server: its answer shows and the form can be sent again
        assertEquals("Resident data missing: birth year and street", phone.toastOf { tap("Send request") })
        phone.type("#streetEt", "Obchodna 5").tap("Send request").waitFor("Close")
        assertNotNull(phone.find(s(R.string.regform_finish_resident_dialog_text)))
        val user = phone.app.loggedInUser!!
        assertEquals(1986, user.profile.birthYear)
        assertEquals("Obchodna 5", user.profile.meta?.address?.street)
        // The "Owner" relation is stored as CIS_VEHICLE_OPT_OWNER.
        assertEquals(listOf("BA200BB" to RegistrationFormScreen.CIS_VEHICLE_OPT_OWNER), user.vehicles.map { it.lpn to it.ownership })
        phone.tap("Close").tap("#menuBtn")
        assertNotNull(phone.find("Eva Mala"))
    }

    @Test
    fun gdprCancelLeavesAGuestThenAnExistingUserLogsIn() {
        // This is set up before boot so that the account already exists when this phone logs in.
        registeredElsewhere("+421903200003", "BA300CC")
        val phone = boot()
        phone.tap("Later").tap("#menuBtn").tap("#login")
        // Cancelling the consent page leaves a guest and returns to the map.
        assertEquals(s(R.string.regform_result_guest), phone.toastOf { tap("#cancelBtn") })
        assertTrue(phone.top is RootActivity)
        phone.tap("#menuBtn").tap("#login").askCode("903200003")
        // A number that already has an account skips the form. Its profile, vehicle and running
        // ticket come from the server.
        assertEquals(s(R.string.regform_result_logged), phone.toastOf { type("#smsCode", StubServer.lastSmsCode("+421903200003")!!) })
        val user = phone.app.loggedInUser!!
        assertEquals("Petra", user.profile.firstName)
        assertEquals(listOf("BA300CC"), user.vehicles.map { it.lpn })
        assertEquals(listOf("BA300CC"), user.parkingTickets.map { it.vehicle.lpn })
        phone.tap("#menuBtn")
        assertNotNull(phone.find("Petra Stara"))
    }

    @Test
    fun codeScreenRefusesWrongExpiredAndTooManyCodes() {
        val phone = boot()
        val number = "+421903200004"
        phone.tap("Register now").askCode("903200004")
        // "send again" is off while its 15 s cooldown runs
        assertFalse(phone.find("#sendAgainBtn")!!.isEnabled)
        val code = StubServer.lastSmsCode(number)!!
        // The wrong code is chosen to differ from the real one.
        val wrong = if (code == "000000") "111111" else "000000"
        repeat(5) { assertEquals(s(R.string.sms_code_not_found), phone.toastOf { type("#smsCode", wrong) }) }
        // the sixth try is refused without asking the server, the right code too
        assertEquals(s(R.string.sms_code_bad_tries), phone.toastOf { type("#smsCode", code) })
        // After being refused, the right code still does not open the form.
        assertFalse(phone.onForm())
        // This waits out the 15 s cooldown so that "send again" works.
        phone.wait(15_000)
        // a code the server gave with no time left is refused before it counts as a try
        System.setProperty("stubserver.codeSeconds", "0")
        // The property is cleared even if the wait fails, so later codes are not all born expired.
        try {
            phone.tap(s(R.string.sms_code_send_again)).waitUntil { StubServer.lastSmsCode(number) != code }
        } finally {
            System.clearProperty("stubserver.codeSeconds")
        }
        val expired = StubServer.lastSmsCode(number)!!
        assertNotEquals(code, expired)
        assertEquals(s(R.string.sms_code_timeout), phone.toastOf { type("#smsCode", expired) })
        // A fresh code after the cooldown still opens the form, even after six refused tries.
        phone.wait(15_000).tap(s(R.string.sms_code_send_again)).waitUntil { StubServer.lastSmsCode(number) != expired }
        assertTrue(phone.type("#smsCode", StubServer.lastSmsCode(number)!!).waitFor("#nameEt").onForm())
    }

    @Test
    fun resendIsRefusedAfterTwentyADayUntilTheDayIsOver() {
        val phone = boot()
        val number = "+421903200006"
        phone.tap("Register now").askCode("903200006")
        val sent = { File("target/stub-server/sms.log").readLines().count { " SMS to $number: " in it } }
        val resend = {
            val before = sent()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)) // the cooldown
            phone.tap(s(R.string.sms_code_send_again)).waitUntil { sent() > before || toast() == s(R.string.sms_code_daily_timeout) }
        }
        resend()
        // This is askCode's SMS plus one resend.
        assertEquals(2, sent())
        // 18 more resends today, as the app counts them (the day's start high, the count low)
        val start = phone.app.database.getPrefLong(number) shr 32
        // With the count at 19, the next resend is the 20th and still allowed.
        phone.app.database.setPref(number, (start shl 32) or 19L)
        resend()
        assertEquals(3, sent())
        // The 21st resend is refused and no SMS goes out.
        resend()
        assertEquals(s(R.string.sms_code_daily_timeout), toast())
        assertEquals(3, sent())
        // the day counted from the first resend is over
        phone.app.database.setPref(number, ((start - 86_401) shl 32) or 20L)
        resend()
        assertEquals(4, sent())
    }

    @Test
    fun smsRetrieverFillsTheCodeAndAnUnfinishedFormComesBackUntilLeft() {
        val phone = boot()
        val number = "+421903200005"
        phone.tap("Register now").askCode("903200005")
        // Only the app's own window is open.
        assertEquals(1, phone.windows().size) // the SMS Retriever without Play services shows nothing
        // The code sits inside a longer message, which the app has to pick out.
        phone.smsRetrieved("Your parking code is ${StubServer.lastSmsCode(number)}. It is valid for 15 minutes.")
        assertTrue(phone.waitFor("#nameEt").onForm())
        // the phone is verified but the form never sent: the next start (action 1) opens the form
        phone.close().launch()
        assertTrue(phone.waitFor("#nameEt").top is RegistrationActivity)
        // leaving the form drops the unfinished account, so the start after opens the map
        phone.back().waitUntil { !app.skipToRegForm }
        assertTrue(phone.top is RootActivity)
        phone.close().launch().waitFor("#menuBtn")
        assertTrue(phone.top is RootActivity)
    }
}
