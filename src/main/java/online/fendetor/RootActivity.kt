/*
 * Runs the main screen: a drawer layout with a top and a bottom list of nodes over a map, and the
 * start-up sequence that decides what appears first. onCreate either builds the tab nodes or shows
 * a splash screen and calls the startup API. The startup action code then leads through
 * maintenance dialogs, the registration flow or the intro wizard, and through profile loading to
 * the parking map. Results of child activities and permission requests come back through
 * onActivityResult and onRequestPermissionsResult, which react and then pass each code on to every
 * node of both adapters. Push payloads, GPS provider changes and connectivity changes arrive
 * through broadcast receivers that are registered in onCreate and unregistered in onDestroy. The
 * rest is snackbars, drawer control, one-shot and repeating location retrieval, and builders for
 * OK/cancel, custom-view, password, text-entry and choice dialogs.
 */
package online.fendetor

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.text.Html
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar

import java.io.Closeable
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiDeleteUser
import online.fendetor.api.ApiPushNotificationCheck
import online.fendetor.api.ApiStartup
import online.fendetor.api.UrbiApi
import online.fendetor.api.Vehicle
import online.fendetor.node.NodeAdapter
import online.fendetor.node.NodeManagement
import online.fendetor.node.NodeStartup
import online.fendetor.node.NodeTabs
import online.fendetor.node.TabDefinition
import online.fendetor.node.tabs.TabBike.TabBike
import online.fendetor.node.tabs.TabBus.TabBus
import online.fendetor.node.tabs.TabParking.TabParking
import online.fendetor.node.tabs.TabTaxi.TabTaxi
import online.fendetor.parking.ParkingMap
import online.fendetor.profile.ProfileActivity
import online.fendetor.registration.RegistrationActivity
import online.fendetor.registration.RegistrationFormScreen
import online.fendetor.registration.VehicleRelationPickerAdapter
import online.fendetor.services.ConnectivityReceiver
import online.fendetor.utils.VariableHeightRecyclerView
import online.fendetor.utils.ViewHeightAnimator

/**
 * Implements NodeManagement by exposing adapterTop and adapterBottom. It also listens to its own
 * ConnectivityReceiver, so network changes reach onNetworkConnectionChanged.
 */
