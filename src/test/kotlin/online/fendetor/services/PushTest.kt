package online.fendetor.services

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import online.fendetor.RootActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import start.Phone
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private fun Phone.sees(text: String) = texts().any { it.contains(text) }

    /** Lets the phone run until [cond] holds (a server's answer may come after the screen is quiet). */
    private fun Phone.until(cond: Phone.() -> Boolean): Boolean {
        // Checks up to 40 times with 300 ms of phone time between checks (about 12 s), then once
        // more, and returns false if the condition never held, so callers wrap it in assertTrue.
        repeat(40) { if (cond()) return true; wait(300) }
        return cond()
    }

    /**
     * Fails with the whole screen in the message if the text never shows, and only then taps
     * Close.
     */
    private fun Phone.dismiss(dialogText: String) {
        assertTrue(screen(), until { sees(dialogText) })
        tap("Close")
    }

    /**
     * FCM data values are strings, so the type is sent as text; other keys are added to this map
     * with +.
     */
    private fun type(n: Int) = mapOf("push_notification_type" to "$n")

    @Test
    fun pushShowsItsNotificationAndTheAppActsOnItsType() {
        val phone = Phone()
        phone.app.setCachedWizard()
        phone.boot().tap("Later")
        val nm = phone.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        phone.push(type(7), title = "Account")
        // Looks the app's notification up by id 2 in the shadow NotificationManager.
        val shown = shadowOf(nm).getNotification(2)
        assertEquals("urbipush", shown.channelId)
        assertEquals("Account", shown.extras.getString("android.title"))
        // The blocked flag is set when type 7 arrives, before its dialog is closed; type 8 clears
        // it.
        assertTrue(phone.app.isBlocked)
        phone.dismiss("Your account has been blocked.")
        phone.push(type(8))
        assertFalse(phone.app.isBlocked)
        phone.dismiss("Your account has been unblocked.")

        // Type 4 and a role expiry without org_id/role_id show only the notification; a message
        // without a notification block is dropped whole.
        nm.cancelAll()
        phone.push(type(4)).push(type(1) + ("org_id" to "1"))
        // After cancelAll, these two pushes leave a single notification and no dialog.
        assertEquals(1, shadowOf(nm).size())
        assertFalse(phone.sees("Parking notice"))
        // Role id 64 is the role the second test sees while the resident days run.
        phone.push(type(1) + mapOf("org_id" to "1", "role_id" to "64"))
        phone.dismiss("Your resident role has expired.")
        // Unlike Phone.push, this bundle has no gcm.n.e flag and no notification title or body, so
        // it has no notification block.
        Robolectric.buildService(PushNotificationService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("push_notification_type", "7") }))
        phone.settle()
        assertFalse(phone.app.isBlocked || phone.sees("Parking notice"))

        // The app was closed: a tap on the notification starts it with the payload, handled on resume.
        phone.close()
        // Phone.launch puts the data as extras on the launcher intent, the way a tap on the
        // notification would.
        phone.launch(type(2))
        phone.dismiss("Your session has ended. Please log in again.")
    }

    @Test
    fun tokenAndPushStatusFollowTheServer() {
        val phone = Phone()
        // Without a session the token can't be registered: the error is logged, not shown.
        phone.newToken("early")
        // No toast shows.
        assertNull(ShadowToast.getLatestToast())

        val number = "+421903777001"
        phone.app.setCachedWizard()
        // substring(4) drops "+421" and leaves the nine digits the field takes.
        phone.boot().tap("Register now").tap("I agree").type("#phoneNumEt", number.substring(4)).tap("#confirmBtn")
            .until { find("#smsCode") != null }
        phone.type("#smsCode", StubServer.lastSmsCode(number)!!).until { find("#accountPleb") != null }
        phone.tap("#accountPleb").type("#nameEt", "Jana").type("#lastNameEt", "Push").type("#emailEt", "jana@push.example")
            .type("#licencePlateEt", "PU777SH").tap("#sendRequestBtn")
        phone.dismiss("Your registration is complete. You can now park with the app.")
        assertTrue(phone.app.loggedInUser != null)
        fun operator(vararg kv: Pair<String, Any>) = StubServer.operator(JSONObject().put("phone", number).apply { kv.forEach { put(it.first, it.second) } })
        // A pause and a resume of the shown activity, so whatever the app checks on resume runs
        // again.
        fun comeBack() = phone.apply { stack.last().pause().resume(); settle() }

        // The start-up's token, then a new one FCM hands over.
        fun token() = operator().getJSONArray("push_tokens").getString(0)
        // The start-up registers the token that boot stored in Firebase's token store; a later
        // onNewToken puts the new one at index 0.
        assertTrue(phone.until { token() == Phone.PUSH_TOKEN })
        phone.newToken("renewed")
        assertTrue(phone.until { token() == "renewed" })

        operator("blocked" to true)
        comeBack()
        assertTrue(phone.until { phone.app.isBlocked })
        operator("blocked" to false)
        comeBack()
        assertTrue(phone.until { !phone.app.isBlocked })

        // A resident whose role the operator ends: the profile closes and the map tells of it.
        operator("resident_days" to 30)
        phone.close().launch()
        // The relaunch is needed before the session's role becomes 64; after the role ends it
        // falls back to 8.
        assertTrue(phone.until { phone.app.activeSessionRole == 64 })
        operator("resident_days" to 0)
        phone.tap("#menuBtn").tap("Profile")
        phone.dismiss("Your resident role has expired.")
        assertTrue(phone.top is RootActivity)
        assertTrue(phone.until { phone.app.activeSessionRole == 8 })

        operator("logout" to true)
        comeBack()
        phone.dismiss("Your session has ended. Please log in again.")
        assertNull(phone.app.loggedInUser)
    }
}
