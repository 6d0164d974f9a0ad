// The start (README): runs the launcher under Robolectric the way a user starts the app, with the
// backend stand-in, network on, location permission granted when the app asks and one device
// location; prints the words on screen and saves a screenshot (target/start-N.png) after start-up
// and after each command read from standard input (one a line; `help` lists them).
package start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStart {
    /**
     * ${'$'} puts a literal dollar sign into the raw string, so the help shows ${sms:+421...}.
     */
    private val help = """
        tap <text or #id>        tap what shows that text (or the view with that id)
        type <hint or #id> <text> type into a field; ${'$'}{sms:+421...} is the last code the SMS log holds for that number
        done <hint or #id>       the keyboard's done/next key on a field
        pick <#id> <n>           pick item n (from 0) of a list or spinner
        back                     the back key
        maptap <lat> <lon>       tap the map there;   move <lat> <lon>   the device moves there
        network on|off   gps on|off   wait <seconds>   restart (close the app and start it again)
        push <type> [key=value ...]          FCM delivers a push (push_notification_type <type>, data) to the running app
        notification <type> [key=value ...]  the app is closed; a tap on the push's notification starts it with that data
        token <token>                        FCM hands the app a new push token
        permissions on|off                   the user allows or refuses (and revokes) the location permission
        operator <phone> <key=value ...>     the server's operator: blocked=true|false, resident_days=<n> (0 ends it), logout=true
        sms <text>                           an SMS for the app arrives (Play services' SMS Retriever hands it over)
        screen                   print the screen again
    """.trimIndent()

    @Test
    fun start() {
        val phone = Phone().boot()
        var n = 0
        // n goes up once per screenshot: start-0.png is the screen after start-up and start-1.png
        // the one after the first command.
        fun show() {
            println(phone.screen())
            println("[screenshot] " + phone.screenshot(File("target/start-${n++}.png")).path)
        }
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            // A null line means the input has ended, which ends the session.
            val line = input.readLine() ?: break
            // The line is split into at most three parts, so the third keeps its spaces, as in the
            // text for type.
            val words = line.trim().split(Regex("\\s+"), 3)
            val fill = { s: String -> s.replace(Regex("""\$\{sms:([^}]+)}""")) { StubServer.lastSmsCode(it.groupValues[1]) ?: "" } }
            // A missing word gives "", not an exception.
            val arg = { i: Int -> fill(words.getOrElse(i) { "" }) }
            try {
                // The empty line, help and unknown commands use continue, which skips the screen
                // print and the check for a closed app.
                when (words[0]) {
                    "" -> continue
                    "help" -> { println(help); continue }
                    "tap" -> phone.tap(line.trim().substringAfter(' '))
                    "type" -> phone.type(arg(1), arg(2))
                    "done" -> phone.done(arg(1))
                    "pick" -> phone.pick(arg(1), arg(2).toInt())
                    "back" -> phone.back()
                    "sms" -> phone.smsRetrieved(fill(line.trim().substringAfter(' ')))
                    "maptap" -> phone.mapTap(arg(1).toDouble(), arg(2).toDouble())
                    "move" -> { phone.location(arg(1).toDouble(), arg(2).toDouble()); phone.settle() }
                    "network" -> { phone.network(arg(1) == "on"); phone.settle() }
                    "gps" -> { phone.gps(arg(1) == "on"); phone.settle() }
                    "wait" -> phone.wait((arg(1).toDouble() * 1000).toLong())
                    "restart" -> { phone.close(); phone.launch() }
                    "push", "notification" -> {
                        // The first argument gives push_notification_type, and each key=value word
                        // after it adds a pair. A word without '=' maps to itself, because
                        // substringBefore and substringAfter return the whole word when the
                        // delimiter is missing. For example, "push 1 org_id=1 role_id=64".
                        val data = mapOf("push_notification_type" to arg(1)) + line.trim().split(Regex("\\s+")).drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
                        if (words[0] == "push") phone.push(data) else { phone.close(); phone.launch(data) }
                    }
                    "token" -> phone.newToken(arg(1))
                    "permissions" -> {
                        // The flag decides how Phone answers later permission requests; turning it
                        // off also takes the location permissions away now.
                        phone.grantPermissions = arg(1) == "on"
                        if (!phone.grantPermissions) org.robolectric.Shadows.shadowOf(phone.app).denyPermissions(*online.fendetor.App.locationPermissions)
                    }
                    "operator" -> println(StubServer.operator(org.json.JSONObject().put("phone", arg(1)).apply {
                        // Values become a Boolean for true or false, a Long if they are numeric,
                        // and stay text otherwise, so resident_days=30 is sent as the number 30.
                        arg(2).split(Regex("\\s+")).forEach { put(it.substringBefore('='), it.substringAfter('=').let { v -> v.toBooleanStrictOrNull() ?: v.toLongOrNull() ?: v }) }
                    }))
                    "screen" -> {}
                    else -> { println("? $line\n$help"); continue }
                }
            } catch (e: Throwable) {
                // A failing command only prints its error; the loop goes on and still shows the
                // screen.
                println("[error] $e")
            }
            // An empty back stack means the app has closed, for example after back on the
            // launcher, so the session ends.
            if (phone.stack.isEmpty()) break
            show()
        }
    }
}
