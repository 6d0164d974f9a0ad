/*
 * Holds the app's process-wide state and shared helpers as the Application object. onCreate builds
 * the database, the API client for the build flavor and the system managers, schedules a persisted
 * connectivity job, and registers the class for its own activity lifecycle callbacks. Flags, the
 * session, the selected vehicle and the logged-in user's JSON live in Database preferences, while
 * the user object and parked vehicle ids stay in memory. Login runs as a chain: getUserProfile,
 * then getUserVehicles, then getCheckinsTickets, then onLogIn, each step going through apiCall and
 * passing the first error to the caller's callback. Push payloads found in the extras of a resumed
 * RootActivity or ProfileActivity are re-sent as local broadcasts.
 */
package online.fendetor

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.crashlytics.android.Crashlytics
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiGetProfile
import online.fendetor.api.ApiGetVehicleList
import online.fendetor.api.ApiLogOff
import online.fendetor.api.ApiParkingTicketsUsable
import online.fendetor.api.ApiPushNotification
import online.fendetor.api.ApiStartup
import online.fendetor.api.Profile
import online.fendetor.api.ServerDef
import online.fendetor.api.UrbiApi
import online.fendetor.api.Vehicle
import online.fendetor.parking.ApiPlaceDetails
import online.fendetor.parking.ApiPlaces
import online.fendetor.parking.ParkingMap
import online.fendetor.profile.ProfileActivity
import online.fendetor.registration.RegistrationFormScreen
import online.fendetor.services.AlarmNotification
import online.fendetor.services.AlarmReceiver
import online.fendetor.services.NetworkSchedulerService

import org.json.JSONArray
import org.json.JSONObject

