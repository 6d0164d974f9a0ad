// The phone's part for the start (AppStart.kt) and the tests, under Robolectric (the app's host
// here): it starts the backend stand-in, keeps the network and one device location, launches the
// app's activities as Android would (results handed back, permission requests answered), runs the
// main looper until the screen settles, and reads and touches what is on screen.
package start

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.os.Bundle
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import org.robolectric.RuntimeEnvironment
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import online.fendetor.App
import online.fendetor.R
import online.fendetor.RootActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import com.google.firebase.messaging.RemoteMessage
import online.fendetor.services.PushNotificationService
import stubserver.StubServer
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The value is read when a permission request is answered, so changing it only affects later
 * requests.
 */
class Phone(var grantPermissions: Boolean = true) {
    companion object {
        /** Bratislava centre: the stand-in's lots lie around it. */
        const val LAT = 48.1486
        const val LON = 17.1077
        /** The push token Google Play services gave this device (its token store holds it). */
        const val PUSH_TOKEN = "phone-push-token"
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App
    /** The back stack: the launcher first, the shown activity last. */
    val stack = ArrayList<ActivityController<out Activity>>()
    val top: Activity? get() = stack.lastOrNull()?.get()
    /** What the phone did outside the app (links, settings screens), as intents. */
    val outside = ArrayList<Intent>()
    /**
     * How the apps outside answer an intent started for a result: its result code and data, or
     * null (cancelled). The gallery hands over a picture, the camera takes one into EXTRA_OUTPUT.
     */
    var answer: (Intent) -> Pair<Int, Intent?>? = { i ->
        when (i.action) {
            Intent.ACTION_PICK -> Activity.RESULT_OK to Intent().setData(Uri.fromFile(picture(File(app.cacheDir, "gallery.jpg"))))
            MediaStore.ACTION_IMAGE_CAPTURE -> {
                // The camera intent must carry EXTRA_OUTPUT, or this throws.
                val out = i.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                // Left open: closing a descriptor under Robolectric needs java.io opened to it.
                app.contentResolver.openOutputStream(out)!!.write(picture(File(app.cacheDir, "camera.jpg")).readBytes())
                Activity.RESULT_OK to null
            }
            else -> null
        }
    }

    /** A picture 40x20 taken with the phone turned (its EXIF says: rotate by 90 degrees), as a JPEG file. */
    fun picture(f: File): File {
        // 40 wide and 20 high, with EXIF rotation 90: shown upright, the picture is 20 wide and 40
        // high.
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", f)
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        return f
    }
    private var lastToast: Any? = null
    /**
     * Holds the request answered last, as an identity.
     */
    private var answered: Any? = null
    /**
     * Refusals for each permission, counted over the whole run and never reset.
     */
    private val denials = HashMap<String, Int>()
    private val notified = HashSet<Any>()

    fun boot(): Phone {
        StubServer.ensureStarted()
        installProviders()
        storePushToken()
        // The phone's camera app.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } })
        network(true)
        gps(true)
        location(LAT, LON)
        return launch()
    }

    /** Creates the manifest's content providers (Firebase's init provider...) as Android does at process start. */
    fun installProviders() {
        // A process starts afresh: FileProvider's static cache still holds an earlier run's roots (its cache dir).
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        // A manifest with no providers gives null here.
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>).create(it)
        }
    }

    /** Starts the launcher as a tap on the app's icon does, or on a push notification (its data as extras). */
    fun launch(push: Map<String, String> = emptyMap()): Phone {
        val intent = Intent(Intent.ACTION_MAIN).apply { push.forEach { (k, v) -> putExtra(k, v) } }
        val c = Robolectric.buildActivity(RootActivity::class.java, intent).setup()
        stack.add(c)
        return settle()
    }

    /** Closes every activity of the app (the process stays, as after a user swipes it away). */
    fun close(): Phone {
        // Activities close from the top down. finish() comes before pause, so isFinishing holds in
        // onPause and onStop.
        while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).apply { get().finish() }.pause().stop().destroy()
        return settle()
    }

    fun network(on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = ShadowNetworkInfo.newInstance(
            if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, on,
            if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED)
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        // When off there is no active network, so activeNetwork is null and the block below is
        // skipped. Callbacks only ever hear of a network that comes up.
        shadowOf(cm).setActiveNetworkInfo(if (on) info else null)
        cm.activeNetwork?.let { n ->
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(n, caps)
            shadowOf(cm).networkCallbacks.forEach { it.onAvailable(n) }
        }
        @Suppress("DEPRECATION")
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // Pending jobs run only when the network comes on.
        if (on) runJobs()
    }

    /** Starts the app's scheduled jobs, as the device's JobScheduler does once the network is on. */
    fun runJobs() {
        val js = app.getSystemService(JobScheduler::class.java)
        // Every pending job is cancelled and run once at once, whatever its constraints or delay.
        // A job that schedules itself again waits for the next call.
        js.allPendingJobs.forEach { job ->
            js.cancel(job.id)
            @Suppress("UNCHECKED_CAST")
            val svc = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            // Each run gets a new service instance. The parameters carry the job's id, extras and
            // transient extras.
            svc.onStartJob(JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0, false, false, false, null, null, null))
        }
    }

    /** Google Play services has given this device a push token: it is in Firebase's token store. */
    private fun storePushToken() {
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        // commit() writes at once, so the store already holds the token when the launcher starts.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", org.json.JSONObject()
                .put("token", PUSH_TOKEN).put("appVersion", version.toString()).put("timestamp", System.currentTimeMillis()).toString())
            .commit()
    }

    /** FCM delivers a notification message (with [data]) to the running app, as it calls the app's messaging service. */
    fun push(data: Map<String, String>, title: String = "Parking", body: String = "A message about your parking"): Phone {
        val b = Bundle().apply {
            // nanoTime gives each push its own message id.
            putString("google.message_id", "0:" + System.nanoTime()); putString("from", app.getString(R.string.gcm_defaultSenderId))
            putString("gcm.n.e", "1"); putString("gcm.notification.title", title); putString("gcm.notification.body", body)
            // Data comes last, so a data key with one of the names above replaces that field.
            data.forEach { (k, v) -> putString(k, v) }
        }
        // The service is called directly, as for a running app. Any notification shown comes from
        // the service's own code.
        Robolectric.buildService(PushNotificationService::class.java).create().get().onMessageReceived(RemoteMessage(b))
        return settle()
    }

    /** FCM hands the app a new push token, as it calls the app's messaging service. */
    fun newToken(token: String): Phone {
        Robolectric.buildService(PushNotificationService::class.java).create().get().onNewToken(token)
        return settle()
    }

    /** Google Play services' SMS Retriever hands the app an SMS that came for it. */
    fun smsRetrieved(text: String): Phone {
        shadowOf(app).grantPermissions("com.google.android.gms.auth.api.phone.permission.SEND") // Play services holds it
        // setPackage limits the broadcast to this app. Status(0) is the success code.
        app.sendBroadcast(Intent(com.google.android.gms.auth.api.phone.SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(app.packageName)
            .putExtra(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_STATUS, com.google.android.gms.common.api.Status(0))
            .putExtra(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_SMS_MESSAGE, text))
        return settle()
    }

    fun gps(on: Boolean) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    }

    /** The device is (now) at [lat], [lon]: a fix through the platform LocationManager. */
    fun location(lat: Double, lon: Double) {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val l = Location(LocationManager.GPS_PROVIDER).apply {
            // The fix is stamped with both clocks (elapsedRealtimeNanos from the looper's clock),
            // so it reads as just taken.
            latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(l)
    }

    /**
     * Runs the main looper while background calls finish, follows started activities, answers
     * permission requests and fires due alarms, until the screen (its words without digits, so
     * running counters don't count) has stayed the same for a while. The phone's clock runs on
     * while the app works; once the screen is still it runs [stillMs] more (what the app shows 2 s
     * after an action shows with it) and stops, so commands that follow one another come at once, as
     * a quick user's do; [back] runs 1.5 s (a second press within BaseActivity's 2 s); [wait] lets
     * longer time pass.
     */
    fun settle(maxMs: Long = 20_000, quietMs: Long = 700, stillMs: Long = 2_500): Phone {
        val end = System.currentTimeMillis() + maxMs
        var last = ""
        var since = System.currentTimeMillis()
        var still = 0L
        while (System.currentTimeMillis() < end) {
            // The looper's clock moves in steps of 50 ms until stillMs has passed since the last
            // change. After that, idle() moves no time, so later timers wait. With the defaults, a
            // quiet screen needs 50 steps (2 500 / 50).
            if (still < stillMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); still += 50 }
            else shadowOf(Looper.getMainLooper()).idle()
            followActivities()
            fireAlarms()
            frame()
            shadowOf(Looper.getMainLooper()).idle() // what drawing posted (an error popup's placing)
            // Gives background threads real time to answer.
            Thread.sleep(15)
            val sig = signature()
            // A changed screen or a busy app thread starts the count again. A thread that stays in
            // app code keeps settle running until maxMs.
            if (sig != last || busy()) { last = sig; since = System.currentTimeMillis(); still = 0 }
            else if (System.currentTimeMillis() - since > quietMs && still >= stillMs && shadowOf(Looper.getMainLooper()).isIdle) break
        }
        // After maxMs it returns just the same, even if the screen never came to rest.
        return this
    }

    /** True while a background thread (a coroutine worker, OkHttp) runs the app's code, e.g. waits on a server's answer. */
    private fun busy() = Thread.getAllStackTraces().any { (t, st) ->
        t.isAlive && t !== Thread.currentThread() && st.any { it.className.startsWith("online.fendetor.") }
    }

    /**
     * A 1x1 bitmap: the pixels are thrown away, and drawing is done only for what it runs.
     */
    private val frameCanvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))

    /** Draws the windows as the screen would, which also runs scrolls (a pager's page turn). */
    private fun frame() = windows().forEach { it.draw(frameCanvas) }

    /**
     * Lets [ms] of time pass on the phone: the wall clock (which the app reads too) and the main
     * looper's clock run on together, so timers, counters and alarms run.
     */
    fun wait(ms: Long): Phone {
        val end = System.currentTimeMillis() + ms
        var now = System.currentTimeMillis()
        while (now < end) {
            // Steps of at most 100 ms: wait(250) sleeps 100, 100, then 50. The looper moves by the
            // real time that passed, so both clocks stay together.
            Thread.sleep(minOf(100, end - now))
            val then = now
            now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - then))
            followActivities()
            fireAlarms()
        }
        // settle adds its own time after the wait.
        return settle()
    }

    /** Fires the alarms that are due, as the device's AlarmManager does (RTC ones by the wall clock). */
    private fun fireAlarms() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        alarms.scheduledAlarms.filter {
            it.triggerAtMs <= if (it.type == AlarmManager.RTC || it.type == AlarmManager.RTC_WAKEUP) System.currentTimeMillis() else SystemClock.elapsedRealtime()
        }.forEach { alarms.fireAlarm(it) }
    }

    private fun followActivities() {
        val c = stack.lastOrNull() ?: return
        val a = c.get()
        val sa = shadowOf(a)
        // Compared by identity, so the request the shadow keeps returning is answered only once.
        sa.lastRequestedPermission?.takeIf { it !== answered }?.let { req ->
            answered = req
            // As when Android's permission dialog returns: the activity no longer waits for an answer.
            Activity::class.java.getDeclaredField("mHasCurrentPermissionsRequest").apply { isAccessible = true }.setBoolean(a, false)
            // Read once, so every permission in the request gets the same answer.
            val granted = grantPermissions
            if (granted) shadowOf(app).grantPermissions(*req.requestedPermissions)
            else shadowOf(app).denyPermissions(*req.requestedPermissions)
            // After a first refusal Android asks for a reason to be shown; after a second it asks no more.
            if (!granted) req.requestedPermissions.forEach { p ->
                denials[p] = (denials[p] ?: 0) + 1
                // The rationale is shown only after exactly one refusal. From the second refusal
                // on it stays false.
                shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(p, denials[p] == 1)
            }
            val results = IntArray(req.requestedPermissions.size) {
                if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            }
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results)
        }
        val started = sa.nextStartedActivityForResult
        // One start is followed a pass. When a for-result start is found, the plain start read in
        // the same pass is dropped.
        val plain = sa.nextStartedActivity.takeIf { started == null }
        val intent = started?.intent ?: plain
        if (intent != null) {
            // Only an explicit component is tried as one of the app's activities. Implicit intents
            // go outside.
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (cls != null && Activity::class.java.isAssignableFrom(cls)) {
                // The activity below is only paused, not stopped.
                c.pause()
                @Suppress("UNCHECKED_CAST")
                stack.add(Robolectric.buildActivity(cls as Class<Activity>, intent).setup())
            } else if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") {
                outside.add(intent)
                println("[phone] opens outside the app: $intent ${intent.data ?: ""}")
                // A start for a result outside the app gets the `answer`, or RESULT_CANCELED when
                // that gives null.
                if (started != null) (answer(intent) ?: (Activity.RESULT_CANCELED to null)).let { sa.receiveResult(intent, it.first, it.second) }
            }
        }
        if (a.isFinishing) {
            stack.removeAt(stack.size - 1)
            val result = shadowOf(a).resultCode
            val data = shadowOf(a).resultIntent
            c.pause().stop().destroy()
            val below = stack.lastOrNull()
            // An empty stack ends AppStart's loop.
            if (below == null) {
                println("[phone] the app closed")
                return
            }
            // The request intent handed back is the finished activity's own intent.
            shadowOf(below.get()).receiveResult(a.intent, result, data)
            below.resume()
        }
    }

    /** The windows on screen, bottom first: the shown activity, then its dialogs and popups. */
    fun windows(): List<View> {
        val a = top ?: return emptyList()
        // The windows of all stacked activities are left out, so only the top one's decor leads
        // the list.
        val decors = stack.map { it.get().window.decorView }
        val g = WindowManagerGlobal.getInstance()
        val others = g.viewRootNames.mapNotNull { g.getRootView(it) }.filter { v ->
            var c = v.context
            while (c is android.content.ContextWrapper && c !is Activity) c = c.baseContext
            // The kept windows are those of the shown activity, or of a context that is no
            // activity. Dialogs of activities below are left out.
            v !in decors && v.isShown && (c === a || c !is Activity)
        }
        return listOf(a.window.decorView) + others
    }

    /** Views scrolled out of a ScrollView count as shown: a user scrolls to them. */
    private fun visit(v: View, clip: Boolean = true, f: (View) -> Unit) {
        // A view not laid out yet (width 0) still counts as shown. Below a ScrollView nothing is
        // clipped.
        if (v.visibility != View.VISIBLE || (clip && v.width > 0 && !v.getGlobalVisibleRect(android.graphics.Rect()))) return
        f(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i), clip && v !is android.widget.ScrollView, f)
    }

    private fun signature(): String {
        val sb = StringBuilder()
        // Each view adds its class's first letter, and a TextView adds its text without digits.
        // "Left 12:05" and "Left 12:06" read the same, so a ticking clock doesn't count as a
        // change.
        windows().forEach { w -> visit(w) { v -> sb.append(v.javaClass.simpleName[0]); if (v is TextView) sb.append(v.text.filter { !it.isDigit() }) } }
        // The stack size counts too, so an activity opened on an alike screen still counts as a
        // change.
        return sb.toString() + stack.size
    }

    /** The words on screen, one line a window (dialogs after the activity), and the latest toast. */
    fun screen(): String {
        val sb = StringBuilder()
        windows().forEach { w ->
            sb.append(if (sb.isEmpty()) "[screen]" else "\n[window]")
            visit(w) { v ->
                when {
                    // EditText and CompoundButton are TextViews, so they must be tested first. A
                    // field with no hint shows its id name.
                    v is EditText -> sb.append(" {").append(v.hint ?: idName(v)).append(": ").append(v.text).append('}')
                    v is CompoundButton -> sb.append(" [").append(if (v.isChecked) "x] " else " ] ").append(v.text)
                    v is TextView && v.text.isNotBlank() ->
                        if (v.isClickable || v is android.widget.Button) sb.append(" [").append(v.text.trim()).append(if (v.isEnabled) "]" else " (off)]")
                        else sb.append(" | ").append(v.text.trim())
                }
            }
        }
        // add() is true only the first time, so each notification is printed once.
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.filter { notified.add(it) }.forEach {
            sb.append("\n[notification] ").append(it.extras.getCharSequence("android.title")).append(": ").append(it.extras.getCharSequence("android.text"))
        }
        val toast = ShadowToast.getLatestToast()
        // Compared by identity, so the same toast isn't printed twice.
        if (toast != null && toast !== lastToast) {
            lastToast = toast
            sb.append("\n[toast] ").append(ShadowToast.getTextOfLatestToast())
        }
        return sb.toString()
    }

    fun texts(): List<String> {
        val out = ArrayList<String>()
        windows().forEach { w -> visit(w) { v -> if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString().trim()) } }
        return out
    }

    /**
     * NO_ID is negative. An id with no resource name gives null.
     */
    private fun idName(v: View) = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null

    /** The view of a word on screen (a text, or `#id` for a resource id), topmost window first. */
    fun find(what: String): View? {
        for (w in windows().reversed()) {
            var hit: View? = null
            visit(w) { v ->
                if (hit != null) return@visit
                // An `#id` must match exactly. A text is trimmed and matched ignoring case. A hint
                // is matched only on EditText, a content description on any view.
                val ok = if (what.startsWith("#")) idName(v) == what.substring(1)
                else (v is TextView && (v.text.toString().trim().equals(what, true) || (v is EditText && v.hint?.toString().equals(what, true))))
                        || v.contentDescription?.toString().equals(what, true)
                if (ok) hit = v
            }
            if (hit != null) return hit
        }
        return null
    }

    /**
     * Waits up to 15 s for the text, then fails with the whole screen.
     */
    private fun need(what: String) = waitFor(what).find(what) ?: throw AssertionError("nothing on screen reads \"$what\":\n${screen()}")

    /** Lets the phone run until [what] shows (a reply may take a while), for at most [maxMs]. */
    fun waitFor(what: String, maxMs: Long = 15_000) = waitUntil(maxMs) { find(what) != null }

    /** Lets the phone run until [done] holds or [maxMs] pass (a server's answer may take a while). */
    fun waitUntil(maxMs: Long = 15_000, done: Phone.() -> Boolean): Phone {
        val end = System.currentTimeMillis() + maxMs
        // done is checked before the first settle, so a condition that holds already returns at
        // once.
        while (!done() && System.currentTimeMillis() < end) settle(maxMs = 1_000)
        return this
    }

    /** Taps the view that shows [what] (or its nearest clickable parent); a disabled one ignores it. */
    fun tap(what: String): Phone {
        var v: View? = need(what)
        var row: View? = null
        // Climbs to the nearest clickable ancestor or list. row keeps the child just below it: the
        // list's row.
        while (v != null && !v.isClickable && v !is AdapterView<*>) { row = v; v = v.parent as? View }
        // With no such ancestor, the view found first is tapped.
        val target = v ?: need(what)
        val parent = target.parent
        if (!target.isEnabled) println("[phone] \"$what\" is off: the tap does nothing")
        else if (target is AdapterView<*> && target !is android.widget.Spinner && row != null) {
            // a row of a list (a spinner's drop-down too): the list's item click
            val pos = target.getPositionForView(row)
            target.performItemClick(row, pos, target.getItemIdAtPosition(pos))
        } else if (!target.isClickable && parent is AdapterView<*>) {
            val pos = parent.getPositionForView(target)
            parent.performItemClick(target, pos, parent.getItemIdAtPosition(pos))
        } else if (!target.performClick()) {
            (target.parent as? AdapterView<*>)?.let { it.performItemClick(target, it.getPositionForView(target), 0) }
        }
        return settle()
    }

    /** Types [text] into the field shown as [what] (its hint, or `#id`), as a keyboard replaces it. */
    fun type(what: String, text: String): Phone {
        val v = need(what) as EditText
        // The field gets focus first, so focus listeners run. setText then replaces all of the
        // text.
        v.requestFocus()
        v.setText(text)
        return settle()
    }

    /** Presses the keyboard's done/next key on the field [what]. */
    fun done(what: String): Phone {
        val v = need(what) as EditText
        // NEXT only when the field asks for it. Any other action is sent as DONE.
        v.onEditorAction(if (v.imeOptions and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_NEXT) EditorInfo.IME_ACTION_NEXT else EditorInfo.IME_ACTION_DONE)
        return settle()
    }

    /** Picks item [index] of the list or spinner [what]. */
    fun pick(what: String, index: Int): Phone {
        val v = need(what) as AdapterView<*>
        // a spinner whose drop-down list is open: a tap on that list's row (it sets the choice and closes)
        var open: android.widget.ListView? = null
        // The open drop-down is looked for only in windows above the activity, and the first
        // ListView wins.
        if (v is android.widget.Spinner) windows().drop(1).forEach { w -> visit(w) { if (open == null && it is android.widget.ListView) open = it } }
        val list = open
        if (list != null) list.performItemClick(null, index, list.getItemIdAtPosition(index))
        else if (v is android.widget.Spinner) v.setSelection(index)
        else v.performItemClick(v.getChildAt(index), index, v.getItemIdAtPosition(index))
        return settle()
    }

    /** Presses back: the topmost dialog takes the key, else the shown activity. */
    fun back(): Phone {
        val dialogs = windows().drop(1)
        val top = dialogs.lastOrNull()
        // The up event follows only if a dialog took the down event.
        if (top != null && top.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK))) {
            top.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK))
        } else {
            @Suppress("DEPRECATION")
            this.top?.onBackPressed()
        }
        return settle(stillMs = 1_500)
    }

    /** The map of the shown activity (the map stand-in's GoogleMap). */
    fun map(): GoogleMap {
        // The shown activity must be a FragmentActivity holding a SupportMapFragment at R.id.map.
        val a = top as androidx.fragment.app.FragmentActivity
        var map: GoogleMap? = null
        (a.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // Runs the looper so the callback sets map. If it wasn't delivered, `!!` throws.
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    fun mapTap(lat: Double, lon: Double): Phone {
        map().tap(LatLng(lat, lon))
        return settle()
    }

    /** A picture of the screen (the activity with its dialogs on top) as PNG. */
    fun screenshot(file: File): File {
        val ws = windows()
        // With no window shown, the file is returned unwritten.
        val base = ws.firstOrNull() ?: return file
        // At least 1x1, as createBitmap rejects a size of 0 before layout.
        val bmp = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        ws.forEachIndexed { i, w ->
            canvas.save()
            if (i > 0) {
                // Each dialog dims everything under it, so two dialogs dim the activity twice.
                canvas.drawColor(0x66000000)
                // Dialogs are centred on the activity's window.
                canvas.translate((base.width - w.width) / 2f, (base.height - w.height) / 2f)
            }
            w.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