class RootActivity : BaseActivity(),
    NodeManagement,
    ConnectivityReceiver.ConnectivityReceiverListener {

    /**
     * Request codes share one integer space. onActivityResult and onRequestPermissionsResult
     * dispatch on them and also pass each one to every node, so the values must stay distinct
     * across activity results and permission requests (100 to 111 here).
     */
    companion object {
        private const val REQUEST_SHOW_APP_SETTINGS: Int = 102
        private const val REQUEST_SHOW_WIZARD: Int = 101
        const val REQUEST_LOCATION_SETTINGS: Int = 103
        private const val REQUEST_SHOW_REGISTRATION: Int = 104
        private const val REQUEST_SHOW_CONNECTION: Int = 110
        private const val REQUEST_SHOW_PROFILE_UPDATE: Int = 109
        const val REQUEST_GALLERY_NODE_MISUSE: Int = 105
        const val REQUEST_CAMERA_NODE_MISUSE: Int = 106
        const val CAMERA_PERMISSION_RESULT_CODE: Int = 108
        const val STORAGE_PERMISSION_RESULT_CODE: Int = 107

        private const val LOCATION_PERMISSION_RESULT_CODE: Int = 100

        const val GPS_REQUEST: Int = 111

        /**
         * Splits milliseconds into hours, minutes and seconds by integer division; minutes and
         * seconds wrap at 60 but hours never wrap. Example: 3,725,000 ms gives s=3725, sDisp=5,
         * m=62, mDisp=2, h=1, so "1h:02m:05s". 125,000 ms with omitZeroHour gives h=0 and
         * "2m:05s". Locale.US keeps the digit format the same on every device locale.
         */
        fun formatTime(ms: Int, omitZeroHour: Boolean = false): String {
            val s = ms / 1000
            val sDisp = s % 60
            val m = s / 60
            val mDisp = m % 60
            val h = m / 60
            // The short form is used only when both conditions hold. A nonzero hour is always
            // printed, and 90,000,000 ms stays "25h:00m:00s".
            return if (h == 0 && omitZeroHour) {
                String.format(Locale.US, "%dm:%02ds", mDisp, sDisp)
            } else {
                String.format(Locale.US, "%dh:%02dm:%02ds", h, mDisp, sDisp)
            }
        }
    }

    /**
     * Null until showParkingMap creates a ParkingMap. Most callers go through ?. or as?, so events
     * that arrive before the map exists do nothing to it.
     */
    internal var mapShow: MapShow? = null
    lateinit var navigationView: NavigationView
    lateinit var navigationList: ListView

    private lateinit var listTop: RecyclerView
    /**
     * Its measured height becomes the map's bottom padding through the layout listener set in
     * onCreate.
     */
    private lateinit var listBottom: VariableHeightRecyclerView
    lateinit var root: DrawerLayout

    private lateinit var content: ViewGroup

    /**
     * Cache for showDrawerMenu. 0 means nothing has been inflated yet, and the menu and header are
     * inflated again only when a different id is requested.
     */
    private var lastDrawerMenu: Int = 0
    private var lastDrawerHeaderId: Int = 0
    /**
     * Header view currently attached to navigationView. It is removed before a different header is
     * inflated, so only one header is present at a time.
     */
    private var lastDrawerHeaderView: View? = null

    /**
     * Built once by showGpsSnackbar and reused. locationSnackbar, below, is set back to null by
     * its dismiss callback.
     */
    private var gpsSnackbar: Snackbar? = null
    private var locationSnackbar: Snackbar? = null
    /**
     * Created on the first disconnect and kept afterwards, so later disconnects show the same
     * instance again.
     */
    var mConnectionSnackbar: Snackbar?=null

    /**
     * Map padding in pixels. The layout listeners of listTop and listBottom write these values,
     * and applyMapPadding pushes them to the map.
     */
    private var topPadding: Int = 0
    private var bottomPadding: Int = 0

    override val adapterTop: NodeAdapter = NodeAdapter()
    override val adapterBottom: NodeAdapter = NodeAdapter()

    /**
     * Lets onStart, onStop and onDestroy pass the lifecycle call on to both adapters in one loop.
     */
    private val nodeAdapters: List<NodeAdapter> = listOf(adapterTop, adapterBottom)

    /**
     * Created lazily by showSplashScreen and reused for the activity's lifetime.
     */
    var splashScreen: NodeSplashScreen? = null

    /**
     * Job of the running startup call. Only its success handler sets it back to null.
     */
    internal var startupJob: Job? = null

    private var pushNotCheckJob: Job? = null

    private var removeJob: Job? = null

    /**
     * The one-shot LocationRetriever started by getLocation. A new request cancels the previous
     * one, and the retriever's onCancel clears this field.
     */
    private var currLocCb: Cancellable? = null

    /**
     * Last successful startup response. successfulStartupSequence and continueInStartupSequence
     * read it, and onResume checks push status only once it is set.
     */
    private var latestStartupResp: ApiStartup? = null

    /**
     * Receives local broadcasts with the action "push_notification_payload" (registered in
     * registerBroadcastReceiversAndServices) and hands non-null intents to
     * doActionByNotificationType.
     */
    private val pushNotificationMsgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            App.log("PushPayload: (activity) onReceive")

            if (intent != null) {
                doActionByNotificationType(intent)
            } else {
                App.log("PushPayload: (activity) intent is null")
            }
        }
    }

    private val connectivityReceiver = ConnectivityReceiver(this)

    /**
     * Fires on LocationManager.PROVIDERS_CHANGED_ACTION and shows or hides the GPS snackbar
     * according to app.isGpsServiceRunning(). Exceptions thrown by the check are only logged.
     */
    private val gpsStatusReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            App.log("isGpsEnabled: onReceive")

            try {
                if (app.isGpsServiceRunning()) {
                    App.log("isGpsEnabled: true")
                    hideGpsSnackbar()
                } else {
                    App.log("isGpsEnabled: false")
                    showGpsSnackbar()
                }
            } catch (ex: Exception) {
                App.log("IsGPSEnabled: $ex")
            }
        }
    }

    /**
     * The activity's own request codes are handled first. After the when, every result, handled
     * here or not, is also passed to all nodes of both adapters.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Finishing the intro wizard with RESULT_OK caches that it was seen, so
            // continueInNextStartupStep skips it next time. Any other result closes the activity.
            REQUEST_SHOW_WIZARD -> {
                if (resultCode == Activity.RESULT_OK) {
                    app.setCachedWizard()
                    continueInStartupSequence()
                } else {
                    finish()
                }
            }

            // Returning from the app details settings screen, whatever the result: the permission
            // snackbar is re-evaluated and the map is told that location is enabled.
            REQUEST_SHOW_APP_SETTINGS -> {
                maybeShowLocationSnackbar()
                mapShow?.onLocationEnabled(true)
            }

            REQUEST_LOCATION_SETTINGS -> {
                if (resultCode == Activity.RESULT_OK) {
                    App.log("Location settings resolved")
                    mapShow?.onLocationEnabled(true)
                }
            }

            // The map is created first if it does not exist yet, so the menu rebuild in each
            // branch below has a map to work on. Result codes not listed here only get the map.
            REQUEST_SHOW_REGISTRATION -> {
                showParkingMap()

                // result codes set by the registration flow
                when (resultCode) {
                    RegistrationActivity.RESULT_LOGGED -> {
                        App.log("LogInSeq: result_logged")
                        app.showToast(getString(R.string.regform_result_logged), true)
                        (mapShow as ParkingMap).initMenuItems()
                    }

                    RegistrationActivity.RESULT_GUEST -> {
                        app.showToast(getString(R.string.regform_result_guest), true)
                        (mapShow as ParkingMap).initMenuItems()
                    }

                    RegistrationActivity.RESULT_REGISTERED_NORMAL -> {
                        showNormalUserPostRegDlg()
                        (mapShow as ParkingMap).initMenuItems()
                    }

                    RegistrationActivity.RESULT_REGISTERED_RESIDENT -> {
                        showResidentUserPostRegDlg()
                        (mapShow as ParkingMap).initMenuItems()
                    }

                    // Leaving the form with this code deletes the account on the server through
                    // removeUser.
                    RegistrationActivity.RESULT_REGISTERED_FORM_EXIT -> {
                        removeUser()
                        (mapShow as ParkingMap).initMenuItems()
                    }
                }
            }

            // The offline screen came back, so the startup call is retried whatever the result.
            REQUEST_SHOW_CONNECTION -> {
                initStartup()
            }

            // The drawer is closed for every profile result. Updated profiles are reloaded, and an
            // upgrade also shows the resident dialog.
            REQUEST_SHOW_PROFILE_UPDATE -> {
                hideDrawerMenu()

                // result codes set by the profile flow
                when (resultCode) {
                    ProfileActivity.RESULT_PROFILE_UPDATED -> {
                        app.getUserProfile { profileCallback(it) }
                    }

                    ProfileActivity.RESULT_PROFILE_UPDATED_UPGRADE -> {
                        app.getUserProfile { profileCallback(it) }
                        showResidentUserPostRegDlg()
                    }

                    ProfileActivity.RESULT_PROFILE_PUSH -> {
                        hideDrawerMenu()
                    }
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }

        adapterTop.nodes.forEach { it.onActivityResult(requestCode, resultCode, data) }
        adapterBottom.nodes.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    /**
     * Views are looked up before initMainAdaptersUrbi, which needs listTop and listBottom. The
     * receivers are registered at the end on every path, including the offline one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.log("StartingProces: RootActivity onCreate")

        setContentView(R.layout.main_activity)

        root = findViewById(R.id.root)
        content = findViewById(R.id.content)

        root.addDrawerListener(OnCreateDrawerListener(this))

        navigationView = findViewById(R.id.drawer_menu)
        navigationList = findViewById(R.id.lst_menu_items)

        listTop = findViewById(R.id.list_top)
        // Top padding is the bottom edge of listTop plus the top margin of content. For example, a
        // list ending at 240 px with a 24 px margin gives 264. It is applied again on every layout
        // pass of listTop.
        listTop.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, _ ->
            topPadding = bottom + ((content.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0)
            applyMapPadding()
        }
        listBottom = findViewById(R.id.list_bottom)
        // Bottom padding follows the height of listBottom and is applied again only when that
        // height actually changes.
        listBottom.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val newHeight = this@RootActivity.listBottom.height
            if (bottomPadding != newHeight) {
                bottomPadding = newHeight

                applyMapPadding()
            }
        }

        val defAnimBottom = DefaultItemAnimator()
        // With change animations off, updated items are rebound in place instead of cross-fading
        // between an old and a new view.
        defAnimBottom.supportsChangeAnimations = false

        listBottom.itemAnimator = defAnimBottom

        val defAnimTop = DefaultItemAnimator()
        defAnimTop.supportsChangeAnimations = false

        listTop.itemAnimator = defAnimTop

        initMainAdaptersUrbi()

        // Only the four parking flavors run the splash screen and the startup call; any other
        // flavor goes straight to the tab nodes. Without a network, the offline screen starts
        // instead, and its result retries the startup.
        if (app.isNetworkConnected()) {
            if (BuildConfig.FLAVOR == "parking_dev_dev" || BuildConfig.FLAVOR == "parking_dev_test"
                || BuildConfig.FLAVOR == "parking_prod_prod" || BuildConfig.FLAVOR == "parking_prod_test"
            ) {
                App.log("StartingProces: RootActivity initStartup")
                showSplashScreen()
                initStartup()
            } else {
                createTabs()
            }
        } else {
            App.log("StartingProces: RootActivity showOfflineScreen")
            showOfflineScreen()
        }
        registerBroadcastReceiversAndServices()
    }

    override fun onResume() {
        super.onResume()

        App.log("LocPerm: Resuming Activity")
        // Back in the foreground after start-up, the push status may have changed meanwhile.
        if (latestStartupResp != null) checkPushNotifications()
    }

    /**
     * Asks the server for push and account status and stores the blocked flag. An anonymous status
     * while a user is still logged in locally forces the logout dialog. Otherwise, the
     * role-expired dialog appears when the session role is 64 and the returned roles contain no
     * resident role, or are empty. Errors only produce a toast.
     */
    fun checkPushNotifications() {
        pushNotCheckJob = apiCall(
            { ApiPushNotificationCheck(app.api) },
            { app.showToast(app.errorAsString(it)) },
            onSuccess = { resp ->
                pushNotCheckJob = null

                app.isBlocked = resp.pushResp.isBlocked

                if (resp.pushResp.isAnonymous && app.loggedInUser != null) {

                    showPushNotificationLogoutDialog(
                        getString(R.string.push_notification_title),
                        getString(R.string.usr_logout_push)
                    )
                } else if (resp.pushResp.roles.isNotEmpty()) {

                    // Looks for a resident role in the returned list. With session role 64 and no
                    // resident role found, the expired dialog below is shown.
                    val resiRole = app.maybeGetResidentRole(resp.pushResp.roles)

                    if (resiRole == null && app.activeSessionRole == 64) {
                        showPushRoleExpiredDialog(
                            getString(R.string.push_notification_title),
                            getString(R.string.push_role_expired)
                        )
                    }

                } else {

                    if (app.activeSessionRole == 64) {
                        showPushRoleExpiredDialog(
                            getString(R.string.push_notification_title),
                            getString(R.string.push_role_expired)
                        )
                    }
                }
            })
    }

    override fun onPause() {
        super.onPause()
        App.log("LocPerm: Pausing Activity")

    }

    /**
     * Reads type, title and message from the intent extras. Nothing is shown unless both title and
     * message are present. A missing type reads as -1 and is only logged, and types not listed
     * (such as 4) are ignored.
     */
    private fun doActionByNotificationType(data: Intent) {

        val payloadType = data.extras?.getInt("push_notification_type", -1)
        val payloadTitle = data.extras?.getString("push_notification_title", null)
        val payloadMsg = data.extras?.getString("push_notification_msg", null)

        if (payloadTitle != null && payloadMsg != null) {

            // push notification types
            when (payloadType) {
                // Type 2 logs the user out locally. Types 1 and 3 drop the resident state, 5 and 6
                // reload the profile and refresh the ticket view, and 7 and 8 set or clear the
                // blocked flag.
                2 -> {
                    App.log("PushPayload: (activity) logout notification")
                    showPushNotificationLogoutDialog(payloadTitle, payloadMsg)
                }
                1 -> {
                    App.log("PushPayload: (activity) expired notification")
                    showPushRoleExpiredDialog(payloadTitle, payloadMsg)
                }

                3 -> {
                    App.log("PUSH_REQUEST_DENIED_CALL (Activity)")
                    showPushRoleExpiredDialog(payloadTitle, payloadMsg)
                }

                5 -> {
                    App.log("PUSH_PAYED_TICKET_CALL (Activity)")
                    showPushTicketChangeDialog(payloadTitle, payloadMsg)
                }

                6 -> {
                    App.log("PUSH_PARK_OUT_CALL (Activity)")
                    showPushTicketChangeDialog(payloadTitle, payloadMsg)
                }

                7 -> {
                    showAccountBlockedDialog(payloadTitle, payloadMsg)
                }

                8 -> {
                    showAccountUnBlockedDialog(payloadTitle, payloadMsg)
                }

                -1 -> {
                    App.log("PushPayload: (activity) type payload null")
                }
            }
        } else {
            App.log("PushPayload: (activity) title payload null")

        }

    }

    /**
     * Logs out locally, with no API call, then rebuilds the menu and clears the map's UI mode
     * before the dialog appears. With okText and onOkClicked null, the dialog shows only its
     * cancel button.
     */
    private fun showPushNotificationLogoutDialog(title: String, msg: String) {
        App.log("SessionInit: ShowPushDialog")

        logoutUserFromMenu(false)

        (mapShow as? ParkingMap)?.let {
            it.initMenuItems()
            it.clearUiMode()
        }

        dialogOkCancel(
            title = title,
            message = msg,
            cancelText = R.string.regform_finish_guest_dialog_cancel,
            okText = null,
            onOkClicked = null
        )
    }


    /**
     * Clears the temporary resident state and expiry date locally and reloads the profile, whose
     * callback then sets the role to 8. The dialog is shown at once, without waiting for the
     * profile.
     */
    private fun showPushRoleExpiredDialog(title: String, msg: String) {
        app.isTempResident = false
        app.expDate = null

        app.getUserProfile { pushProfileCallback(it) }

        dialogOkCancel(
            title = title,
            message = msg,
            cancelText = R.string.regform_finish_guest_dialog_cancel,
            okText = null,
            onOkClicked = null
        )
    }

    /**
     * On success, both the stored user's role and the session role are forced to 8, whatever the
     * reloaded profile says. Then the drawer closes and the menu is rebuilt.
     */
    private fun pushProfileCallback(e: ApiCallError?) {
        if (e == null) {
            app.loggedInUser?.userRole = 8

            app.activeSessionRole = 8

            hideDrawerMenu()

            (mapShow as? ParkingMap)?.initMenuItems()

        } else {
            app.showToast(app.errorAsString(e))
        }
    }


    /**
     * Reloads the profile. When it arrives, ticketChangeCallback refreshes the menu and the map's
     * ticket or parking-lot view.
     */
    private fun showPushTicketChangeDialog(payloadTitle: String, payloadMsg: String) {
        app.getUserProfile { ticketChangeCallback(it) }

        dialogOkCancel(
            title = payloadTitle,
            message = payloadMsg,
            cancelText = R.string.regform_finish_guest_dialog_cancel,
            okText = null,
            onOkClicked = null
        )
    }

    private fun ticketChangeCallback(e: ApiCallError?) {
        if (e == null) {
            hideDrawerMenu()

            (mapShow as? ParkingMap)?.let {
                it.initMenuItems()
                // Called as if the user had just parked, with the map's last known location as the
                // current one.
                it.maybeShowNextParkingTicketOrNearestLots(
                    onMapClicked = false,
                    onParked = true,
                    currLoc = it.lastLocation
                )
            }
        }
        else{
            app.showToast(app.errorAsString(e))
        }
    }

    /**
     * Only the local blocked flag changes before the menu is rebuilt and the message is shown; no
     * server call is made here.
     */
    private fun showAccountBlockedDialog(payloadTitle: String, payloadMsg: String) {
        app.isBlocked = true

        (mapShow as? ParkingMap)?.initMenuItems()

        dialogOkCancel(
            title = payloadTitle,
            message = payloadMsg,
            cancelText = R.string.regform_finish_guest_dialog_cancel,
            okText = null,
            onOkClicked = null
        )
    }

    /**
     * Mirror of showAccountBlockedDialog: clears the local flag, rebuilds the menu and shows the
     * message with only a cancel button.
     */
    private fun showAccountUnBlockedDialog(payloadTitle: String, payloadMsg: String) {
        app.isBlocked = false

        (mapShow as? ParkingMap)?.initMenuItems()

        dialogOkCancel(
            title = payloadTitle,
            message = payloadMsg,
            cancelText = R.string.regform_finish_guest_dialog_cancel,
            okText = null,
            onOkClicked = null
        )
    }

    /**
     * Makes the same check as the GPS receiver, for callers outside a broadcast.
     */
    fun maybeShowGpsSnackbar() {
        if (app.isGpsServiceRunning()) {
            hideGpsSnackbar()
        } else {
            showGpsSnackbar()
        }
    }

    /**
     * Called once from onCreate and undone in onDestroy. Push payloads come through
     * LocalBroadcastManager, while GPS and connectivity changes use system broadcasts registered
     * on the activity.
     */
    fun registerBroadcastReceiversAndServices() {
        App.log("isGpsEnabled: onStart")

        LocalBroadcastManager.getInstance(this).registerReceiver(
            pushNotificationMsgReceiver, IntentFilter("push_notification_payload")
        )

        val intFilt = IntentFilter()
        intFilt.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)

        registerReceiver(gpsStatusReceiver, intFilt)

        // The activity hears network changes through its ConnectivityReceiverListener.
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Unregisters the three receivers in the same order they were registered.
     */
    fun unRegisterBroadcastReceiversAndServices() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pushNotificationMsgReceiver)
            unregisterReceiver(gpsStatusReceiver)
            unregisterReceiver(connectivityReceiver)
        } catch (ex: Exception) {
        }
    }

    /**
     * With useApi, the server logout runs and logoutMenuCallback clears local data when it
     * succeeds. Without it, only app.logOffLocally() runs and no toast is shown.
     */
    fun logoutUserFromMenu(useApi: Boolean) {
        App.log("SessionInit: LogoutUsrFromMenu")

        if (useApi) {
            app.logOff { logoutMenuCallback(it) }
        } else {
            app.logOffLocally()
        }
    }

    /**
     * Deletes the account on the server. On success it clears the stored user, the selected
     * vehicle, the registration shortcut flag, the cached last position and the cached
     * registration teasing, drops the session role to 8 and rebuilds the menu. On failure it only
     * logs and toasts, and nothing is cleared.
     */
    fun removeUser() {
        removeJob = apiCall(
            { ApiDeleteUser(app.api) },
            {
                App.log("RemoveUserErr: $it")
                app.showToast(app.errorAsString(it))
            },
            onSuccess = {

                App.log("RemoveUserSuccess: ${it.js}")
                removeJob = null

                hideDrawerMenu()

                app.removeLoggedUser()
                app.removeSelectedVehicleFromDatabase()
                app.removeSkipToRegForm()
                app.removeCachedLastPos()
                app.removeCachedRegTeasing()

                app.activeSessionRole = 8

                (mapShow as? ParkingMap)?.initMenuItems()
            }
        )
    }

    /**
     * Local user, session, vehicle and shortcut data are cleared only when the server logout
     * succeeded. On error the user stays logged in locally and two toasts are shown.
     */
    private fun logoutMenuCallback(e: ApiCallError?) {

        if (e == null) {
            hideDrawerMenu()

            app.removeLoggedUser()
            app.removeSession()
            app.removeSelectedVehicleFromDatabase()
            app.removeSkipToRegForm()

            app.showToast(getString(R.string.usr_logout_ok))

            (mapShow as ParkingMap).initMenuItems()

            (mapShow as? ParkingMap)?.let {
                it.clearUiMode()
            }

        } else {
            app.showToast(getString(R.string.usr_logout_err))
            app.showToast(app.errorAsString(e))
        }
    }

    /**
     * Starts the startup call in a coroutine, sending the stored session when there is one.
     */
    fun initStartup() {
        App.log("SessionInit: ${app.session != null}")

        if (app.session == null) {
            launch { callStartup(useSession = false) }
        } else {
            launch { callStartup(useSession = true) }
        }
    }

    /**
     * The success handler stores the response and the blocked flag before running
     * successfulStartupSequence, which reads latestStartupResp. Errors go to StartupErrorHandler.
     */
    suspend fun callStartup(useSession: Boolean) {

        App.log("Startup useSession: $useSession")

        startupJob = apiCall(
            { ApiStartup(app.api, useSession) },
            StartupErrorHandler(this),
            onSuccess = {
                App.log("Start: callStartup success")
                App.log("StartingProces: RootActivity callStartup onSuccess")
                startupJob = null

                latestStartupResp = it

                app.isBlocked = it.startupResponse.isBlocked

                successfulStartupSequence()
            }
        )
        // Suspends the coroutine for one second after apiCall has returned its job.
        delay(1000)
    }

    /**
     * An invalid session token clears the stored user and session, so the next initStartup call
     * runs without a session. Other codes are only logged.
     */
    fun startupFailedAction(code: Int) {
        if (code == UrbiApi.errInvalidSessionToken) {
            App.log("SessionInit: InvalidSessionToken")
            App.log("StartingProces: RootActivity callStartup onError")
            app.removeLoggedUser()
            app.removeSession()
        } else {
            App.log("ErrCodeStartup: $code")
        }
    }

    /**
     * Saves the returned session when it differs from the stored one, starts push registration,
     * then acts on the action code. Code 1 goes to the registration form, 2 and 3 show a
     * maintenance dialog as text or HTML, and 0 continues to the wizard or the map. Any other
     * code, and a missing action, stop here and nothing further is shown.
     */
    private fun successfulStartupSequence() {

        latestStartupResp?.let { startupData ->

            if (startupData.startupResponse.session != app.session) {
                app.saveSession(startupData.startupResponse.session)
            }

            App.log("FireBaseMsg: StartupSession")
            app.initPushNotificationService()
            App.log("Start:  successfulStartupSequence")

            val action = startupData.startupResponse.action

            if (action != null) {
                App.log("ActionCode: ${action.actionCode}")

                // Reset before the when, so only action 1 leaves the registration shortcut set.
                app.skipToRegForm = false

                // startup action codes
                when (action.actionCode) {
                    1 -> {
                        app.skipToRegForm = true
                        showRegistrationFlow()
                    }
                    2 -> {
                        App.log("StartingProces: RootActivity continueInNextStartupStep - text dialog")

                        if (action.payload.isFatal) {
                            showFatalMaintenanceDialog(action, false)
                        } else {
                            showNonFatalMaintenanceDialog(action, false)
                        }
                    }

                    3 -> {
                        App.log("StartingProces: RootActivity continueInNextStartupStep - html dialog")

                        if (action.payload.isFatal) {
                            showFatalMaintenanceDialog(action, true)
                        } else {
                            showNonFatalMaintenanceDialog(action, true)
                        }
                    }
                    0 -> {
                        App.log("StartingProces: RootActivity continueInNextStartupStep - undefined")

                        continueInNextStartupStep()
                    }
                }

            } else {
                App.log("Start: successfulStartupSequence: startup is null")
            }
        }
    }

    /**
     * The dialog has no OK button (onOkClicked is null) and no cancel button, cannot be cancelled,
     * and is sized to its content and centered. Any interaction is left to the content view.
     */
    private fun showFatalMaintenanceDialog(action: ApiStartup.Action, html: Boolean) {
        App.log("StartupActionDlg: Fatal")

        dialogCustomView(
            theme = R.style.dialogThemeFullscreen,
            title = "",
            message = "",
            okText = "",
            cancelText = 0,
            onCancel = null,
            createView = FatalMaintenanceDialogContent(html, action),
            onOkClicked = null
        ).apply {
            setCancelable(false)

            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )

            window?.setGravity(Gravity.CENTER)

        }
    }

    /**
     * Kept in maintenanceDlg so that the open dialog can be reached after this method returns.
     */
    private fun showNonFatalMaintenanceDialog(action: ApiStartup.Action, html: Boolean) {
        App.log("StartupActionDlg: NonFatal")

        maintenanceDlg = dialogCustomView(
            theme = R.style.dialogThemeFullscreen,
            title = "",
            message = "",
            okText = null,
            cancelText = 0,
            onCancel = null,
            // the dialog has no own buttons, its content's continue button continues the startup
            createView = NonFatalMaintenanceDialogContent(this, html, action),
            onOkClicked = null
        )
    }

    // Maintenance message of the startup action, as HTML or plain text
    private fun maintenanceView(parent: ViewGroup, html: Boolean, action: ApiStartup.Action): TextView =
        TextView(parent.context).apply {
            text = if (html) Html.fromHtml(action.payload.message) else action.payload.message
        }

    /**
     * Shows the intro wizard until it has been completed once (cachedWizard). Its RESULT_OK comes
     * back through onActivityResult to continueInStartupSequence.
     */
    fun continueInNextStartupStep() {
        if (app.cachedWizard) {
            App.log("StartingProces: RootActivity continueInNextStartupSequence - continue")

            continueInStartupSequence()
        } else {
            App.log("StartingProces: RootActivity continueInNextStartupSequence - FRW")
            App.log("FRW: createIntroScreens()")

            createIntroScreens()
        }
    }

    /**
     * Anonymous sessions are logged off locally and go straight to the map. Otherwise the startup
     * roles are stored and the profile is loaded, and onLoginCallback shows the map afterwards.
     * Without a stored startup response, nothing happens.
     */
    private fun continueInStartupSequence() {
        App.log("Start: ContinueInStartupSequence")
        App.log("StartingProces: RootActivity continueInStartupSequence - start")

        latestStartupResp?.let { startupData ->
            if (startupData.startupResponse.isAnonymous) {
                App.log("StartingProces: RootActivity continueInStartupSequence - is anonymous - log off")

                app.logOffLocally()
                showParkingMap()
            } else {
                App.log("StartingProces: RootActivity continueInStartupSequence - not anonymous - calling getUserProfile")

                app.setUserRole(startupData.startupResponse.roles)
                app.setTempRole(startupData.startupResponse.roles)

                app.getUserProfile { onLoginCallback(it) }
            }
        }
    }

    /**
     * The map is shown whether or not the profile loaded. Only a successful load removes the
     * startup waiting node.
     */
    private fun onLoginCallback(e: ApiCallError?) {
        if (e == null) {
            App.log("StartingProces: RootActivity onLoginCallback - no err")
            /** User profile loaded, hide await node*/
            remStartupAwaitNode()
        } else {
            App.log("StartingProces: RootActivity onLoginCallback - success")

            app.showToast(app.errorAsString(e))
        }
        showParkingMap()
    }

    /**
     * On success only the stored user is removed and the session stays. On error both toasts are
     * combined into one message.
     */
    private fun startupLogoutCallback(e: ApiCallError?) {
        if (e != null) {
            app.showToast(getString(R.string.usr_logout_err) + ": " + app.errorAsString(e))
        } else {
            app.showToast(getString(R.string.usr_logout_ok))
            app.removeLoggedUser()
        }
    }

    /**
     * Inserts the waiting node at the top only when there is no session and the first top node is
     * not already a NodeStartup, so repeated calls add it once.
     */
    private fun addStartupAwaitNode() {
        if (adapterTop.nodes.firstOrNull() !is NodeStartup && app.session == null) {
            adapterTop.nodes.add(0, NodeStartup(app))
        }
    }

    /**
     * Each NodeStartup in the top adapter removes itself through its own removeSelf.
     */
    private fun remStartupAwaitNode() {
        adapterTop.nodes.forEach {
            if (it is NodeStartup) {
                it.removeSelf()
            }
        }
    }

    /**
     * Inflates the menu and header only when their ids differ from the last ones. It then always
     * runs initHeader with the current header and a flag telling whether the header was just
     * inflated, and installs a new item listener. The header id must be nonzero on the first call,
     * because a header is only inflated when the id changes from the initial 0. The keyboard is
     * hidden before the drawer opens.
     */
    fun showDrawerMenu(
        menuId: Int, headerId: Int, initHeader: (View, Boolean) -> Unit,
        onItemSelected: (MenuItem) -> Unit
    ) {
        if (lastDrawerMenu != menuId) {
            lastDrawerMenu = menuId
            navigationView.menu.clear()
            navigationView.inflateMenu(menuId)
        }

        val reinit = lastDrawerHeaderId != headerId

        if (reinit) {
            lastDrawerHeaderId = headerId

            lastDrawerHeaderView?.let { navigationView.removeHeaderView(it) }
            lastDrawerHeaderView = navigationView.inflateHeaderView(headerId)
        }

        initHeader(lastDrawerHeaderView!!, reinit)
        navigationView.setNavigationItemSelectedListener(DrawerMenuItemListener(onItemSelected))

        app.hideKeyboard(root)
        root.openDrawer(navigationView)
    }

    /**
     * The caller fills the drawer's list view itself; the drawer is not opened here.
     */
    fun showCustomLayoutMenu(initMenu: (ListView) -> Unit) {
        initMenu(navigationList)
    }

    fun showDrawerMenu() {
        root.openDrawer(navigationView)
    }

    fun hideDrawerMenu() {
        root.closeDrawer(navigationView)
    }

    /**
     * Does nothing while mapShow is null. Otherwise it sends both stored paddings together.
     */
    private fun applyMapPadding() {
        mapShow?.updatePadding(
            top = topPadding, bottom = bottomPadding
        )
    }

    /**
     * Both lists stack their nodes vertically and show the two NodeAdapter instances exposed
     * through NodeManagement.
     */
    private fun initMainAdaptersUrbi() {

        listOf(listTop, listBottom).forEach {
            it.layoutManager = LinearLayoutManager(this)
        }

        listTop.adapter = adapterTop
        listBottom.adapter = adapterBottom
    }

    /**
     * Creates the splash node on the first call only. hideSplashScreen removes it but keeps the
     * instance for reuse.
     */
    fun showSplashScreen() {
        if (splashScreen == null) {
            splashScreen = NodeSplashScreen(this, root)
        }
        splashScreen?.show()
    }

    fun hideSplashScreen() {
        splashScreen?.remove()
    }

    /**
     * Passes the mode to the bottom list's height animator. The back handling also reads the
     * current UI mode's bottomAdapterMode.
     */
    fun setBottomAdapterMode(mode: ViewHeightAnimator.Mode) {
        listBottom.animator.mode = mode
    }

    /**
     * Creates the ParkingMap once; later calls leave the existing map in place.
     */
    private fun showParkingMap() {
        App.log("StartingProces: showParkingMap")

        if (mapShow == null) {
            mapShow = ParkingMap(this, root)
        }
    }

    fun showRegistrationFlow() {
        startActivityForResult(Intent(this, RegistrationActivity::class.java), REQUEST_SHOW_REGISTRATION)
    }

    fun showOfflineScreen() {
        startActivityForResult(Intent(this, NoConnectionScreen::class.java), REQUEST_SHOW_CONNECTION)
    }

    /**
     * Adds view to target, at the end by default, and returns a ContentViewRemover bound to that
     * target and view as the Closeable.
     */
    fun activateContentView(
        view: View, target: ViewGroup, pos: Int = target.childCount
    ): Closeable {
        target.addView(view, pos)

        return ContentViewRemover(target, view)
    }

    /**
     * Builds one tab node with bus, parking, bike and taxi tabs, marks the first tab (bus) as
     * selected and appends the node to the top list.
     */
    private fun createTabs() {
        App.log("creating TABS")
        val tabList: MutableList<TabDefinition> = ArrayList()
        tabList.add(TabBus(this, this))
        tabList.add(TabParking(this))
        tabList.add(TabBike(this))
        tabList.add(TabTaxi(this))

        val tabs = NodeTabs(app, tabList, 0)

        tabs.tabs.first().isSelected = true

        adapterTop.nodes.add(tabs)
    }

    /**
     * The no-animation flag together with overridePendingTransition(0, 0) suppresses the opening
     * transition. The result returns as REQUEST_SHOW_WIZARD.
     */
    private fun createIntroScreens() {

        val introIntent = Intent(this, IntroActivity::class.java)

        introIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivityForResult(introIntent, REQUEST_SHOW_WIZARD)
        overridePendingTransition(0, 0)
    }

    /**
     * Empties both node lists and rebuilds only the tabs, so any other nodes, including the
     * startup waiting node, are gone afterwards.
     */
    fun refreshActivity() {
        adapterTop.nodes.clear()
        adapterBottom.nodes.clear()

        createTabs()
    }

    /**
     * The snackbar is built once and reused. It is shown only when the map is a ParkingMap whose
     * register dialog is hidden, permission has been asked before, and permission is granted. An
     * unlimited maxLines keeps long messages from being cut.
     */
    fun showGpsSnackbar() {

        if (gpsSnackbar == null) {
            gpsSnackbar = Snackbar.make(
                content, getString(R.string.gps_satellite_signal_low), Snackbar.LENGTH_LONG
            ).apply {
                view.findText(R.id.snackbar_text).maxLines = Int.MAX_VALUE
            }
        }

        App.log("LocPerm: showGpsSnackBar - beforeshow")

        if (mapShow is ParkingMap &&
            (mapShow as ParkingMap).isRegisterShown() == false &&
            app.askedPermissionAlreadyFirstTime &&
            app.hasLocationPermission
        ) {
            App.log("LocPerm: showGpsSnackBar")

            gpsSnackbar?.show()
        }
    }

    fun hideGpsSnackbar() {
        gpsSnackbar?.dismiss()
        (mapShow as? ParkingMap)?.onLocationEnabled(true)
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after a
     * permanent denial. Here that case leads to the app settings screen rather than another
     * request.
     */
    fun showLocationPermissionSnackbar() {

        val showAppSettings = !shouldShowLocationPermissionRationale

        val messageId =
            if (showAppSettings) R.string.enable_location_app_settings else R.string.enable_location_permission

        val actionId = if (showAppSettings) R.string.settings else R.string.allow

        // A new snackbar registers a callback that clears the field on dismissal, so the next call
        // builds a fresh one. While one is still held, only its text and action are updated and it
        // is shown again.
        if (locationSnackbar == null) {
            locationSnackbar = Snackbar.make(content, messageId, Snackbar.LENGTH_LONG).apply {

                setAction(actionId, LocationSnackbarInlinedClickListener(this@RootActivity, actionId))

                view.findText(R.id.snackbar_text).maxLines = Int.MAX_VALUE

                addCallback(object : Snackbar.Callback() {

                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        locationSnackbar = null
                    }

                    override fun onShown(transientBottomBar: Snackbar?) {}
                })
            }

            locationSnackbar?.show()

        } else {
            locationSnackbar?.view?.findViewById<TextView>(R.id.snackbar_text)?.setText(messageId)
            locationSnackbar?.setAction(actionId, LocationSnackbarUpdateClickListener(this))
            locationSnackbar?.show()
        }
    }

    /**
     * Acts only when permission is missing. When a rationale is due, it shows the snackbar if a
     * ParkingMap exists, teasing is on and the register dialog is hidden. Otherwise it asks the
     * system directly.
     */
    fun maybeShowLocationSnackbar(forever: Boolean = false) {
        App.log("LocPerm: maybeShowSnack")

        if (!app.hasLocationPermission) {
            App.log("LocPerm: !hasLocationPermission")

            if (shouldShowLocationPermissionRationale) {
                App.log("LocPerm: rationale")

                if (mapShow is ParkingMap && app.regTeasing && (mapShow as ParkingMap).isRegisterShown() == false) {
                    App.log("DlgState: showingSnackBar")

                    showLocationPermissionSnackbar()
                }
            } else {
                App.log("LocPerm: requestingPermission")

                doRequestLocationPermission()
            }
        }
    }

    /**
     * When a rationale is due, the system permission dialog is shown again. Otherwise the app
     * details settings open, and on return REQUEST_SHOW_APP_SETTINGS re-checks the snackbar.
     */
    fun requestLocationPermission(onCancel: (() -> Unit)? = null) {
        if (shouldShowLocationPermissionRationale) {

            doRequestLocationPermission()
        } else {

            startActivityForResult(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
                REQUEST_SHOW_APP_SETTINGS
            )
        }
    }

    /**
     * Only the first entry of App.locationPermissions decides whether a rationale is due.
     */
    private val shouldShowLocationPermissionRationale
        get() = ActivityCompat.shouldShowRequestPermissionRationale(this, App.locationPermissions.first())

    private fun doRequestLocationPermission() {
        ActivityCompat.requestPermissions(this, App.locationPermissions, LOCATION_PERMISSION_RESULT_CODE)
    }

    /**
     * After a location permission answer, askedPermissionAlreadyFirstTime ends up true on every
     * path. If granted, the map enables location, may show its register dialog, and the GPS
     * snackbar is re-checked. If denied and the map is a ParkingMap, the register dialog or the
     * permission snackbar follows, depending on whether this was the first ask and whether the
     * register dialog is showing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode == LOCATION_PERMISSION_RESULT_CODE) {
            val map = mapShow

            if (app.hasLocationPermission) {
                App.log("LocPerm: onRequestPermissionResult - true")

                app.askedPermissionAlreadyFirstTime = true

                map?.onLocationEnabled(true)

                (map as? ParkingMap)?.maybeShowRegisterDialog()

                if (app.hasLocationPermission) {
                    maybeShowGpsSnackbar()
                }
            } else {
                App.log("LocPerm: onRequestPermissionResult - false")
                if (map is ParkingMap) {
                    if (app.askedPermissionAlreadyFirstTime) {
                        App.log("LocPerm: onRequestPermissionResult - false - askedPermissionAlready")

                        map.maybeShowRegisterDialog()

                        if (map.isRegisterShown() == false && app.regTeasing) {
                            App.log("LocPerm: onRequestPermissionResult - false - !isRegisterShown")

                            showLocationPermissionSnackbar()
                        }

                    } else {
                        if (map.isRegisterShown() == false && app.regTeasing) {
                            App.log("LocPerm: onRequestPermissionResult - false - !askedPermissionAlready - !isRegisterShown")
                            app.askedPermissionAlreadyFirstTime = true

                            showLocationPermissionSnackbar()
                        } else {
                            App.log("LocPerm: onRequestPermissionResult - false - !askedPermissionAlready - isRegisterShown")
                            if (!app.isGpsServiceRunning()) {
                                map.maybeShowRegisterDialog()
                            }

                            app.askedPermissionAlreadyFirstTime = true
                        }
                    }
                }
                app.askedPermissionAlreadyFirstTime = true
            }
        }

        // Every permission result, location or not, is also passed to the nodes as an activity
        // result with result code 0 and no data. Nodes must tell these results apart by request
        // code.
        adapterTop.nodes.forEach {
            it.onActivityResult(requestCode, 0, null)
        }
        adapterBottom.nodes.forEach {
            it.onActivityResult(requestCode, 0, null)
        }
    }

    /**
     * One-shot location. It fails at once without permission and cancels any earlier pending
     * request. With frequency 0 the retriever removes itself after the first fix. A
     * SecurityException while starting counts as a failure.
     */
    fun getLocation(onFailure: (() -> Unit)? = null, onSuccess: (Location) -> Unit) {
        if (!app.hasLocationPermission) {
            onFailure?.invoke()
            return
        }

        try {
            currLocCb?.cancel()

            currLocCb = LocationRetriever(
                onCancel = { currLocCb = null },
                onFailure = onFailure,
                frequencyMs = 0,
                callback = onSuccess
            )
        } catch (ex: SecurityException) {
            onFailure?.invoke()
        }
    }

    /**
     * Repeating updates about every 500 ms. The caller owns the returned Cancellable and must
     * cancel it. Null means permission is missing or starting failed.
     */
    fun getLocationUpdates(callback: (Location) -> Unit): Cancellable? {
        if (!app.hasLocationPermission) {
            return null
        }

        return try {
            LocationRetriever(frequencyMs = 500, callback = callback)
        } catch (ex: SecurityException) {
            null
        }
    }

    /**
     * Up navigation behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Every node in both adapters gets onActivityStart after the activity has started.
     */
    override fun onStart() {
        super.onStart()

        nodeAdapters.forEach { it.onActivityStart() }
    }

    /**
     * Every node in both adapters gets onActivityStop after the activity has stopped.
     */
    override fun onStop() {
        super.onStop()

        nodeAdapters.forEach { it.onActivityStop() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The map and a pending one-shot location request are cancelled before the nodes are
        // destroyed; the receivers are unregistered last, and failures there are ignored.
        mapShow?.cancel()
        currLocCb?.cancel()
        nodeAdapters.forEach { it.onActivityDestroy() }

        unRegisterBroadcastReceiversAndServices()
    }

    /**
     * Retrieval starts in init. It builds a high-accuracy request with the given interval, checks
     * the device's location settings, and hands the result to LocationSettingsListener together
     * with this callback and the request. cancel removes this callback's updates from the fused
     * provider and runs onCancel.
     */
    internal inner class LocationRetriever(
        val onFailure: (() -> Unit)? = null,
        val frequencyMs: Int,
        val onCancel: (() -> Unit)? = null,
        val callback: (Location) -> Unit
    ) : LocationCallback(), Cancellable {

        internal val locProvider = LocationServices.getFusedLocationProviderClient(this@RootActivity)

        init {
            val locationRequest = LocationRequest.create().apply {
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                interval = frequencyMs.toLong()
            }

            val builder = LocationSettingsRequest.Builder().apply {
                addLocationRequest(locationRequest)
            }.build()

            val task = LocationServices.getSettingsClient(this@RootActivity).checkLocationSettings(builder)

            task.addOnCompleteListener(LocationSettingsListener(this, task, locationRequest))
        }

        /**
         * The outer activity, reachable by code that holds only the retriever.
         */
        val activity: RootActivity get() = this@RootActivity

        override fun cancel() {
            locProvider.removeLocationUpdates(this)
            onCancel?.invoke()
        }

        /**
         * A one-shot retriever cancels before delivering. So onCancel, which clears currLocCb when
         * started by getLocation, has already run when the callback receives the location.
         */
        override fun onLocationResult(lr: LocationResult) {

            if (frequencyMs == 0) {
                cancel()
            }

            callback(lr.lastLocation)
        }
    }
    /**
     * Stores the connection state on app and shows or dismisses the connection snackbar.
     */
    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        App.log("ConnectionChanged: "+isConnected)
        app.isConnected = isConnected
        maybeShowConnectionSnackbar(isConnected)
    }

    fun maybeShowConnectionSnackbar(isConnected: Boolean){
        if(isConnected) {
            //dismiss snackbar
            if(mConnectionSnackbar!=null)
                // Dismissing keeps the object, so the next disconnect shows the same snackbar
                // again.
                mConnectionSnackbar?.dismiss()
        }else{
            // Only the first disconnect creates the snackbar; it shows until reconnecting
            // dismisses it.
            if(mConnectionSnackbar==null){
                mConnectionSnackbar = Snackbar.make(content,"Nejde mi internet",Snackbar.LENGTH_INDEFINITE)
            }
            mConnectionSnackbar?.show()
        }
    }

    /**
     * Holds the views of one vehicle_item row for the vehicle chooser's adapter.
     */
    class VH(root: View) : RecyclerView.ViewHolder(root) {

        val root: LinearLayout = root.findViewById(R.id.vehicleRootView)
        val vehiclePlate = root.findText(R.id.vehiclePlate)
        val vehicleOwnership = root.findText(R.id.vehicleOwnership)
        val removeVehicleBtn: FrameLayout = root.findViewById(R.id.removeBtn)
        val btnIco: ImageView = root.findViewById(R.id.btnIco)
    }

    /**
     * Shared state of the vehicle chooser dialog. dialogChooseVehicle sets vehicleList and
     * vehicleAdapter, and updateVehiclesInDialog replaces the list and resets the add-vehicle
     * inputs.
     */
    var vehicleDlg: AlertDialog? = null
    internal var maintenanceDlg: AlertDialog?=null

    var vehicleList=listOf<Vehicle>()

    var plateEt: EditText? = null

    var addVehicleLayout: LinearLayout? = null
    var vehicleRelationSpinner: Spinner? = null

    var vehicleAdapter: RecyclerView.Adapter<VH>? = null
    var pickerAdapter: VehicleRelationPickerAdapter? = null

    var pickedRelation: Int? = null

    /**
     * Not cancellable, so back and outside touches leave it open. OK opens the info page in a
     * browser.
     */
    fun showNormalUserPostRegDlg() {

        val confirmUrl: () -> Unit = {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://info.example")))
        }

        dialogCustomView(
            theme = 0, okText = R.string.regform_finish_guest_dialog_more_info,
            cancelText = R.string.regform_finish_guest_dialog_cancel, onCancel = null,
            createView = NormalUserPostRegContent, onOkClicked = confirmUrl
        ).setCancelable(false)
    }

    /**
     * Same shape as the normal-user dialog, with the resident content and the resident OK label.
     */
    fun showResidentUserPostRegDlg() {

        val confirmUrl: () -> Unit = {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://info.example")))
        }

        dialogCustomView(
            theme = 0, okText = R.string.regform_finish_resident_dialog_more_info,
            cancelText = R.string.regform_finish_guest_dialog_cancel, onCancel = null,
            createView = ResidentUserPostRegContent, onOkClicked = confirmUrl
        ).setCancelable(false)
    }

    /**
     * Uses the resource-id overload; OK opens the info page and cancel just closes the dialog.
     */
    fun showResidentVehiclePostRegisterDlg(){
        dialogOkCancel(
            title = R.string.menu_diag_register_vehicle_resident_title,
            message = R.string.menu_diag_register_vehicle_resident_text,
            okText = R.string.regform_finish_resident_dialog_more_info,
            cancelText = R.string.regform_finish_guest_dialog_cancel,
            onOkClicked = {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://info.example")))
            }
        )
    }

    fun updateProfile() {
        app.getUserProfile { profileCallback(it) }
    }

    /**
     * On success the user sees a confirmation toast, the menu is rebuilt and the drawer closes. On
     * error only the error toast is shown.
     */
    private fun profileCallback(e: ApiCallError?) {
        if (e == null) {
            app.showToast(R.string.profile_update_ok)
            (mapShow as ParkingMap).initMenuItems()
            hideDrawerMenu()

        } else {
            app.showToast(app.errorAsString(e))
        }
    }

    /**
     * long selects the duration: null keeps the snackbar until dismissed, true is long and false
     * is short. The action button is added only when action is given.
     */
    fun showSnackbar(msg: String, long: Boolean? = false, actionText: Int = 0, action: (() -> Unit)? = null) {
        val length =
            if (long == null) Snackbar.LENGTH_INDEFINITE else if (long == true) Snackbar.LENGTH_LONG else Snackbar.LENGTH_SHORT
        val snack = Snackbar.make(content, msg, length)

        if (action != null) {
            snack.setAction(actionText, SnackbarActionListener(action))
        }

        snack.view.findText(R.id.snackbar_text).maxLines = Int.MAX_VALUE
        snack.show()
    }

    /**
     * Resolves the string resource and delegates to the String overload.
     */
    fun showSnackbar(msg: Int, long: Boolean? = false, actionText: Int = 0, action: (() -> Unit)? = null) {
        showSnackbar(getString(msg), long, actionText, action)
    }

    fun showProfileModificationFlow() {
        startActivityForResult(Intent(this, ProfileActivity::class.java), REQUEST_SHOW_PROFILE_UPDATE)
    }

    /**
     * An open drawer is closed first. Otherwise the decision goes to the map's current UI mode.
     */
    override fun onBackPressed() {
        if (root.isDrawerOpen(navigationView)) {
            root.closeDrawer(navigationView)
        } else {

            maybeCallCloseFunctionForVisibleNode()

        }
    }

    /**
     * Fullscreen modes close their node instead of leaving the activity, and any other mode falls
     * back to the default back behaviour. Without a ParkingMap or a current UI mode, back does
     * nothing.
     */
    private fun maybeCallCloseFunctionForVisibleNode() {
        if(mapShow is ParkingMap){
            val currUImode=(mapShow as ParkingMap).getCurrentUiMode()

            if(currUImode!=null){

                when(currUImode.bottomAdapterMode){
                    ViewHeightAnimator.Mode.FullscreenWhite->{
                        currUImode.onCloseNodeCall()
                    }
                    ViewHeightAnimator.Mode.Fullscreen->{
                        currUImode.onCloseNodeCall()
                    }
                    else->{
                        super.onBackPressed()
                    }
                }

            }
        }
    }

    /**
     * Resource id 0 means "no text" in all the dialog helpers below.
     */
    private fun getStringOrNull(resId: Int): String? =
        if (resId == 0) null else getString(resId)

    /**
     * Builds and shows a dialog from dialog_ok_cancel. Each of the four buttons appears only when
     * its input is set: action, cancel (cancelText nonzero), center (centerButText nonzero) and OK
     * (onOkClicked non-null; okText alone shows nothing). A null title removes the title area and
     * an empty message hides the message view.
     */
    fun dialogOkCancel(
        theme: Int = 0, title: String?, message: CharSequence? = null, okText: String? = null,
        cancelText: Int = R.string.cancel, onCancel: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
        centerButText: Int = 0, onCenterButClick: (() -> Unit)? = null, action: Pair<String, () -> Unit>? = null,
        onOkClicked: (() -> Unit)? = null
    ): AlertDialog {

        val dialog = DialogBase(this, theme)

        if (title == null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        } else {
            dialog.setTitle(title)
        }

        val view = LayoutInflater.from(dialog.context).inflate(R.layout.dialog_ok_cancel, null) as ViewGroup

        view.findText(R.id.message).let {
            it.text = message

            if (message.isNullOrEmpty()) {
                it.setGone()
            }
        }

        dialog.setView(view)

        onDismiss?.let {
            // onDismiss is wired only through this listener, which receives the same arguments as
            // the button handlers.
            dialog.setOnDismissListener(OkCancelDismissListener(title, message, it, onCancel, action, cancelText, centerButText, onCenterButClick, onOkClicked, okText))
        }

        // Passing onCancel keeps the dialog open when the user touches outside it.
        onCancel?.let {
            dialog.setCanceledOnTouchOutside(false)

        }

        view.findText(R.id.but_action).let {

            when {
                action != null -> {
                    it.text = action.first
                    it.onClick(OkCancelAction(dialog, title, message, onDismiss, onCancel, action, cancelText, centerButText, onCenterButClick, onOkClicked, okText))
                }
                else -> it.setGone()
            }
        }

        view.findText(R.id.but_cancel).let {
            when {
                cancelText != 0 -> {
                    it.text = getString(cancelText)
                    // Back presses and outside touches that cancel the dialog go through this
                    // listener as well. The cancel button cancels rather than dismisses, so it
                    // takes the same path.
                    dialog.setOnCancelListener(DialogOkCancelCancelListener(dialog, title, message, onDismiss, onCancel, action, cancelText, centerButText, onCenterButClick, onOkClicked, okText))
                    it.onClick(DialogCancelAction(dialog))
                }
                else -> it.setGone()
            }
        }


        view.findText(R.id.but_center).let {
            when {
                centerButText != 0 -> {
                    it.text = getString(centerButText)
                    it.onClick(DialogOkCancelCenterClick(dialog, title, message, onDismiss, onCancel, action, cancelText, centerButText, onCenterButClick, onOkClicked, okText))
                }
                else -> it.setGone()
            }
        }

        view.findText(R.id.but_ok).let {
            when {
                onOkClicked != null -> {

                    // Without okText the button keeps the label from the layout.
                    if (okText != null) {
                        it.text = okText
                    }
                    it.onClick(DialogOkCancelOkClick(dialog, title, message, onDismiss, onCancel, action, cancelText, centerButText, onCenterButClick, onOkClicked, okText))
                }
                else -> it.setGone()
            }
        }

        // A failing show() is only printed. The dialog is returned either way, and
        // dialogCustomView then looks up views inside it.
        try {
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dialog
    }

    /**
     * Int overload: a title or message of 0 means none, while okText is always resolved. The OK
     * button still appears only when onOkClicked is given.
     */
    fun dialogOkCancel(
        theme: Int = 0, title: Int, message: Int = 0, okText: Int = R.string.ok,
        cancelText: Int = R.string.cancel, onCancel: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
        centerButText: Int = 0, onCenterButClick: (() -> Unit)? = null,
        action: Pair<String, () -> Unit>? = null, onOkClicked: (() -> Unit)? = null
    ): AlertDialog {

        return dialogOkCancel(
            theme,
            getStringOrNull(title),
            getStringOrNull(message),
            getString(okText),
            cancelText,
            onCancel,
            onDismiss,
            centerButText,
            onCenterButClick = onCenterButClick,
            action = action,
            onOkClicked = onOkClicked
        )
    }

    /**
     * Passes cancelText 0, so at most the OK button appears, and only when onOkClicked is set.
     */
    fun dialogInformation(
        theme: Int = 0, title: String, message: CharSequence? = null,
        okText: String? = null, onOkClicked: (() -> Unit)?
    ): AlertDialog {

        return dialogOkCancel(theme, title, message, okText ?: getString(R.string.ok), 0, onOkClicked = onOkClicked)
    }

    fun dialogInformation(
        theme: Int = 0, title: Int, message: Int = 0, okText: Int = R.string.ok,
        onOkClicked: (() -> Unit)?
    ): AlertDialog {

        return dialogInformation(theme, getString(title), getStringOrNull(message), getString(okText), onOkClicked)
    }

    /**
     * Builds the regular dialog first, already shown, then inserts the view from createView into
     * the dialog's content group right after the message view. The custom content therefore sits
     * between the message and the buttons. createView receives the dialog and that group.
     */
    fun dialogCustomView(
        theme: Int = 0, title: String?, message: String? = null, okText: String?,
        cancelText: Int = R.string.cancel, onCancel: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
        action: Pair<String, () -> Unit>? = null, createView: (AlertDialog, ViewGroup) -> View, onOkClicked: (() -> Unit)? = null
    ): AlertDialog {

        val dialog = dialogOkCancel(theme, title, message, okText, cancelText, onCancel, onDismiss, action = action, onOkClicked = onOkClicked)
        val content = dialog.findViewById<ViewGroup>(R.id.content)
        // If the message view is not a direct child of content, indexOfChild returns -1 and the
        // custom view is inserted at index 0.
        val messageIdx = content.indexOfChild(content.findViewById(R.id.message))

        val customView = createView(dialog, content)

        content.addView(customView, messageIdx + 1)

        return dialog

    }

    /**
     * Int overload: a title, message or okText of 0 becomes null.
     */
    fun dialogCustomView(
        theme: Int = 0, title: Int = 0, message: Int = 0, okText: Int = R.string.ok,
        cancelText: Int = R.string.cancel, onCancel: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
        action: Pair<String, () -> Unit>? = null, createView: (AlertDialog, ViewGroup) -> View, onOkClicked: (() -> Unit)? = null
    ): AlertDialog {

        return dialogCustomView(
            theme,
            getStringOrNull(title),
            getStringOrNull(message),
            getStringOrNull(okText),
            cancelText,
            onCancel,
            onDismiss,
            action,
            createView,
            onOkClicked
        )
    }

    /**
     * The button enables once the plate has more than three characters. For example, "AB1" (3)
     * stays disabled and "AB12" (4) enables it. Residents must also have picked a relation that is
     * neither null nor CIS_VEHICLE_HINT.
     */
    fun formDataValidation(isResident: Boolean, btn: Button, plateString: String, pickedRelation: Int?) {

        App.log("PlateString -> formdata")

        if (isResident) {

            changeButtonState(
                button = btn,
                state = plateString.isNotEmpty() && plateString.length > 3 && pickedRelation != null && pickedRelation != RegistrationFormScreen.CIS_VEHICLE_HINT
            )

        } else {

            changeButtonState(
                button = btn,
                state = plateString.isNotEmpty() && plateString.length > 3
            )
        }
    }

    /**
     * While loading, the progress bar shows and the button is disabled with empty text. When
     * loading ends, the button's text is restored from the text argument.
     */
    fun isProgressLoading(createProgBar: ProgressBar?, createBtn: Button?, text: String, enabled: Boolean) {
        if (enabled) {
            createProgBar?.setVisible()
            createBtn?.isEnabled = false
            createBtn?.text = ""
        } else {
            createProgBar?.setGone()
            createBtn?.isEnabled = true
            createBtn?.text = text
        }
    }

    /**
     * Swaps the list that the open chooser's adapter reads, clears the plate field and the picked
     * relation, hides the add form, and selects the spinner position equal to the picker adapter's
     * count.
     */
    fun updateVehiclesInDialog(list: List<Vehicle>) {
        vehicleList = list

        vehicleAdapter?.notifyDataSetChanged()

        plateEt?.text?.clear()
        pickedRelation = null

        addVehicleLayout?.setGone()

        pickerAdapter?.let {
            vehicleRelationSpinner?.setSelection(it.count)
        }
    }

    /**
     * The title goes into the layout's own title view, not the dialog title. The adapter reads
     * vehicleList on each bind, so updateVehiclesInDialog can change the rows of an open dialog.
     * onChosen gets whether the remove button was pressed, the vehicle, its bound position and the
     * dialog. The chooser has no OK button.
     */
    fun dialogChooseVehicle(
        theme: Int = 0, title: Int = 0, message: Int = 0, items: List<Vehicle>,
        cancelText: Int = R.string.cancel, onChosen: (Boolean, Vehicle, Int, AlertDialog) -> Unit
    ): AlertDialog {

        return dialogCustomView(
            theme = theme, message = message, cancelText = cancelText, onCancel = null, onDismiss = null,
            action = null, createView = { dialog, parent ->
                val view = LayoutInflater.from(parent.context).inflate(R.layout.dialog_choose_vehicle, parent, false)

                view.findText(R.id.title).setTextAndVisibility(getStringOrNull(title))

                vehicleList = items
                vehicleAdapter = object : RecyclerView.Adapter<VH>() {
                    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): VH =
                        VH(LayoutInflater.from(group.context).inflate(R.layout.vehicle_item, group, false))

                    override fun getItemCount(): Int = vehicleList.size

                    override fun onBindViewHolder(holder: VH, position: Int) {
                        val vehicle = vehicleList[position]
                        holder.vehiclePlate.text = vehicle.lpn
                        // first argument tells whether the vehicle is to be removed
                        holder.root.setOnClickListener { onChosen(false, vehicle, position, dialog) }
                        holder.removeVehicleBtn.setOnClickListener { onChosen(true, vehicle, position, dialog) }
                    }
                }

                view.findViewById<RecyclerView>(R.id.vehicles).apply {
                    layoutManager = LinearLayoutManager(this@RootActivity)
                    adapter = vehicleAdapter
                }

                view
            }, onOkClicked = null
        )
    }

    /**
     * Replaces all input filters with one length limit. Zero or negative leaves the filters
     * unchanged.
     */
    private fun setMaxLength(text: EditText, maxChars: Int) {
        if (maxChars > 0) {
            text.filters = arrayOf(InputFilter.LengthFilter(maxChars))
        }
    }

    /**
     * Uses the dialog's built-in positive and negative buttons instead of the ok/cancel layout.
     * The listener objects share state through Ref.ObjectRef cells: firstPass and confirmPass hold
     * the typed texts, and okButton holds the positive button once the dialog is shown.
     */
    fun dialogAskPassword(
        title: String?, message: String?, okText: String? = null, needRepeat: Boolean = false,
        passHint: String? = null, allowShowPass: Boolean = false, minPassLength: Int = 1, maxPassLength: Int = 0,
        onCancel: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null, onOkClicked: (String) -> Unit
    ): AlertDialog {
        val dialog = DialogBase(this)

        dialog.setTitle(title)

        val view =
            LayoutInflater.from(dialog.context).inflate(R.layout.dialog_password, null) as ViewGroup

        view.findText(R.id.message).setTextAndVisibility(message)

        dialog.setView(view)

        onDismiss?.let { dismiss ->
            dialog.setOnDismissListener(DismissCallbackListener(dismiss))
        }

        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                onCancel?.invoke()
            }
        })

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), CancelClickListener(dialog))

        val okButton = Ref.ObjectRef<Button>()
        // Both texts start empty, and the change listeners overwrite them as the user types.
        val firstPass = Ref.ObjectRef<String>().apply { element = "" }
        val confirmPass = Ref.ObjectRef<String>().apply { element = "" }

        // The password handed over is the first field; with needRepeat it is only enabled once the
        // two fields match. The dialog dismisses itself after the button's listener.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, okText ?: getString(R.string.ok),
            PasswordOkClickListener(firstPass, this, title, message, onDismiss, onCancel, okText, onOkClicked, maxPassLength, minPassLength, needRepeat, passHint, allowShowPass))


        val pass = view.findViewById<EditText>(R.id.password)
        val passConfirm = view.findViewById<EditText>(R.id.repeat_password)

        // A maxPassLength of 0 leaves the first field unlimited.
        setMaxLength(pass, maxPassLength)

        pass.afterTextChanged(PasswordInputChanged(firstPass, okButton, confirmPass, this, title, message, onDismiss, onCancel, okText, onOkClicked, maxPassLength, minPassLength, needRepeat, passHint, allowShowPass))

        passHint?.let { pass.hint = it }

        pass.onEditorAction(PasswordEditorAction(passConfirm, okButton, this, title, message, onDismiss, onCancel, okText, onOkClicked, maxPassLength, minPassLength, needRepeat, passHint, allowShowPass))

        val showPassBox = view.findViewById<CheckBox>(R.id.show_pass)

        // The checkbox toggles visibility of the first field only; the repeat field is not
        // affected.
        if (allowShowPass) {
            showPassBox.setOnCheckedChangeListener(PasswordVisibilityToggle(pass))
        } else {
            showPassBox.setGone()
        }

        if (needRepeat) {
            setMaxLength(passConfirm, maxPassLength)

            passConfirm.afterTextChanged(RepeatInputChanged(confirmPass, okButton, firstPass, this, title, message, onDismiss, onCancel, okText, onOkClicked, maxPassLength, minPassLength, needRepeat, passHint, allowShowPass))

            passConfirm.onEditorAction(RepeatEditorAction(confirmPass, okButton, firstPass, this, title, message, onDismiss, onCancel, okText, onOkClicked, maxPassLength, minPassLength, needRepeat, passHint, allowShowPass))
        } else {
            passConfirm.setGone()
        }

        dialog.show()

        // okButton is set only after show(); the text listeners and editor actions read it, so they
        // must not fire before this point, and the button starts disabled until the typed password
        // meets the rules.
        okButton.element = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        okButton.element.isEnabled = false

        return dialog
    }

    /**
     * Resource-id overload without cancel or dismiss callbacks. Ids of 0 become null.
     */
    fun dialogAskPassword(
        title: Int, message: Int, okText: Int = 0, needRepeat: Boolean = false, passHint: Int = 0,
        allowShowPass: Boolean = false, minPassLength: Int = 1, maxPassLength: Int = 0, onOkClicked: (String) -> Unit
    ) {

        dialogAskPassword(
            getStringOrNull(title),
            getStringOrNull(message),
            getStringOrNull(okText),
            needRepeat,
            getStringOrNull(passHint),
            allowShowPass,
            minPassLength,
            maxPassLength,
            null,
            null,
            onOkClicked
        )
    }

    /**
     * Like dialogAskPassword with a single field. txt holds the current text, starting as initText
     * or empty, and EnterTextOkClickListener reads it. The OK button exists only after show(), so
     * the change and editor handlers are attached afterwards.
     */
    fun dialogEnterText(
        title: String, message: String?, okText: String? = null, hint: String? = null,
        minLength: Int = 1, maxLength: Int = 0, onCancel: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
        initText: String? = null, validator: ((String) -> Boolean)? = null,
        selectAll: Boolean = true, onOkClicked: (String) -> Unit
    ) {
        val dialog = DialogBase(this)
        dialog.setTitle(title)

        val view =
            LayoutInflater.from(dialog.context).inflate(R.layout.dialog_enter_text, null) as ViewGroup

        val text = view.findViewById<EditText>(R.id.text)

        view.findText(R.id.message).setTextAndVisibility(message)

        dialog.setView(view)

        onDismiss?.let { dismiss ->
            dialog.setOnDismissListener(OnDismissCallback(dismiss))
        }

        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                onCancel?.invoke()
            }
        })

        val txt = Ref.ObjectRef<String>().apply { element = initText ?: "" }

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), CancelClickListener(dialog))
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            okText ?: getString(R.string.ok),
            EnterTextOkClickListener(txt, this, title, message, onDismiss, onCancel, initText, okText, onOkClicked, minLength, validator, hint, maxLength, selectAll)
        )

        dialog.show()

        val okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        text.afterTextChanged(EnterTextChangeHandler(txt, okButton, this, title, message, onDismiss, onCancel, initText, okText, onOkClicked, minLength, validator, hint, maxLength, selectAll))

        text.hint = hint
        // The initial text is set after the change handler is attached, so it goes through the
        // same handling as typed text.
        text.setText(txt.element)

        text.onEditorAction(EnterTextEditorActionHandler(txt, okButton, this, title, message, onDismiss, onCancel, initText, okText, onOkClicked, minLength, validator, hint, maxLength, selectAll))

        if (maxLength != 0) {
            setMaxLength(text, maxLength)
        }

        // With selectAll, typing replaces the initial text; otherwise the cursor goes to the end.
        if (selectAll) {
            text.selectAll()
        } else {
            text.setSelection(text.text.length)
        }
    }

    /**
     * title and okText are always resolved, while a message or hint of 0 becomes null.
     */
    fun dialogEnterText(
        title: Int, message: Int, okText: Int = R.string.ok, hint: Int = 0, minLength: Int = 1,
        maxLength: Int = 0, onCancel: (() -> Unit)? = null, onDismiss: (() -> Unit)? = null,
        initText: String? = null, validator: ((String) -> Boolean)? = null, selectAll: Boolean = true,
        onOkClicked: (String) -> Unit
    ) {

        dialogEnterText(
            getString(title),
            getStringOrNull(message),
            getString(okText),
            getStringOrNull(hint),
            minLength,
            maxLength,
            onCancel,
            onDismiss,
            initText,
            validator,
            selectAll,
            onOkClicked
        )
    }

    /**
     * A custom-view dialog whose content comes from DialogChooseItemLambda. It has no OK button,
     * and choosing is handled by onChosen.
     */
    fun dialogChooseItem(
        theme: Int = 0, title: Int, message: Int = 0, items: List<String>,
        cancelText: Int = R.string.cancel, onChosen: (Int) -> Unit
    ): AlertDialog {

        return dialogCustomView(
            theme = theme, title = title, message = message, cancelText = cancelText,
            onCancel = null, onDismiss = null, action = null, createView = DialogChooseItemLambda(items, onChosen), onOkClicked = null
        )
    }

    /**
     * Plain AlertDialog subclass. Theme 0 uses the context's default dialog theme.
     */
    internal class DialogBase(ctx: Context, themeResId: Int = 0) : AlertDialog(ctx, themeResId)

    /**
     * Dismisses the dialog, then runs onOkClicked if one was given.
     */
    private class DialogOkClick(
        val dialog: DialogBase,
        val onOkClicked: (() -> Unit)?
    ) : Function1<View?, Unit> {

        override fun invoke(view: View?) {
            dialog.dismiss()

            onOkClicked?.invoke()
        }

    }

    /**
     * Dismisses the dialog, then runs the center-button callback if one was given.
     */
    private class DialogCenterClick(
        val dialog: DialogBase,
        val onCenterButClick: (() -> Unit)?
    ) : Function1<View, Unit> {

        override fun invoke(view: View) {
            dialog.dismiss()

            onCenterButClick?.invoke()
        }

    }

    /**
     * Dismisses the dialog, then runs the second element of the action pair.
     */
    private class DialogActionClick(
        val dialog: DialogBase,
        val action: Pair<String, () -> Unit>
    ) : Function1<View, Unit> {

        override fun invoke(view: View) {
            dialog.dismiss()

            action.second.invoke()
        }

    }

    /**
     * Uses cancel() rather than dismiss(), so the dialog's cancel listener runs before it closes.
     */
    private class DialogCancelClick(
        val dialog: DialogBase
    ) : Function1<View, Unit> {

        override fun invoke(view: View) {
            dialog.cancel()
        }

    }

    /**
     * Forwards a dialog cancel to the optional callback.
     */
    private class DialogCancelListener(
        val onCancel: (() -> Unit)?
    ) : DialogInterface.OnCancelListener {

        override fun onCancel(dialog: DialogInterface?) {
            onCancel?.invoke()
        }

    }

    /**
     * Forwards a dialog dismiss to the callback, whatever closed the dialog.
     */
    private class DialogDismissListener(
        private val onDismiss: () -> Unit
    ) : DialogInterface.OnDismissListener {

        override fun onDismiss(dialog: DialogInterface?) {
            onDismiss.invoke()
        }

    }

}