class App : android.app.Application(),
        Application.ActivityLifecycleCallbacks {

    /**
     * Nothing in this class writes this flag; isNetworkConnected works out the current state on
     * demand instead.
     */
    var isConnected = false

    /**
     * Written by setTempRole from the resident role's expiration date and copied into the
     * LoggedInUser built in getCheckinsTickets. It keeps its old value when setTempRole gets an
     * empty role list.
     */
    var expDate: String? = null

    /**
     * This and the other lateinit fields below are assigned only in onCreate. Reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var database: Database

    /**
     * Assigned once in onCreate with the server from chooseServerByVariant. The private setter
     * stops other classes from replacing the client.
     */
    lateinit var api: UrbiApi
        private set

    /**
     * Lazy, so the first read checks PREF_INSTALLATION and, if the key is missing, stores a new
     * random UUID. Later reads and later process starts return that same value while the
     * preference exists. The first read needs database, so it must come after onCreate.
     */
    val installationId: String by lazy {
        // get id or generate new for new installation
        database.getPref(PREF_INSTALLATION) ?: UUID.randomUUID().toString().also {
            database.setPref(PREF_INSTALLATION, it)
        }
    }

    /**
     * No backing field: every read and write goes straight to the preference store.
     * removeSkipToRegForm deletes the key rather than setting it to false.
     */
    var skipToRegForm: Boolean
        get() = database.getPrefBoolean(PREF_SKIP_TO_REG_FORM)
        set(isRegistered) {
            database.setPref(PREF_SKIP_TO_REG_FORM, isRegistered)
        }

    /**
     * These read-only flags are set and cleared only through the matching setCached and
     * removeCached methods further down.
     */
    val cachedWizard: Boolean
        get() = database.getPrefBoolean(PREF_WIZARD_COMPLETED)

    val regTeasing: Boolean
        get() = database.getPrefBoolean(PREF_REGISTER_DIALOG_SHOWN)

    val cachedTicketPaymentCheckbox: Boolean
        get() = database.getPrefBoolean(PREF_TICKET_PAYMENT_CHECKBOX_CLICKED)

    lateinit var nManager: NotificationManager
    lateinit var aManager: AlarmManager

    /**
     * Set only by onLogIn and cleared by removeLoggedUser. The JSON stored under
     * PREF_LOGGED_IN_USER is never read back into this field here.
     */
    var loggedInUser: LoggedInUser? = null
        private set

    /**
     * Read from preferences on each access. saveSession and removeSession keep this value and the
     * API client in step.
     */
    val session: String?
        get() = database.getPref(PREF_SESSION)

    val loggedUser: LoggedInUser?
        get() = loggedInUser

    private val connMgr: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * Taken from the default locale at call time, for example "en", so it follows any change of
     * the default locale.
     */
    val language: String
        get() {
            val locale = Locale.getDefault()
            return locale.language
        }

    /**
     * Only the first permission of each array is checked. For location that is
     * ACCESS_FINE_LOCATION, so a grant of coarse location alone reads as false.
     */
    val hasLocationPermission: Boolean
        get() = ContextCompat.checkSelfPermission(this, locationPermissions.first()) ==
                PackageManager.PERMISSION_GRANTED

    val hasStoragePermission: Boolean
        get() = ContextCompat.checkSelfPermission(this, storagePermissions.first()) ==
                PackageManager.PERMISSION_GRANTED

    val hasCameraPermission: Boolean
        get() = ContextCompat.checkSelfPermission(this, cameraPermissions.first()) ==
                PackageManager.PERMISSION_GRANTED

    lateinit var firebaseAnalytics: FirebaseAnalytics

    lateinit var crashlytics: Crashlytics

    /**
     * isTempResident is set by setTempRole. activeSessionRole is set by setUserRole, which only
     * ever writes 8 or 64, and getSessionRoleString reads it.
     */
    var isTempResident = false

    var isBlocked = false

    var activeSessionRole : Int = 0

    var askedPermissionAlreadyFirstTime = false

    private val mLocationManager: LocationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Ids of vehicles that have usable tickets, rebuilt by saveAlreadyUsedVehicles on every login
     * chain. An id appears once per ticket, so it can repeat.
     */
    var parkedVehicles: MutableList<Long> = mutableListOf()

    /**
     * Reports whether the GPS provider is enabled in the device settings, not whether any location
     * updates are running.
     */
    fun isGpsServiceRunning(): Boolean {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    companion object {
        private const val LOG_TAG = "Urbi_app"

        fun log(s: String) {
            Log.i(LOG_TAG, s)
        }
        fun warn(s: String) {
            Log.w(LOG_TAG, s)
        }

        /**
         * The no-argument Handler constructor binds to the looper of the thread that first touches
         * the companion. That thread needs a looper, such as the main thread.
         */
        val handler = Handler()

        // permissions for location
        val locationPermissions =
                arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )

        val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        val cameraPermissions = arrayOf(Manifest.permission.CAMERA)

        /**
         * The parking and push notifications use separate ids and channels, so posting one does
         * not replace the other.
         */
        const val NOTIFICATION_ID_PARKING = 1
        const val NOTIFICATION_CHANNEL_ID_PARKING = "urbiparking"

        const val NOTIFICATION_ID_PUSH = 2
        const val NOTIFICATION_CHANNEL_ID_PUSH = "urbipush"

        /**
         * No unit conversion is done, so 1500 gives "1500 m".
         */
        fun formatDistance(meters: Int): String {
            return meters.toString() + " m"
        }

        /**
         * Stored values are found by these key strings, so renaming a key leaves earlier stored
         * data unreachable.
         */
        const val PREF_SESSION = "session"
        const val PREF_INSTALLATION = "installation"
        const val PREF_SKIP_TO_REG_FORM = "frw_skip_to_reg"
        const val PREF_WIZARD_COMPLETED = "wizard_completed"
        const val PREF_REGISTER_DIALOG_SHOWN = "register_offered"
        const val PREF_TICKET_PAYMENT_CHECKBOX_CLICKED = "ticket_payment_checkbox_clicked"
        const val PREF_SELECTED_VEHICLE = "selected_vehicle"
        const val PREF_LOGGED_IN_USER = "logged_in_user"
        const val PREF_MAPS_LAST_CAM_POS = "map_camera_pos"
        const val GOOGLE_MAP_DIALOG_ACTIVITY = "LocationSettingsCheckerActivity"

        // Build variant names, `${role}_${api_env}`
        const val PARKING_DEV_DEV = "parking_dev_dev"
        const val PARKING_DEV_TEST = "parking_dev_test"
        const val PARKING_PROD_PROD = "parking_prod_prod"
        const val PARKING_PROD_TEST = "parking_prod_test"
    }

    /**
     * database must exist before api and before anything that reads installationId or a
     * preference. Lifecycle callbacks are registered last, so activity events are handled only
     * after every lateinit field is set.
     */
    override fun onCreate() {
        super.onCreate()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        crashlytics = Crashlytics.getInstance()
        database = Database(this)
        api = UrbiApi(app = this, buildVariant = chooseServerByVariant())
        nManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        aManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Runs on every process start. The job uses the fixed id 0, so scheduling it again
        // replaces the earlier job with that id.
        createConnectivityJobScheduler()

        registerActivityLifecycleCallbacks(this)
    }

    /**
     * Any activity whose localClassName equals GOOGLE_MAP_DIALOG_ACTIVITY is finished right after
     * it is created. localClassName is relative to the app package, so only a class of that exact
     * name in the package root matches.
     */
    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        activity?.let {
            log("onActivityAppStarted: ${it.localClassName}")

            when (activity.localClassName) {
                GOOGLE_MAP_DIALOG_ACTIVITY -> it.finish()
                else -> Unit
            }
        }
    }

    override fun onActivityStarted(activity: Activity?) {

    }

    /**
     * Runs on every resume. The same launch extras are therefore re-broadcast each time
     * RootActivity or ProfileActivity comes back, unless the activity's intent is changed.
     */
    override fun onActivityResumed(activity: Activity?) {
        if (activity != null) when (activity) {
            is RootActivity -> {
                maybeFindBackgroundPayload(activity.intent.extras)
            }
            is ProfileActivity -> {
                maybeFindBackgroundPayload(activity.intent.extras)
            }
        }
    }

    override fun onActivityPaused(activity: Activity?) {
    }

    override fun onActivityStopped(activity: Activity?) {

    }

    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity?) {

    }

    /**
     * The type is looked up without regard to case and must be numeric, because toInt throws
     * NumberFormatException on other text. The payload map holds every non-null extra as a string,
     * including the type key itself.
     */
    private fun maybeFindBackgroundPayload(extras: Bundle?) {
        extras?.let { extras ->
            val id = findKeyInExtras(extras, "push_notification_type")
                    ?.toInt()
            id?.let { notificationId ->
                val payload = convertExtrasToMap(extras)
                // background payload has to be turned into a broadcast carrying these values
                if (payload.isNotEmpty()) {
                    // Receivers must register with LocalBroadcastManager for this action string to
                    // get these broadcasts.
                    val intent = Intent("push_notification_payload")
                    sendBroadcastByNotificationType(
                            notificationId,
                            payload,
                            intent,
                            LocalBroadcastManager.getInstance(this))
                }
            }
        }
    }

    /**
     * The first key matching keyName without regard to case, with a non-null value, returns that
     * value's toString() from inside forEach. If the loop ends without a match, .let { null }
     * gives null. Bundle key order is not defined, so when both "Push_Notification_Type" and
     * "push_notification_type" are present, either one may win.
     */
    private fun findKeyInExtras(extras: Bundle, keyName: String): String? {
        return extras.keySet().forEach { key ->
            val value = extras.get(key)
            if (key.equals(keyName, ignoreCase = true) && value != null) {
                return value.toString()
            }
        }.let { null }
    }

    /**
     * Every value is turned into text with toString(), so an Int 5 becomes "5". Keys with null
     * values are left out.
     */
    private fun convertExtrasToMap(extras: Bundle): Map<String, String> {
        val payload = mutableMapOf<String, String>()
        extras.keySet().forEach {key ->
            key?.let {
                val value = extras.get(key)
                value?.let {
                    payload[key] = value.toString()
                }
            }
        }
        return payload
    }

    /**
     * Fills in the given intent and sends it through broadcaster. Types 1, 2, 3, 5, 6, 7 and 8
     * each add the type, the shared title and a message of their own. Any other id, 4 included,
     * only logs and sends nothing. Type 1 alone also carries org_id and role_id as Ints.
     */
    fun sendBroadcastByNotificationType(id: Int, payload: Map<String, String>, intent: Intent,
                                        broadcaster: LocalBroadcastManager) {
        log("PUSH_REQUEST_DENIED_CALL (Service): id: $id")

        when (id) {
            // role expired
            1 ->  {
                log("PushPayload: roleExpiredType")

                val orgId = payload["org_id"]
                val roleId = payload["role_id"]

                // Both ids are needed, and each must be numeric text, because toInt throws on
                // anything else.
                if (orgId == null || roleId == null) {
                    log("PushPayload: orgId/roleId null")
                } else {
                    intent.putExtra("push_notification_type", id)
                    intent.putExtra(
                        "push_notification_title",
                        getString(R.string.push_notification_title))
                    intent.putExtra(
                        "push_notification_msg",
                        getString(R.string.push_role_expired))
                    intent.putExtra("org_id", orgId.toInt())
                    intent.putExtra("role_id", roleId.toInt())
                    broadcaster.sendBroadcast(intent)
                }
            }
            // user logged out
            2 -> {
                log("PushPayload: logoutType")

                intent.putExtra("push_notification_type", id)
                intent.putExtra(
                    "push_notification_title",
                    getString(R.string.push_notification_title))
                intent.putExtra(
                    "push_notification_msg",
                    getString(R.string.usr_logout_push))
                broadcaster.sendBroadcast(intent)
            }
            // request denied
            3 -> {
                log("PUSH_REQUEST_DENIED_CALL (Service)")

                intent.putExtra("push_notification_type", id)
                intent.putExtra(
                    "push_notification_title",
                    getString(R.string.push_notification_title))
                intent.putExtra(
                    "push_notification_msg",
                    getString(R.string.push_request_denied))
                broadcaster.sendBroadcast(intent)
            }

            // ticket paid
            5 -> {
                intent.putExtra("push_notification_type", id)
                intent.putExtra(
                    "push_notification_title",
                    getString(R.string.push_notification_title))
                intent.putExtra(
                    "push_notification_msg",
                    getString(R.string.push_payed_ticket))
                broadcaster.sendBroadcast(intent)
            }

            // parked out
            6 -> {
                intent.putExtra("push_notification_type", id)
                intent.putExtra(
                    "push_notification_title",
                    getString(R.string.push_notification_title))
                intent.putExtra(
                    "push_notification_msg",
                    getString(R.string.push_park_out))
                broadcaster.sendBroadcast(intent)
            }

            // blocked
            7 -> {
                intent.putExtra("push_notification_type", id)
                intent.putExtra(
                    "push_notification_title",
                    getString(R.string.push_notification_title))
                intent.putExtra(
                    "push_notification_msg",
                    getString(R.string.push_blocked))
                broadcaster.sendBroadcast(intent)
            }

            // unblocked
            8 -> {
                intent.putExtra("push_notification_type", id)
                intent.putExtra(
                    "push_notification_title",
                    getString(R.string.push_notification_title))
                intent.putExtra(
                    "push_notification_msg",
                    getString(R.string.push_unblocked))
                broadcaster.sendBroadcast(intent)
            }
        }
    }

    /**
     * parking_dev_test picks DevTest and the two prod flavors their own servers; every other
     * flavor falls through to DevDev.
     */
    private fun chooseServerByVariant(): ServerDef = when (BuildConfig.FLAVOR) {
        // Only the DevTest choice is logged.
        PARKING_DEV_TEST -> {
            log("BuildConf: DevTest")
            ServerDef.DevTest
        }
        PARKING_PROD_PROD -> ServerDef.ProdProd
        PARKING_PROD_TEST -> ServerDef.ProdTest
        else -> {
            ServerDef.DevDev
        }
    }

    /**
     * Asynchronous: a failed task returns without logging, and a successful one registers the
     * token through regPushNotification. The token is logged even when it is null.
     */
    fun initPushNotificationService() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(
                OnCompleteListener<InstanceIdResult> { task: Task<InstanceIdResult> ->
                    if (!task.isSuccessful) {
                        return@OnCompleteListener
                    }

                    val token = task.result?.token
                    token?.let {
                        regPushNotification(it) { e -> e?.let(NewTokenCallback(this@App)) }
                    }
                    log("FireBaseMsg: New Token: $token")
                })
    }

    /**
     * Only logs the error. Nothing is retried.
     */
    internal fun onNewTokenCallback(e: ApiCallError) {
        log("FireBaseMsg: Err: $e")
    }

    /**
     * Uses the error's message when it has one, otherwise the error's own toString().
     */
    fun errorAsString(e: ApiCallError) = e.message?.toString() ?: e.toString()

    /**
     * Each call sends one registration request through apiCall. The caller's callback reaches the
     * two handler objects passed here.
     */
    fun regPushNotification(token: String, callback: (ApiCallError?) -> Unit) {
        apiCall({
            ApiPushNotification(api, token)
        }, RegPushNotificationErrorHandler(callback),
                onSuccess = RegPushNotificationDone(callback))
    }

    /**
     * The job may start after 1000 ms and must run by 2000 ms, on any network. setPersisted keeps
     * it across reboots, which needs the RECEIVE_BOOT_COMPLETED permission.
     */
    private fun createConnectivityJobScheduler() {
        val builder = JobInfo.Builder(
            0,
            ComponentName(this, NetworkSchedulerService::class.java))

        val myJobInfo = builder.setMinimumLatency(1000)
                .setOverrideDeadline(2000)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build()

        val jobScheduler = getSystemService(
                Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        jobScheduler.schedule(myJobInfo)
    }

    /**
     * On API 23 and up, the active network counts as connected only with a Wi-Fi, cellular or
     * Ethernet transport, so other transports such as VPN alone give false. Below 23, only the
     * WIFI and MOBILE types count, and a null NetworkInfo gives false because null equals neither
     * constant. Neither path checks that the internet can actually be reached.
     */
    fun isNetworkConnected(): Boolean {
        val connMgr =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connMgr == null) {
                false
            } else {
                val network: Network? = connMgr.activeNetwork
                val capabilities: NetworkCapabilities? = connMgr.getNetworkCapabilities(network)
                capabilities?.run {
                    when {
                        hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                        hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                        else -> false
                    }
                } ?: false
            }
        } else {
            if (connMgr == null) {
                false
            } else {
                val networkInfo: NetworkInfo? = connMgr.activeNetworkInfo
                networkInfo?.type == ConnectivityManager.TYPE_WIFI || networkInfo?.type == ConnectivityManager.TYPE_MOBILE
            }
        }
    }

    fun removeSkipToRegForm() {
        database.deletePref(PREF_SKIP_TO_REG_FORM)
    }

    fun setCachedWizard() {
        database.setPref(PREF_WIZARD_COMPLETED, true)
    }

    fun removeCachedWizard() {
        database.deletePref(PREF_WIZARD_COMPLETED)
    }

    fun setCachedRegTeasing() {
        database.setPref(PREF_REGISTER_DIALOG_SHOWN, true)
    }

    fun removeCachedRegTeasing() {
        database.deletePref(PREF_REGISTER_DIALOG_SHOWN)
    }

    fun removeCachedLastPos() {
        database.deletePref(PREF_MAPS_LAST_CAM_POS)
    }

    fun setCachedTicketPaymentCheckbox() {
        database.setPref(PREF_TICKET_PAYMENT_CHECKBOX_CLICKED, true)
    }

    fun removeCachedTicketPaymentCheckbox() {
        database.deletePref(PREF_TICKET_PAYMENT_CHECKBOX_CLICKED)
    }

    fun showToast(s: CharSequence, longShow: Boolean = false) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    }

    /**
     * Resolves the string resource, then passes it to the CharSequence overload.
     */
    fun showToast(id: Int, longShow: Boolean = false) = showToast(getText(id), longShow)

    /**
     * Always logged at error level. The toast appears only in debug builds, through debugToast.
     */
    fun err(s: String) {
        Log.e(LOG_TAG, s)

        debugToast(ErrorMessage(s))
    }

    /**
     * The lambda runs only when BuildConfig.DEBUG is true, so building the message costs nothing
     * in release builds.
     */
    fun debugToast(getString: () -> String) {
        if (BuildConfig.DEBUG) {
            showToast(getString(), longShow = false)
        }
    }

    // Userspace roles: resident (64) when present, otherwise user (8)
    fun setUserRole(roles: List<ApiStartup.StartupRole>) {
        // The previous role is always overwritten. An empty list and a list with no resident entry
        // both give 8.
        when {
            roles.isNotEmpty() ->  when {
                maybeGetResidentRole(roles) != null -> {
                    activeSessionRole = 64
                }

                else -> {
                    activeSessionRole = 8
                }
            }

            else -> activeSessionRole = 8
        }
    }

    /**
     * isTempResident becomes true only when a role 64 entry has a non-null expiration date. For an
     * empty list, expDate keeps its previous value while isTempResident becomes false.
     */
    fun setTempRole(roles: List<ApiStartup.StartupRole>) {
        log("FoundExpDate: setTempRoleCall")

        when {
            roles.isNotEmpty() ->  {
                val expDate: String? = maybeGetResidentExpDate(roles)
                log("FoundExpDate: $expDate")
                isTempResident = expDate != null
                this.expDate = expDate
            }

            else -> isTempResident = false
        }
    }

    /**
     * Scans the nested roles of every startup role and gives 64 if any entry is 64, otherwise
     * null.
     */
    fun maybeGetResidentRole(r: List<ApiStartup.StartupRole>): Int? {
        var resultingRoleId: Int? = null
        r.forEach {
            it.roles.forEach role@{ role ->
                if (role.role == 64)
                    resultingRoleId = role.role
            }
        }

        return resultingRoleId
    }

    /**
     * Each role 64 entry overwrites the result, so the last one wins, even a null one. For
     * example, a date "A" followed by a null date gives null.
     */
    fun maybeGetResidentExpDate(r: List<ApiStartup.StartupRole>): String? {
        var resultingExpDate: String? = null
        r.forEach {
            it.roles.forEach role@{ role ->
                log("Roles: ${role.js}")

                if (role.role == 64) {
                    resultingExpDate = role.expirationDate
                }
            }
        }

        return resultingExpDate
    }

    /**
     * Returns the position in vehicles whose id matches selectedVehicle. It returns 0 when there
     * is no user, no vehicles or no match, so 0 can also mean "not found".
     */
    fun getSelectedVehicleIndex(): Int {
        loggedInUser?.vehicles?.forEachIndexed { index, vehicle ->
            val id = vehicle.vehicleId
            if (id == loggedInUser?.selectedVehicle?.vehicleId) {
                return index
            }
        }

        return 0
    }

    /**
     * The in-memory user and its stored JSON are updated together.
     */
    fun onLogIn(newUsr: LoggedInUser) {
        loggedInUser = newUsr
        database.setPref(PREF_LOGGED_IN_USER, newUsr.userJson.toString())
    }

    fun saveVehicleToDatabase(v: Vehicle) {
        database.setPref(PREF_SELECTED_VEHICLE, v.js.toString())
    }

    fun removeSelectedVehicleFromDatabase() {
        database.deletePref(PREF_SELECTED_VEHICLE)
    }

    /**
     * Parses the stored JSON on every call. Malformed stored text makes JSONObject throw
     * JSONException.
     */
    fun getSelectedVehicle(): Vehicle? {
        val json = database.getPref(PREF_SELECTED_VEHICLE)
        json?: return null

        return Vehicle(JSONObject(json))
    }

    /**
     * Only replaces the profile of the current user. When loggedInUser is null, the fetched
     * profile is dropped but the callback still gets null.
     */
    fun updateUserProfile(callback: (ApiCallError?) -> Unit) {
        apiCall({
            ApiGetProfile(api)
        }, {
            debugToast { "Profiles json fails: ${errorAsString(it)}" }
            callback(it)
        },
                onSuccess = {
                    loggedInUser?.profile = it.profile

                    callback(null)
                })
    }

    /**
     * Starts the login chain. The callback gets the first step's error and the chain stops there;
     * otherwise it gets null once onLogIn has stored the new user.
     */
    fun getUserProfile(callback: (ApiCallError?) -> Unit) {
        apiCall({
            ApiGetProfile(api)
        }, {
            log("getUserProfileError: $it")
            callback(it)
        },
                onSuccess = {
                    log("Profile JSON: ${it.js}")
                    log("InitSequence: ApiGetProfile() success")

                    getUserVehicles(it.profile, callback)
                })
    }

    /**
     * Passes both the parsed vehicles and the raw "vehicles" JSON array on to the ticket step.
     */
    private fun getUserVehicles(p: Profile, callback: (ApiCallError?) -> Unit) {
        apiCall({
            ApiGetVehicleList(api)
        }, {
            log("Get vehicles error: $it")
            callback(it)
        },
                onSuccess = {
                    log("InitSequence: ApiGetVehicles() success")

                    getCheckinsTickets(p, it.vehicles, it.js.getJSONArray("vehicles"), callback)
                })
    }

    /**
     * The stored selected vehicle takes priority, even when it is missing from vl. Without one,
     * the first vehicle in vl is stored and selected.
     */
    private fun getCheckinsTickets(p: Profile, vl: List<Vehicle>, vlJson: JSONArray,
                                   callback: (ApiCallError?) -> Unit) {
        apiCall({
            ApiParkingTicketsUsable(api)
        }, {
            log("Get checkins error: ${errorAsString(it)}")
            callback(it)
        },
                onSuccess = {
                    log("InitSequence: ApiGetCheckins() success")

                    saveAlreadyUsedVehicles(it.checkins)

                    log("InitSequence: Checkins: ${it.checkins.size}")

                    val selectedVehicle = getSelectedVehicle()
                    val vehicle =
                            if (selectedVehicle == null) {
                                // A user without vehicles is logged in with no selected vehicle.
                                vl.firstOrNull()?.let { v -> saveVehicleToDatabase(v) }
                                log("wasFirstSelected: New vehicle: ${vl.firstOrNull()?.lpn}")

                                LoggedInUser(activeSessionRole, isTempResident, expDate, p, vl, vl.firstOrNull(), vlJson, it.checkins)
                            } else {
                                log("InitSequence: Checkins: selected vehicle non null")

                                LoggedInUser(activeSessionRole, isTempResident, expDate, p, vl, selectedVehicle, vlJson, it.checkins)
                            }
                    log("InitSequence: LoggedInUser created")
                    onLogIn(vehicle)

                    callback(null)
                })
    }

    /**
     * Replaces the old set completely. Three tickets for two vehicles leave three entries, one of
     * them a repeated id.
     */
    fun saveAlreadyUsedVehicles(tickets: List<ApiParkingTicketsUsable.ParkingTicket>) {
        parkedVehicles.clear()
        tickets.forEach {
            parkedVehicles.add(it.vehicle.vehicleId)
        }

        log("VehicleSave: Saved vehicles: ${parkedVehicles.size}")
    }

    /**
     * removeAll drops every copy of the id, so a vehicle with several tickets is no longer counted
     * as parked.
     */
    fun removeVehicleFromParked(id: Long) {
        log("VehicleSave: Remove vehicle from parking pls")
        parkedVehicles.removeAll { it == id }
    }

    /**
     * A linear scan through parkedVehicles for a matching id.
     */
    fun isVehicleParked(id: Long): Boolean {
        parkedVehicles.forEach {
            if (it == id) {
                return true
            }
        }

        return false
    }

    /**
     * Clears the user, the selected vehicle and the registration skip flag. The session, the
     * wizard and the teasing flags are kept; removeSession clears the session separately.
     */
    fun logOffLocally() {
        log("SessionInit: RemoveLocally")
        removeLoggedUser()
        removeSelectedVehicleFromDatabase()
        removeSkipToRegForm()
    }

    fun removeLoggedUser() {
        database.deletePref(PREF_LOGGED_IN_USER)
        loggedInUser = null
    }

    /** Like saveSession, this reaches the api client too, so both lose the session. */
    fun removeSession() {
        database.deletePref(PREF_SESSION)
        api.invalidateServerSession()
    }

    /**
     * Writing to both the preference and the API client keeps the stored session and the one used
     * for requests the same.
     */
    fun saveSession(s: String) {
        log("SavingSession")

        database.setPref(PREF_SESSION, s)
        api.saveSession(s)
    }

    /**
     * On failure the user is logged off locally as well. On success the callback drops the local
     * state and session first, and then the optional new session is stored.
     */
    fun logOff(callback: (ApiCallError?) -> Unit) {
        // The phone is null when no user is logged in, and it is sent as null in that case.
        apiCall({
            ApiLogOff(api, loggedInUser?.profile?.phone)
        }, {
            log("Failed loggin off: ${errorAsString(it)}")
            logOffLocally()

            callback(it)
        }, onSuccess = {
            callback(null)

            it.logOffResponse.session?.let { newSession ->
                saveSession(newSession)
            }
        })
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun showKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    }

    /**
     * Runs in GlobalScope on the main thread, so the call is not cancelled when an activity ends.
     * apiBlock runs on the IO dispatcher, and onSuccess, onError and onDone run back on main. Only
     * ApiCallError is caught, and onDone runs after success, error or cancellation. The returned
     * Job lets a caller cancel the call.
     */
    private fun <T: JsonPreferences> apiCall(
            apiBlock: suspend CoroutineScope.() -> T,
            onError: ((ApiCallError) -> Unit)? = null,
            onDone: (() -> Unit)? = null,
            onSuccess: suspend (T) -> Unit
    ): Job = GlobalScope.launch(Dispatchers.Main) {
        try {
            val result = withContext(Dispatchers.IO) { apiBlock() }
            onSuccess(result)
        } catch (e: ApiCallError) {
            onError?.invoke(e)
        } finally {
            onDone?.invoke()
        }
    }

    fun navigateTo(map: ParkingMap, parkingPlace: ApiPlaces.Place, parkingBox: ApiPlaceDetails.ParkingBox?, mapMode: String) {
        val finalLocation = (parkingBox?.center ?: parkingPlace.center)?.let {
            val saddr = map.lastLocation?.let { "saddr=${it.latitude},${it.longitude}&" } ?: ""
            "http://maps.google.com/maps?$saddr" + "daddr=${it.latitude},${it.longitude}&travel_mode=$mapMode"
        }
        if (finalLocation != null) {
            val intentUri = Uri.parse(finalLocation)

            map.activity.startActivity(Intent(Intent.ACTION_VIEW, intentUri))
        } else {
            showToast(R.string.parking_ticket_navig_err)
        }
    }

    // translates role attribute (API) to string (Resource)
    fun getSessionRoleString(a: Activity): String =
            when (activeSessionRole) {
                1 -> a.getString(R.string.usr_role_system)
                2 -> a.getString(R.string.usr_role_admin)
                4 -> a.getString(R.string.usr_role_poweruser)
                8 -> a.getString(R.string.usr_role_user)
                16 -> a.getString(R.string.usr_role_driver)
                32 -> a.getString(R.string.usr_role_auditor)
                64 -> a.getString(R.string.usr_role_resident)
                else -> "--"
            }

    /**
     * Gives null for any id that is not one of the four registration form ownership options.
     */
    fun getOwnershipById(ownershipId: Int): String? {
        return when(ownershipId) {
            RegistrationFormScreen.CIS_VEHICLE_OPT_OWNER -> getString(R.string.regform_vehicle_owner)
            RegistrationFormScreen.CIS_VEHICLE_OPT_LEASING -> getString(R.string.regform_vehicle_leasing)
            RegistrationFormScreen.CIS_VEHICLE_OPT_COMPANY -> getString(R.string.regform_vehicle_company)
            RegistrationFormScreen.CIS_VEHICLE_OPT_FAMILY -> getString(R.string.regform_vehicle_family)
            else -> null
        }
    }

    /**
     * Each request code (the reminder's minutes before the end) has its own PendingIntent, so the
     * reminders don't replace each other; FLAG_UPDATE_CURRENT replaces the extras of the same one.
     */
    fun createParkingAlarmPendingIntent(a: Activity, nb: NotificationCompat.Builder?, requestCode: Int = 0): PendingIntent {
        val context: Context = a
        val intent = Intent(context, AlarmReceiver::class.java)

        intent.putExtra(AlarmReceiver.NOTIFICATION_ID, AlarmNotification.NOTIFICATION_RESIDENT_PARKING)
        intent.putExtra(AlarmReceiver.NOTIFICATION, nb?.build())
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Matches against the stored selection from getSelectedVehicle, not
     * loggedInUser.selectedVehicle, and returns the first ticket with the same vehicle id. It
     * returns null when there is no selection, no user or no match.
     */
    fun getParkingTicketBySelectedVehicle(): ApiParkingTicketsUsable.ParkingTicket? {
        getSelectedVehicle()?.let { vehicle ->
            loggedInUser?.parkingTickets?.forEach { ticket ->
                if (vehicle.vehicleId == ticket.vehicle.vehicleId) {
                    return ticket
                }
            }
        }

        return null
    }
}
