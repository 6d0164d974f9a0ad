/*
 * Runs the account flows through the Phone driver under Robolectric against StubServer. Helper
 * extensions boot the app, walk the intro and sign a user up with a number and a plate. Each test
 * then drives the drawer, the profile, the vehicle list and the log-in by tapping visible texts or
 * #ids. Some steps call the API on their own thread to change server state, such as parking or
 * removing a vehicle, or they ask StubServer's operator to block a user. The assertions read both
 * the screen and App's state: loggedInUser, the selected vehicle and the session. Each test signs
 * up with a different number.
 */
package online.fendetor

import android.view.View
import android.widget.TextView
import java.util.Calendar
import online.fendetor.api.ApiParkingCheckin
import online.fendetor.api.ApiRemoveVehicle
import online.fendetor.profile.ProfileActivity
import online.fendetor.registration.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import start.Phone
import stubserver.StubServer

/** The account's jobs from the map's drawer and the profile, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /** From the registration's first page, signs a new user up: phone, SMS code from the stand-in's log, the form. */
    private fun Phone.signUp(num: String, plate: String): Phone {
        // The code comes from StubServer's log for the number with +421 prepended. The !! fails
        // the test when no code was sent to that number.
        tap("I agree").type("#phoneNumEt", num).tap("Send code").type("#smsCode", StubServer.lastSmsCode("+421$num")!!)
        // "Normal user" chooses the user type on the form. The name, e-mail and plate entered here
        // are the values the later assertions look for.
        return tap("Normal user").type("#nameEt", "Jana").type("#lastNameEt", "Novak")
            .type("#emailEt", "jana@example.com").type("#licencePlateEt", plate).tap("Finish")
    }

    /**
     * The intro needs three Next taps before Finish appears, as StartupTest's first-run test also
     * asserts.
     */
    private fun intro() = Phone().boot().apply { repeat(3) { tap("Next") } }.tap("Finish")

    /**
     * "Close" dismisses the dialog shown after the form is finished.
     */
    private fun newUser(num: String, plate: String) = intro().tap("Register now").signUp(num, plate).tap("Close")

    /**
     * First waits until a toast with that string resource has shown, then requires it to be the
     * latest toast, so any later toast fails the check.
     */
    private fun Phone.toasted(id: Int) = waitUntil { ShadowToast.showedToast(app.getString(id)) }
        .also { assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast()) }

    /**
     * A substring match over every visible text, so a longer line such as "Temporary resident
     * until …" also matches.
     */
    private fun Phone.says(s: String) = texts().any { it.contains(s) }

    /**
     * The cast throws when the id is not found or is not a TextView.
     */
    private fun Phone.field(id: String) = (find(id) as TextView).text.toString()

    /**
     * Locates the row holding the plate text and clicks that row's own removeBtn. It then settles
     * the phone so the dialog or toast exists before the next step.
     */
    private fun Phone.removeVehicle(plate: String) =
        apply { (find(plate)!!.parent as View).findViewById<View>(R.id.removeBtn).performClick() }.settle()

    @Test
    fun vehiclesAreListedSelectedAddedAndRemoved() {
        val phone = newUser("907100021", "BA210AA").tap("#menuBtn").tap("My vehicles")
        assertTrue(phone.says("BA210AA"))
        // The assertion holds because signUp registered just one vehicle, and single() below fails
        // if there were more.
        assertNull(phone.find("#removeBtn")) // the only vehicle offers no removal
        val parked = phone.app.loggedInUser!!.vehicles.single()
        // The checkin runs on its own thread and is joined, so BA210AA is parked on the server
        // before the other vehicles are added.
        Thread { ApiParkingCheckin(phone.app.api, 106, 10603, parked.vehicleId) }.apply { start(); join() }
        // Waiting for the new plate confirms that the list was reloaded after the vehicle was
        // created.
        phone.tap("#addVehicleBtn").type("#licencePlateEt", "BA210AB").tap("#createVehicleBtn").waitFor("BA210AB")
        phone.tap("#addVehicleBtn").type("#licencePlateEt", "BA210AC").tap("#createVehicleBtn").waitFor("BA210AC")
        // The parked vehicle's ticket: its pay screen's "My vehicles" opens the same dialog.
        phone.tap("BA210AA").tap("#payBtn").tap("Pay").tap("#changeActiveVehicle").tap("BA210AC")
        // The choice made in the pay screen's dialog becomes App's selected vehicle.
        assertEquals("BA210AC", phone.app.getSelectedVehicle()?.lpn)
        // The drawer header shows the selected plate, so waiting for it confirms that the
        // selection reached the drawer.
        phone.tap("#menuBtn").waitFor("Plate: BA210AC").tap("My vehicles").removeVehicle("BA210AA")
        // Removing a parked vehicle is refused with a toast, and no confirmation dialog opens.
        phone.toasted(R.string.menu_vehicle_remove_parked)
        assertNull(phone.find("Yes"))
        // An unparked vehicle asks for confirmation; the wait lasts until its plate has left the
        // list.
        phone.removeVehicle("BA210AB").tap("Yes").waitUntil { !phone.says("BA210AB") }
        // The remaining vehicles keep their order.
        assertEquals(listOf("BA210AA", "BA210AC"), phone.app.loggedInUser!!.vehicles.map { it.lpn })
        // Removing another vehicle keeps the selection.
        assertEquals("BA210AC", phone.app.getSelectedVehicle()?.lpn)
    }

    @Test
    fun profileIsFilledValidatedAndSentAndBlockedUsersAreTold() {
        // The profile fields are prefilled from the sign-up, and the phone number carries the +421
        // prefix.
        val phone = newUser("907100022", "BA220AA").tap("#menuBtn").tap("Profile")
        assertEquals("Jana", phone.field("#nameEt"))
        assertEquals("jana@example.com", phone.field("#emailEt"))
        assertEquals("+421907100022", phone.field("#phoneNumEt"))
        // a name too short keeps "Save changes" off
        assertFalse(phone.tap("Edit data").type("#nameEt", "J").find("Save changes")!!.isEnabled)
        assertTrue(phone.top is ProfileActivity)
        // A valid save closes the profile, and the drawer then shows the new first name with the
        // old last name.
        phone.type("#nameEt", "Jane").tap("Save changes").waitUntil { phone.top is RootActivity }
        phone.tap("#menuBtn").waitFor("Jane Novak")
        assertTrue(phone.says("Jane Novak"))
        // The operator blocks the user; the app hears it at its next start.
        StubServer.operator(org.json.JSONObject().put("phone", "+421907100022").put("blocked", true))
        phone.close().launch().tap("#menuBtn").waitFor("Blocked")
        assertTrue(phone.app.isBlocked)
        phone.tap("Profile").tap("Edit data")
        // For a blocked user, "Edit data" shows the toast, and the name field stays disabled.
        phone.toasted(R.string.blocked_user_message)
        assertFalse((phone.find("#nameEt") as TextView).isEnabled)
    }

    @Test
    fun residentUpgradeSendsItsDataAndVehicleThenShowsTheResidentDialog() {
        val phone = newUser("907100023", "BA230AA").tap("#menuBtn").tap("Profile").tap("Register as a resident")
        // With an empty form the request button is off.
        assertFalse(phone.find("Send resident request")!!.isEnabled)
        // In this test the stored ownership is the picked relation index plus one: index 1 gives 2
        // here, and index 0 gives 1 further down.
        phone.type("#licencePlateEt", "BA230AB").pick("#relationVehicle", 1)
            .type("#streetEt", "Palisady 1").type("#floorEt", "2").type("#flatNumEt", "5")
        assertFalse(phone.find("Send resident request")!!.isEnabled) // no birth year picked yet
        // Birth-year index 30 is stored as the current year minus 30, so index 0 is the current
        // year.
        phone.pick("#birthYearSpinner", 30)
        phone.tap("Send resident request").waitFor(phone.app.getString(R.string.regform_finish_resident_dialog_text))
        phone.tap("More info")
        // phone.outside records intents sent to other apps; the last one carries the info page's
        // address.
        assertEquals("https://info.example", phone.outside.last().data.toString())
        val user = phone.app.loggedInUser!!
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, user.profile.birthYear)
        assertEquals("Palisady 1", user.profile.meta?.address?.street)
        assertEquals(2, user.vehicles.single { it.lpn == "BA230AB" }.ownership)
        // After the upgrade the drawer shows the temporary-resident role with its expiry.
        phone.tap("#menuBtn").waitFor("Temporary resident")
        assertTrue(phone.says("Temporary resident until"))
        // A resident's new vehicle goes with its relation, then the resident vehicle dialog shows.
        phone.tap("My vehicles").tap("#addVehicleBtn").type("#licencePlateEt", "BA230AC").pick("#relationVehicle", 0)
        // Registering a resident's vehicle opens the "Vehicle registration" dialog before the
        // plate appears in the list.
        phone.tap("Register vehicle").waitFor("Vehicle registration").waitFor("BA230AC")
        assertEquals(1, phone.app.loggedInUser!!.vehicles.single { it.lpn == "BA230AC" }.ownership)
    }

    @Test
    fun phoneChangeConfirmsTheCodeAndRefusesATakenNumber() {
        // The first account is logged out, so the second sign-up must find the first number taken.
        val phone = newUser("907100024", "BA240AA").tap("#menuBtn").tap("Log out").tap("Yes")
        phone.tap("#menuBtn").tap("Register now").signUp("907100025", "BA250AA").tap("Close")
        phone.tap("#menuBtn").tap("Profile").tap("Edit data").tap("#updatePhoneBtn")
        // The first account's number is refused with a toast before any code is sent.
        phone.type("#phoneNumEt", "907100024").tap("Send code")
        phone.toasted(R.string.profile_update_already_registered_number)
        // A code that was not sent to the number gets the sms_code_not_found toast.
        phone.type("#phoneNumEt", "907100026").tap("Send code").type("#smsCode", "000000")
        phone.toasted(R.string.sms_code_not_found)
        phone.type("#smsCode", StubServer.lastSmsCode("+421907100026")!!).waitUntil { phone.top is RootActivity }
        // The profile reloads after the activity closes, so the test waits for the new phone
        // instead of checking it at once.
        phone.waitUntil { phone.app.loggedInUser?.profile?.phone == "+421907100026" }
        assertEquals("+421907100026", phone.app.loggedInUser?.profile?.phone)
    }

    @Test
    fun logOffClearsTheUserAndSessionAndTheDrawerOffersLogin() {
        // "Later" skips the register offer; the anonymous drawer has no "Log out".
        val phone = intro().tap("Later").tap("#menuBtn")
        assertNull(phone.find("Log out"))
        phone.tap("Register now").signUp("907100027", "BA270AA")
        // A sign-up started from the anonymous map ends with the guest dialog.
        phone.waitFor(phone.app.getString(R.string.regform_finish_guest_dialog_text)).tap("More info")
        assertEquals("https://info.example", phone.outside.last().data.toString())
        phone.tap("#menuBtn")
        // The header shows the name, the role label "User" and the selected plate.
        assertTrue(phone.says("Jana Novak") && phone.says("User") && phone.says("Plate: BA270AA"))
        // a row view the list recycles for another row shows that row
        val drawer = (phone.top as RootActivity).navigationList
        // Row 0's view is passed back as the convertView for position 1, which must rebind it to
        // row 1's text.
        val row = drawer.adapter.getView(1, drawer.adapter.getView(0, null, drawer), drawer)
        assertEquals("My vehicles", row.findViewById<TextView>(R.id.navig_text)?.text?.toString())
        assertNull(phone.find("Remove account")) // offered by the production hosts only
        phone.tap("Parking info")
        // "Parking info" also leaves the app with an outside intent.
        assertEquals("https://parking-info.example", phone.outside.last().data.toString())
        phone.tap("#menuBtn").tap("Profile")
        assertTrue(phone.top is ProfileActivity)
        // The user's only vehicle goes on the server, so the log-in below finds none.
        val vehicle = phone.app.loggedInUser!!.vehicles.single()
        // The vehicle is removed on the server only, so the app's copy is unchanged until the next
        // log-in.
        Thread { ApiRemoveVehicle(phone.app.api, vehicle.vehicleId) }.apply { start(); join() }
        // Logging out asks for confirmation; loggedInUser is cleared once the server call returns.
        phone.back().tap("#menuBtn").tap("Log out").tap("Yes").waitUntil { phone.app.loggedInUser == null }
        assertNull(phone.app.getSelectedVehicle())
        assertNotNull(phone.app.session) // the session the server handed back, now anonymous
        phone.tap("#menuBtn")
        assertNull(phone.find("Log out"))
        // Logged in again on that session, the user stays logged in after a restart.
        phone.tap("Register now").tap("I agree").type("#phoneNumEt", "907100027").tap("Send code")
            .type("#smsCode", StubServer.lastSmsCode("+421907100027")!!).waitUntil { phone.top is RootActivity }
        phone.waitUntil { phone.app.loggedInUser != null }
        // The account has no vehicles now, so no vehicle can be selected.
        assertNull(phone.app.loggedInUser!!.selectedVehicle)
        // After a restart the stored session still belongs to the user.
        phone.close().launch().tap("#menuBtn").waitFor("Jana Novak")
        assertNotNull(phone.app.loggedInUser)
    }

    @Test
    fun backOnTheRegistrationFormDeletesTheAccount() {
        // Waiting for "Normal user" means the form is showing for an account that has a code but
        // no data yet.
        val phone = intro().tap("Register now").tap("I agree").type("#phoneNumEt", "907100028").tap("Send code")
            .type("#smsCode", StubServer.lastSmsCode("+421907100028")!!).waitFor("Normal user")
        phone.back()
        assertTrue(phone.top is RootActivity)
        // An account left half-registered would bring the form back at the next start.
        phone.close().launch().waitFor("Park here")
        assertTrue(phone.top is RootActivity)
        assertNull(phone.app.loggedInUser)
    }
}
