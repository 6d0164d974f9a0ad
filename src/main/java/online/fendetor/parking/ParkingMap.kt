/*
 * Shows parking lots as clickable map polygons and drives the screen through one current uiMode,
 * which can be nearest lot, lot detail, ticket, payment, report, search results, more lots or
 * register. Location updates and finished camera moves call refreshParkinglotsList, which loads
 * places around the user's location into parkingLots through updateParkLots.
 * maybeShowNextParkingTicketOrNearestLots then chooses the mode from the logged-in user, the
 * ticket for the selected vehicle, the current mode and the distance to each lot. Assigning uiMode
 * closes the old mode, activates the new one, shows or hides the search node and sets the bottom
 * panel height. The drawer menu, vehicle dialogs, logout dialog and register dialog are also built
 * here.
 */
package online.fendetor.parking

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.ViewGroup
import android.widget.Button

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions

import java.util.Date
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Job

import kotlin.jvm.internal.Ref

import online.fendetor.App
import online.fendetor.BuildConfig
import online.fendetor.ChooseVehicleDialogSetup
import online.fendetor.LoggedInUser
import online.fendetor.MapShow
import online.fendetor.RootActivity
import online.fendetor.distanceTo
import online.fendetor.getDateFromJson
import online.fendetor.post
import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiParkingCheckin
import online.fendetor.api.ApiParkingTicketsUsable.ParkingTicket
import online.fendetor.api.ApiRemoveVehicle
import online.fendetor.api.Vehicle
import online.fendetor.navigationmenu.CustomDrawerAdapter
import online.fendetor.navigationmenu.DefaultItem
import online.fendetor.navigationmenu.DrawerItem
import online.fendetor.navigationmenu.HeaderItem
import online.fendetor.node.ApiLifecycle
import online.fendetor.node.Node
import online.fendetor.parking.ApiPlaceDetails.ParkingBox
import online.fendetor.parking.ApiPlaces.Place
import online.fendetor.utils.ViewHeightAnimator

class ParkingMap(a: RootActivity, parentView: ViewGroup) : MapShow(a, parentView) {
    companion object {
        private const val MIN_ZOOM_TO_SHOW_PARKLOTS = 13
        /**
         * Largest distance, from the user's last location to a lot's center, at which
         * chooseParkBox still opens the box chooser.
         */
        private const val MAX_DIST_FOR_PARKING = 200 // meters
        /**
         * showNearestLots keeps only lots closer than this; the test is strict, so a lot at
         * exactly 500 m is left out.
         */
        private const val MIN_DIST_FOR_NEAREST_PARKLOTS = 500 // meters
    }

    /**
     * Holds the lots request in flight, if any. refreshParkinglotsList cancels it before starting
     * another, so only the newest response reaches updateParkLots.
     */
    private var currPlacesApiJob: Job? = null
    /**
     * Shared by focusToParkingLot and onCameraMoveEnded so that the focus animation is not treated
     * as a user camera move.
     */
    private var parkingLotFocusAnim = false
    /**
     * Makes maybeShowRegisterDialog test its conditions only on the first call for this ParkingMap
     * instance.
     */
    private var regDlgChecked = false
    /**
     * Kept so that updateUsrVehicles can dismiss the removal confirmation after the profile
     * reload.
     */
    private var vehicleRemoveDlg: AlertDialog? = null

    /**
     * Stroke colors: colorInactive for a lot with no mode on it, colorSelected while a lot is in
     * UiModeLotDetail and colorNearby while it is the nearest lot. All three are resolved once,
     * when the map is built.
     */
    private val colorInactive = ContextCompat.getColor(activity, online.fendetor.R.color.colorParkInactive)
    private val colorSelected = ContextCompat.getColor(activity, online.fendetor.R.color.colorParkSelected)
    private val colorNearby = ContextCompat.getColor(activity, online.fendetor.R.color.colorParkNearby)
    private val nodeSearch = NodeParkingSearch(app, this)

    /**
     * Mode for an active parking ticket. The ticket node goes to the top adapter, and the Wrapped
     * bottom mode lets manageSearchNode keep the search node whenever canShowSearchNode allows it.
     */
    inner class UiModeParkingTicket(
            parkingPlace: Place,
            box: ParkingBox,
            vehicle: Vehicle,
            checkinId: Long,
            dateTime: Date?,
            parkedAlreadyDate: Date?,
            loc: LatLng?
    ) : UiMode() {
        override val bottomAdapterMode = ViewHeightAnimator.Mode.Wrapped

        init {
            addTop(NodeParkingTicket(app, activity, this@ParkingMap, parkingPlace, box, vehicle, checkinId, dateTime, parkedAlreadyDate, loc))
        }
    }

    init {
        App.log("StartingProces: ParkingMap init")
        // Kotlin runs initializers in text order and nodeSearch is declared above, so it already
        // exists here. The search node starts out shown, and manageSearchNode adds or removes it
        // later as the mode changes.
        a.adapterTop.nodes.add(nodeSearch)
    }

    override fun onProviderEnabled(provider: String) {
        activity.hideGpsSnackbar()
        onLocationEnabled(true)
    }

    override fun onProviderDisabled(provider: String) {
        activity.showGpsSnackbar()
    }

    /**
     * Every lot drawn on the map, one per place id. updateParkingLot adds to it. updateParkLots
     * removes the polygons and empties it when a load returns nothing or there is no location.
     */
    internal val parkingLots = ArrayList<ParkingLot>()

    fun isUiModeSearch() = (uiMode is UiModeSearchResultList)

    fun createSearchResultsMode() {
        uiMode = UiModeSearchResultList()
    }

    /**
     * Does nothing unless search results are showing.
     */
    fun refreshSearchData(lots: List<ParkingLot>) {
        (uiMode as? UiModeSearchResultList)?.refreshData(lots)
    }

    /**
     * The search node is shown only when the mode allows it and the bottom panel is wrapped, or
     * over the search results. It is added or removed only when its current presence differs, so
     * it never appears twice.
     */
    fun manageSearchNode() {
        val shouldShowSearch = uiMode.canShowSearchNode && (uiMode.bottomAdapterMode == ViewHeightAnimator.Mode.Wrapped || isUiModeSearch())
        if (shouldShowSearch != activity.adapterTop.nodes.contains(nodeSearch)) {
            // The when yields either add or remove as a function value, which is then invoked with
            // nodeSearch.
            activity.adapterTop.nodes.run {
                when (shouldShowSearch) {
                    true -> { n: Node -> add(n) }
                    false -> { n: Node -> remove(n) }
                }
            }.invoke(nodeSearch)
        }
    }

    fun getCurrentUiMode() = uiMode

    public override var uiMode: UiMode = uiModeDefault
        set(v) {
            // Assigning the current mode again does nothing. The old mode is closed before the new
            // one is activated, so when both sit on the same lot, close first resets the stroke to
            // colorInactive and activate then sets the new mode's color.
            if (field != v) {
                field.close()
                field = v
                v.activate()
                manageSearchNode()
                // Runs after the search node is reconciled. UiModeLotDetail works out this value
                // from its node's expanded flag at the moment it is read here.
                activity.setBottomAdapterMode(v.bottomAdapterMode)
            }
        }

    override fun onMapClick(point: LatLng) {
        super.onMapClick(point)
        // Passes onMapClicked = true. With a ticket this shows the ticket even over a lot detail.
        // Without one it shows the nearest lots in place of a lot detail.
        maybeShowNextParkingTicketOrNearestLots(true, false, lastLocation)
    }

    /**
     * Reloads lots around currLoc, and the reload ends in maybeShowNextParkingTicketOrNearestLots.
     * onParked and onDone go to updateParkLots, or to RefreshErrorHandler when the call fails.
     */
    fun refreshParkinglotsList(currLoc: LatLng?, onParked: Boolean, zoom: Float, onDone: (() -> Unit)? = null) {
        App.log("NodeTicketPark: refreshParkinglotsList")
        App.log("refreshParkingLots: initCamPos: $currLoc")
        // Cancelling first keeps a late response for an older location from overwriting newer
        // lots.
        currPlacesApiJob?.cancel()
        currPlacesApiJob = null
        if (currLoc != null) {
            currPlacesApiJob = apiCall(
                    { ApiPlaces(app.api.getParkingLots(currLoc, 5000)) },
                    RefreshErrorHandler(this, currLoc, onParked, zoom, onDone),
                    onSuccess = {
                        currPlacesApiJob = null
                        when {
                            true -> {
                                updateParkLots(onParked, it.places, currLoc, onDone)
                            }
                        }
                    }
            )
        } else {
            // With no location nothing is requested, and the empty list removes every lot from the
            // map.
            updateParkLots(onParked, emptyList(), currLoc, onDone)
        }
    }

    /**
     * Lots missing from a non-empty list stay on the map; only an empty list or a null location
     * removes lots.
     */
    private fun updateParkLots(onParked: Boolean, list: List<Place>, currLoc: LatLng?, onDone: (() -> Unit)? = null) {
        App.log("NodeTicketPark: updateParkLots")
        if (!list.isEmpty() && currLoc != null) {
            list.forEach {
                // A place that throws is reported as a toast, and the loop goes on with the
                // remaining places.
                try {
                    updateParkingLot(it)
                } catch (e: Exception) {
                    app.showToast(e.toString())
                }
            }
        } else {
            parkingLots.forEach {
                it.polygon.remove()
            }
            parkingLots.clear()
        }
        // onDone runs before the mode is re-evaluated, so a caller such as parkingTicketCallback
        // can reset the mode once the fresh lots are in.
        onDone?.invoke()
        maybeShowNextParkingTicketOrNearestLots(false, onParked, currLoc)
    }

    /**
     * Draws a new lot only when the place has geoJson whose first feature holds at least one
     * point, and only that first feature's geometry is used. A lot already known by id just gets
     * the new place data and keeps its polygon.
     */
    private fun updateParkingLot(pl: Place) {
        val parkingLot = findParkingLotById(pl)
        if (parkingLot == null) {
            val geoJson = pl.geoJson ?: return
            val gjFirstFeature = geoJson.features?.firstOrNull() ?: return
            val points = gjFirstFeature.geometry.points
            if (points.isEmpty()) return
            val polygonOpts = PolygonOptions().addAll(points)
            val polygon = gMap.addPolygon(polygonOpts)!!
            polygon.fillColor = colorInactive
            polygon.strokeColor = colorInactive
            polygon.isClickable = true
            val newLot = ParkingLot(pl, polygon)
            // The tag lets the polygon click listener set in onMapReady get the lot back.
            polygon.tag = newLot
            parkingLots += newLot
        } else {
            parkingLot.place = pl
        }
    }

    /**
     * First lot with the same id, or null.
     */
    private fun findParkingLotById(pl: Place) = parkingLots.find { pl.id == it.id }

    /**
     * Every finished camera move reloads lots around the user's last location, not around the
     * camera. The move caused by focusing a lot is skipped, and its end clears parkingLotFocusAnim.
     */
    override fun onCameraMoveEnded(camPos: CameraPosition) {
        super.onCameraMoveEnded(camPos)
        if (!parkingLotFocusAnim) {
            refreshParkinglotsList(lastLocation, false, currentZoomLevel)
        } else {
            parkingLotFocusAnim = false
        }
    }

    /**
     * Opens the box chooser only when a user is logged in, the last location is within
     * MAX_DIST_FOR_PARKING of the lot center and the user has at least one vehicle. Each failed
     * check shows a toast, re-enables btn and returns. Example: a lot center 250 m away fails
     * because 250 > 200.
     */
    fun chooseParkBox(pl: ParkingLot, btn: Button?) {
        val usr = app.loggedInUser
        if (usr == null) {
            app.showToast(online.fendetor.R.string.not_logged_user_info)
            btn?.isEnabled = true
            return
        } else {
            val loc = lastLocation
            val dist = if (loc != null) {
                loc.distanceTo(pl.center)
            } else null
            // A missing location gives a null distance, which counts as too far.
            if (dist == null || dist > MAX_DIST_FOR_PARKING) {
                app.showToast(online.fendetor.R.string.err_too_far_for_parking, true)
                btn?.isEnabled = true
                return
            } else if (usr.vehicles.isEmpty()) {
                app.showToast(online.fendetor.R.string.no_vehicle)
                btn?.isEnabled = true
                return
            }
            // Switches to the collapsed lot detail, with camera focus, unless a lot detail is
            // already showing.
            if (uiMode !is UiModeLotDetail) {
                btn?.isEnabled = true
                selectParkLot(pl, false)
            }
            // These holders are passed to ChooseParkBoxContent, which shares them with the dialog
            // content it builds. selectedId starts at -1.
            val remainingTimeSec = Ref.IntRef()
            val selectedBox = Ref.ObjectRef<ParkingBox?>()
            val job = Ref.ObjectRef<Job?>()
            // The no-argument Handler is bound to the looper of the calling thread.
            val handler = Handler()
            val selectedId = AtomicLong(-1)
            activity.dialogCustomView(
                    0,
                    title = null,
                    message = null,
                    okText = null,
                    createView = ChooseParkBoxContent(this, usr, selectedBox, pl, remainingTimeSec, job, selectedId, handler),
                    onDismiss = null, onOkClicked = null
            )

            btn?.isEnabled = true
        }
    }

    /**
     * Builds hours and minutes, each padded to two digits. Example: 5,400,000 ms gives 90 % 60 =
     * 30 minutes and 1 hour, so the result is "01h 30m". Hours wrap at 24, so 25 hours shows as
     * "01h". A negative input matches no branch and returns an empty string.
     */
    fun formatParkTime(timeInMillis: Long): String {
        val min = timeInMillis / 60000 % 60
        val hts = timeInMillis / 3600000 % 24
        var timeString = ""
        when {
            hts in 0..9 -> timeString = "0" + hts + "h"
            hts >= 0 -> timeString = hts.toString() + "h"
        }
        when {
            min in 0..9 -> timeString += " 0" + min + "m"
            min >= 0 -> timeString += " $min" + "m"
        }
        return timeString
    }

    /**
     * A taken box needs the user's confirmation. OK parks anyway, and the extra action reopens the
     * box chooser with no button to re-enable. A free box is parked on at once.
     */
    fun tryParkOnBox(pl: ParkingLot, box: ParkingBox, user: LoggedInUser, vehicle: Vehicle) {
        if (!box.available) {
            activity.dialogOkCancel(
                    title = 0,
                    message = online.fendetor.R.string.park_on_taken_box,
                    okText = online.fendetor.R.string.park_here,
                    action = app.getString(online.fendetor.R.string.choose_other_box) to { chooseParkBox(pl, null) }
            ) {
                finishParking(pl, box, user, vehicle)
            }
        } else {
            finishParking(pl, box, user, vehicle)
        }
    }

    /**
     * HTTP 409 gets its own message, and any other error shows the error text. On success the
     * response goes to handleParkingCheckin.
     */
    private fun finishParking(pl: ParkingLot, box: ParkingBox, user: LoggedInUser, vehicle: Vehicle) {
        apiCall(
                apiBlock = { ApiParkingCheckin(app.api, pl.id, box.id, vehicle.vehicleId) },
                onError = {
                    if (it.httpCode == 409) {
                        app.showToast(activity.getString(online.fendetor.R.string.park_already_parked_one_vehicle_err))
                    } else {
                        app.showToast(app.errorAsString(it))
                    }
                },
                onSuccess = { handleParkingCheckin(it) }
        )
    }

    /**
     * Returns true whenever the register mode is current, whether it was set here or earlier. The
     * conditions, no logged-in user and the register_offered preference unset, are tested only on
     * the first call.
     */
    fun maybeShowRegisterDialog(): Boolean {
        App.log("showDialog: maybeShowRegistrationDialog")
        if (!regDlgChecked) {
            regDlgChecked = true
            App.log("showDialog: \nShowRegisterTeasing: cached bool: ${app.database.getPrefBoolean("register_offered")}\n user: ${app.loggedInUser}")
            if (app.loggedInUser == null && !app.database.getPrefBoolean("register_offered")) {
                uiMode = UiModeRegisterDialog()
            }
        }
        return uiMode is UiModeRegisterDialog
    }

    fun isRegisterShown() = uiMode is UiModeRegisterDialog

    /**
     * Full-screen list of the given lots under a title, with the search node hidden. Each
     * NodeNearLot gets the last location when it is built and later locations through
     * onNewLocation.
     */
    inner class UiModeShowMoreLots(lots: List<ParkingLot>) : UiMode() {
        val parkingMap get() = this@ParkingMap
        override val canShowSearchNode = false
        override val bottomAdapterMode = ViewHeightAnimator.Mode.FullscreenWhite
        private val nearNodes = lots.map {
            NodeNearLot(this@ParkingMap, it, lastLocation, ShowMoreLotsSelectAction(it, this@UiModeShowMoreLots))
        }

        init {
            addBottom(NodeNearLotsTitle(this@ParkingMap))
            nearNodes.forEach { addBottom(it) }
        }

        override fun onNewLocation(loc: LatLng) {
            nearNodes.forEach { it.onNewLocation(loc) }

            App.log("getDist onNEwLoc Map")
            // Ticket nodes in the top adapter also get the location.
            activity.adapterTop.nodes.forEach { it ->
                (it as? NodeParkingTicket)?.let {
                    it.onNewLocation(loc)
                }
            }
        }

        /**
         * Closing the list hands the choice of the next mode to resetUiMode.
         */
        override fun onCloseNodeCall() {
            super.onCloseNodeCall()
            resetUiMode()
        }
    }

    /**
     * After the base reset, the mode is chosen again from the last location. With no location,
     * only the base reset happens.
     */
    override fun resetUiMode() {
        super.resetUiMode()
        lastLocation?.let { maybeShowNextParkingTicketOrNearestLots(false, false, it) }
    }

    /**
     * Runs the same two steps as the resetUiMode override: the base reset, then a re-evaluation
     * from the last location.
     */
    fun clearUiMode() {
        super.resetUiMode()
        lastLocation?.let { maybeShowNextParkingTicketOrNearestLots(false, false, it) }

    }

    /**
     * Each update goes to the current mode, reloads lots around the new location and is passed to
     * every ticket node in the top adapter. The reload ends in updateParkLots, which re-evaluates
     * the mode.
     */
    override fun onLocationUpdated(loc: LatLng) {
        super.onLocationUpdated(loc)
        uiMode.onNewLocation(loc)
        App.log("getDist onNEwLoc Updated:")
        refreshParkinglotsList(loc, false, currentZoomLevel)
        activity.adapterTop.nodes.forEach {
            (it as? NodeParkingTicket)?.onNewLocation(loc)
        }
    }

    /**
     * Both branches build a collapsed UiModeLotDetail; only the default branch also focuses the
     * camera on the lot center.
     */
    fun selectParkLot(pl: ParkingLot, bigDetail: Boolean = false) {
        if (!bigDetail) {
            uiMode = UiModeLotDetail(pl)
            focusToParkingLot(pl.center)
        } else {
            App.log("UiModeLotDetail: true call")
            uiMode = UiModeLotDetail(pl, false)
        }
    }

    /**
     * The flag is set inside the delayed block, about 300 ms later, when the animation starts, and
     * the end of that camera move clears it, so onCameraMoveEnded skips only that move.
     */
    fun focusToParkingLot(center: LatLng) {
        post(300) {
            parkingLotFocusAnim = true
            gMap.animateCamera(CameraUpdateFactory.newLatLng(center))
        }
        parkingLotFocusAnim = false
    }

    /**
     * The drawer menu is built once the map is ready, and the polygon click listener is set here
     * because it needs gMap.
     */
    override fun onMapReady(gm: GoogleMap) {
        super.onMapReady(gm)
        App.log("StartingProces: ParkingMap - onMapReady")
        activity.hideSplashScreen()

        initMenuItems()

        gMap.setOnPolygonClickListener { polygon ->
            val parkingLot = polygon.tag as ParkingLot
            selectParkLot(parkingLot)
        }
    }

    /**
     * Rebuilds the drawer list from scratch. openMenuVehicleDialog calls it again after a vehicle
     * is chosen, so the header shows the new plate.
     */
    fun initMenuItems() {
        val temp = ArrayList<DrawerItem?>()
        val temp2 = ArrayList<DrawerItem?>()
        val temp3 = ArrayList<DrawerItem?>()
        val usr = app.loggedInUser


        val menuVehicles: DrawerItem = DefaultItem(
                activity.getString(online.fendetor.R.string.menu_vehicles),
                online.fendetor.R.drawable.ic_vehicle_multiple, online.fendetor.R.color.colorTextDarkGrey, false, { openMenuVehicleDialog() }
        )

        val menuUserProfile: DrawerItem = DefaultItem(
                activity.getString(online.fendetor.R.string.menu_profile),
                online.fendetor.R.drawable.ic_history, online.fendetor.R.color.colorTextDarkGrey, false, { activity.showProfileModificationFlow() }
        )
        val menuMapLegend: DrawerItem = DefaultItem(
                activity.getString(online.fendetor.R.string.menu_parking),
                online.fendetor.R.drawable.ic_info, online.fendetor.R.color.colorTextDarkGrey, false
        ) {
            val url = "https://parking-info.example"
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            activity.startActivity(i)
        }

        val menuUserFeedback: DrawerItem = DefaultItem(
                activity.getString(online.fendetor.R.string.menu_feedback),
                online.fendetor.R.drawable.ic_feedback, online.fendetor.R.color.colorTextDarkGrey, false
        )

        temp2.add(menuVehicles)
        temp2.add(menuUserProfile)
        // For these two hosts the items after vehicles and profile are map legend, feedback,
        // logout and account removal. For any other host they are map legend, feedback and logout.
        if (BuildConfig.HOST == "parking_prod_prod" || BuildConfig.HOST == "parking_prod_test") {
            temp2.add(menuMapLegend)
            temp2.add(menuUserFeedback)
            val menuUserLogout: DrawerItem = DefaultItem(
                    activity.getString(online.fendetor.R.string.menu_logout),
                    online.fendetor.R.drawable.ic_logout, online.fendetor.R.color.colorTextDarkGrey, false,
                    { createLogoutDialog() }
            )

            temp2.add(menuUserLogout)
            val menuUserRemove: DrawerItem = DefaultItem(
                    activity.getString(online.fendetor.R.string.menu_remove_account),
                    online.fendetor.R.drawable.urbi_logo, online.fendetor.R.color.colorRed, true
            ) {
                activity.removeUser()
            }
            temp2.add(menuUserRemove)
        } else {
            val menuUserLogout: DrawerItem = DefaultItem(
                    activity.getString(online.fendetor.R.string.menu_logout),
                    online.fendetor.R.drawable.ic_logout, online.fendetor.R.color.colorTextDarkGrey, true,
                    { createLogoutDialog() }
            )
            temp2.add(menuMapLegend)
            temp2.add(menuUserFeedback)
            temp2.add(menuUserLogout)
        }
        // Without a user the header is empty and none of the items from temp2 are added.
        if (usr != null) {
            temp.add(HeaderItem(
                    "", 0,
                    "${usr.profile.firstName} ${usr.profile.lastName}",
                    when (true) {
                        // A blocked state is shown in place of the session role.
                        app.isBlocked -> activity.getString(online.fendetor.R.string.usr_state_blocked)
                        else -> app.getSessionRoleString(activity)
                    },
                    when (usr.isTempResident) {
                        // The expiry date is shown only for temporary residents.
                        true -> usr.expDate
                        false -> null
                    },
                    usr.selectedVehicle?.lpn
            ))

            temp.addAll(temp2)
            temp.addAll(temp3)
        } else {
            temp.add(HeaderItem("", 0, null, null, null, null))
            temp.addAll(temp3)
        }
        // Null entries are filtered out before the adapter gets the list.
        val adapter = CustomDrawerAdapter(activity, app, activity, temp.filterNotNull())
        activity.navigationList.divider = null
        activity.navigationList.dividerHeight = 0
        activity.navigationList.adapter = adapter
    }

    /**
     * The vehicles come from the logged-in user, or an empty list if there is none. The callback's
     * first argument chooses the action: true asks to remove the vehicle and false selects it.
     */
    fun openMenuVehicleDialog() {
        val usr = app.loggedInUser
        val vehicles = usr?.vehicles ?: listOf()

        activity.dialogCustomView(
                onOkClicked = null,
                cancelText = online.fendetor.R.string.close,
                createView = ChooseVehicleDialogSetup(activity, vehicles, online.fendetor.R.string.menu_vehicles) { input, vehicle, _, dlg ->
                    activity.hideDrawerMenu()
                    when (input) {
                        true -> {
                            if (vehicle != null) {
                                createRemoveVehicleDialog(vehicle.vehicleId, dlg)
                            }
                        }
                        false -> {
                            if (vehicle == null) {
                                app.showToast(activity.getString(online.fendetor.R.string.menu_set_vehicle_err))
                            } else {
                                // Selecting stores the vehicle on the user and in the database,
                                // rebuilds the menu, closes the dialog and re-evaluates the mode,
                                // because maybeShowNextParkingTicketOrNearestLots reads the ticket
                                // through getParkingTicketBySelectedVehicle.
                                app.loggedInUser?.selectedVehicle = vehicle
                                app.saveVehicleToDatabase(vehicle)
                                app.showToast(activity.getString(online.fendetor.R.string.menu_set_vehicle_ok))
                                initMenuItems()
                                dlg.dismiss()
                                activity.hideDrawerMenu()
                                maybeShowNextParkingTicketOrNearestLots(false, false, lastLocation)
                            }
                        }
                    }
                }
        )
    }

    private fun createLogoutDialog() {
        // OK logs the user out from the menu. setCancelable(false) stops the back key from closing
        // the dialog.
        activity.dialogOkCancel(
                title = 0,
                message = online.fendetor.R.string.menu_diag_logout_message,
                okText = online.fendetor.R.string.menu_rem_vehicle_yes,
                cancelText = online.fendetor.R.string.menu_rem_vehicle_no,
                onOkClicked = {
                    activity.logoutUserFromMenu(true)
                    cancel()
                }
        ).setCancelable(false)
    }

    private fun createRemoveVehicleDialog(vehicleId: Long, dialog: AlertDialog) {
        // Confirms the removal; OK starts removeUsrVehicle.
        vehicleRemoveDlg = activity.dialogOkCancel(
                title = online.fendetor.R.string.menu_rem_vehicle_title,
                message = online.fendetor.R.string.menu_rem_vehicle_msg,
                okText = online.fendetor.R.string.menu_rem_vehicle_yes,
                cancelText = online.fendetor.R.string.menu_rem_vehicle_no,
                onOkClicked = {
                    removeUsrVehicle(vehicleId, dialog)
                })
    }

    /**
     * On success, the selected vehicle is cleared first if it was the removed one, and then the
     * profile is reloaded. On failure, two toasts show: a fixed message, then the error text.
     */
    private fun removeUsrVehicle(vehicleId: Long, dialog: AlertDialog) {
        apiCall(
                apiBlock = { ApiRemoveVehicle(app.api, vehicleId) },
                onError = {
                    app.showToast(activity.getString(online.fendetor.R.string.menu_rem_vehicle_err))
                    app.showToast(app.errorAsString(it))
                },
                onSuccess = {
                    app.showToast(activity.getString(online.fendetor.R.string.menu_rem_vehicle_ok))
                    maybeChangeSelectedVehicle(vehicleId)
                    updateUsrVehicles(dialog)
                }
        )
    }

    /**
     * A null error from the profile reload means success. The removal confirmation is then
     * dismissed and the vehicle dialog gets the reloaded list.
     */
    fun updateUsrVehicles(dialog: AlertDialog) {
        updateProfile(
                onUpdate = {
                    if (it == null) {
                        app.showToast(activity.getString(online.fendetor.R.string.profile_update_ok))
                        vehicleRemoveDlg?.dismiss()
                        val usr = app.loggedInUser
                        val vehicles = usr?.vehicles ?: listOf()
                        activity.updateVehiclesInDialog(vehicles)
                    } else {
                        app.showToast(activity.getString(online.fendetor.R.string.profile_update_err))
                        app.showToast(app.errorAsString(it))
                    }
                }
        )
    }

    /**
     * The selection is cleared when the removed vehicle was the selected one, before the profile
     * reload, which then selects the first vehicle left.
     */
    private fun maybeChangeSelectedVehicle(vehicleId: Long) {
        val usr = app.loggedInUser
        if (usr!=null) {
            // True only when the removed id is still in the user's list and is also the id of the
            // selected vehicle.
            val wasSelectedRemoved = usr.vehicles.filter {
                it.vehicleId == vehicleId && it.vehicleId == usr.selectedVehicle?.vehicleId
            }.any()
            if (wasSelectedRemoved) {
                App.log("wasSelectedRemoved")
                usr.selectedVehicle = null
                app.removeSelectedVehicleFromDatabase()
            }
        }
    }

    fun showMoreLots(moreNearLots: List<ParkingLot>) {
        uiMode = UiModeShowMoreLots(moreNearLots)
    }

    /**
     * Callers treat a null error as success.
     */
    fun updateProfile(onUpdate: (ApiCallError?) -> Unit) {
        app.getUserProfile(onUpdate)
    }

    inner class UiModeRegisterDialog : UiMode() {
        val parkingMap get() = this@ParkingMap
        /**
         * The register dialog is built when the mode is constructed, and touching outside it does
         * not close it. Its buttons and its dismiss are wired to action classes that receive this
         * mode.
         */
        private val dlg = activity.dialogCustomView(
                title = 0,
                message = 0,
                okText = online.fendetor.R.string.register_now,
                cancelText = online.fendetor.R.string.register_later,
                onOkClicked =  RegisterDialogRegistrationAction(this),
                onCancel =  RegisterDialogUnregisteredAction(this),
                createView =  RegisterDialogContent(this),
                onDismiss =  RegisterDialogDefaultModeAction(this)
        ).also {
            it.setCanceledOnTouchOutside(false)
        }

        /**
         * Closes the mode before dismissing the dialog.
         */
        override fun onCloseNodeCall() {
            super.onCloseNodeCall()
            super.close()
            dlg.dismiss()
        }
    }

    /**
     * On success with a known location, the lots are reloaded and, through onDone, the mode is
     * reset once they are in. Without a location nothing happens. On error, two toasts show.
     */
    fun parkingTicketCallback(err: ApiCallError?) {
        if (err == null) {
            (lastLocation)?.let {
                refreshParkinglotsList(it, false, currentZoomLevel, onDone = { resetUiMode() })
            }
        } else {
            app.showToast(online.fendetor.R.string.profile_update_err)
            app.showToast(app.errorAsString(err))
        }

    }

    /**
     * Report and payment modes are never replaced here. With no user, the nearest lots are offered
     * unless more lots are listed or there is no location. With a ticket for the selected vehicle,
     * register and more-lots modes stay; any mode other than lot detail gets the ticket; lot
     * detail gives way only on a map click or right after parking. With no ticket, the no-user
     * path applies.
     */
    fun maybeShowNextParkingTicketOrNearestLots(onMapClicked: Boolean, onParked: Boolean, currLoc: LatLng?) {
        App.log("NodeTicketPark: maybeShowNextParkingTicketOrNearestLots")
        val usr = app.loggedInUser
        // Runs before the guards below, so the search node is reconciled even when they return
        // early.
        manageSearchNode()
        if (uiMode is UiModeReportMisuse) return
        if (uiMode is UiModeTicketPayment) return
        val pt = if (usr != null) app.getParkingTicketBySelectedVehicle() else null
        when {
            usr == null -> {
                if (uiMode !is UiModeShowMoreLots&&currLoc != null) {
                    maybeShowNearestLots(onMapClicked, true, currLoc)
                }
            }
            pt != null -> {
                App.log("NodeTicketPark: Tickets are active")
                when {
                    uiMode is UiModeRegisterDialog || uiMode is UiModeShowMoreLots -> return
                    uiMode !is UiModeLotDetail -> showParkingTicket(currLoc, pt)
                    onMapClicked || onParked-> showParkingTicket(currLoc, pt)
                }
            }
            else -> {
                App.log("NodeTicketPark: TICKETS ARE 0")
                if (uiMode !is UiModeShowMoreLots && currLoc != null) {
                    // The second argument evaluates to true, the same as in the no-user branch.
                    maybeShowNearestLots(onMapClicked, false || true, currLoc)
                }

            }
        }

    }

    /**
     * Register mode is left alone. A map click always shows the nearest lots, and lot detail,
     * report and payment modes are kept. Every caller in this class passes ticket as true, so the
     * last branch matches any remaining mode.
     */
    private fun maybeShowNearestLots(onMapClicked: Boolean, ticket: Boolean, loc: LatLng) {
        App.log("NodeTicketPark: maybeShowNearestLots")
        if (uiMode is UiModeRegisterDialog) return
        when {
            onMapClicked -> showNearestLots(loc)
            uiMode is UiModeLotDetail -> {}
            uiMode is UiModeReportMisuse -> {}
            uiMode is UiModeTicketPayment -> {}
            uiMode == uiModeDefault || uiMode is UiModeNearestLot || ticket -> {
                showNearestLots(loc)
            }

        }
    }

    private fun showNearestLots(loc: LatLng) {
        App.log("NodeTicketPark: lotsByDist")
        // Each lot is paired with its distance, sorted nearest first and cut at
        // MIN_DIST_FOR_NEAREST_PARKLOTS. Example: lots at 120 m, 480 m and 700 m leave [120, 480].
        // The 120 m lot is shown, and both lots go along as others. With no lot left, the default
        // mode is set.
        val lotsByDist = parkingLots
                .map { it to it.center.distanceTo(loc) }
                .sortedBy { it.second }
                .filter { it.second < MIN_DIST_FOR_NEAREST_PARKLOTS }
        val nearParkLot = lotsByDist.firstOrNull()?.first
        if (nearParkLot != null) {
            App.log("NodeTicketPark: showNearParkLot")
            // subList over the whole range keeps every near lot, the nearest one included.
            showNearParkLot(nearParkLot, lotsByDist.subList(0, lotsByDist.size).map { it.first })
        } else {
            uiMode = uiModeDefault
        }
    }

    /**
     * A new mode is built only when the nearest lot changed. For the same lot, the node gets the
     * new list only if it differs element by element, and it is redrawn with PAYLOAD_SHOW_MORE,
     * which keeps the mode and its stroke color.
     */
    private fun showNearParkLot(pl: ParkingLot, others: List<ParkingLot>) {
        App.log("showNearParkLotWithoutLoc")
        val nearLotUiMode = uiMode as? UiModeNearestLot
        if (nearLotUiMode?.parkingLot != pl) {
            uiMode = UiModeNearestLot(pl, others)
        } else {
            nearLotUiMode.node.let {
                if (it.moreNearLots != others) {
                    it.moreNearLots = others
                    it.notifyChanged(NodeParkingDetailNearest.PAYLOAD_SHOW_MORE)
                }
            }
        }
    }

    /**
     * Base for modes tied to one lot. activate draws the lot's outline in selectedColor and close
     * restores colorInactive; the fill color is not touched. Subclasses must set node in their
     * init, because onNewLocation reads it.
     */
    abstract inner class UiModeOnParkingLot<T : NodeParkingLotDetail>(val parkingLot: ParkingLot, private val selectedColor: Int) : UiMode() {
        lateinit var node: T
        val parkingMap get() = this@ParkingMap

        override fun activate() {
            parkingLot.polygon.strokeColor = selectedColor
        }

        override fun onNewLocation(loc: LatLng) {
            node.onNewLocation(loc)
        }

        override fun close() {
            super.close()
            parkingLot.polygon.strokeColor = colorInactive
        }
    }


    inner class UiModeNearestLot(
            parkingLot: ParkingLot,
            others: List<ParkingLot>
    ) : UiModeOnParkingLot<NodeParkingDetailNearest>(parkingLot, colorNearby) {
        init {
            // The node gets the last location at construction and the list of other near lots.
            node = NodeParkingDetailNearest(
                    this@ParkingMap,
                    parkingLot,
                    lastLocation, others,
                    NearestLotParkClick(this, parkingLot)
            )
            addBottom(node)
        }
    }

    inner class UiModeLotDetail(
            parkingLot: ParkingLot,
            expanded: Boolean = false
    ) : UiModeOnParkingLot<NodeParkingDetailBig2>(parkingLot, colorSelected) {
        /**
         * Read each time it is requested, so the bottom height follows the node's current expanded
         * flag.
         */
        override val bottomAdapterMode: ViewHeightAnimator.Mode
            get() = if (node.expanded) ViewHeightAnimator.Mode.Fullscreen else ViewHeightAnimator.Mode.Wrapped
        var loadJob: Job? = null

        init {
            App.log("UiModeLotDetail: expanded = $expanded")
            node = NodeParkingDetailBig2(
                    this@ParkingMap,
                    parkingLot,
                    lastLocation,
                    LotDetailToggle( this),
                    LotDetailParkClick(this,parkingLot),
                    LotDetailReportClick(this,parkingLot)
            )
            node.expanded = expanded
            addBottom(node)
            // A mode built expanded loads its boxes at once.
            if (expanded) loadBoxes()
        }

        fun loadBoxes() {
            // Cancelling the earlier load first means only the newest result is applied.
            loadJob?.cancel()
            loadJob = apiCall(
                    apiBlock = {LotDetailFetchBoxes(this@UiModeLotDetail).fetch()},
                    onSuccess = {LotDetailApplyBoxes(this@UiModeLotDetail).applyBoxes(it)}
            )
        }
    }

    inner class UiModeReportMisuse(private val parkingLot: ParkingLot) : UiMode() {
        override val bottomAdapterMode = ViewHeightAnimator.Mode.FullscreenWhite
        init {
            val node = NodeParkingReport(
                    app,
                    activity,
                    parkingLot,
                    ReportMisuseCloseAction(this))
            addBottom(node)
            addNode(node)
        }

        /**
         * Closing clears the report, closes the mode and returns to the collapsed detail of the
         * same lot, with camera focus.
         */
        override fun onCloseNodeCall() {
            super.onCloseNodeCall()
            App.log("ClosingReport - > super.close")
            (getNode() as? NodeParkingReport)?.clearData()
            close()
            selectParkLot(this.parkingLot,false)
            manageSearchNode()
        }

    }

    /**
     * Full-screen payment mode. maybeShowNextParkingTicketOrNearestLots leaves it in place until
     * it closes.
     */
    inner class UiModeTicketPayment(
            parkingPlace: Place,
            box: ParkingBox,
            vehicle: Vehicle,
            checkinId: Long,
            dateTime: Date?,
            parkedAlreadyDate: Date?,
            private val loc: LatLng?
    ) : UiMode() {
        override val bottomAdapterMode = ViewHeightAnimator.Mode.FullscreenWhite
        val parkingMap get() = this@ParkingMap
        init {
            val node = NodeParkingTicketPayment(
                    app,
                    activity,
                    parkingPlace,
                    box,
                    vehicle,
                    checkinId,
                    dateTime,
                    parkedAlreadyDate,
                    loc,
                    TicketPaymentNodeCallback(this))
            addBottom(node)
            addNode(node)
        }

        /**
         * Closing clears the payment data, falls back to the default mode and re-evaluates with
         * the location captured at construction.
         */
        override fun onCloseNodeCall() {
            super.onCloseNodeCall()
            App.log("ClosingReport - > super.close")
            (getNode() as? NodeParkingTicketPayment)?.clearData()
            close()
            uiMode = uiModeDefault
            maybeShowNextParkingTicketOrNearestLots(false,false,loc)
        }

    }

    /**
     * Search results in full screen. canShowSearchNode is true, so manageSearchNode keeps the
     * search node above the results.
     */
    inner class UiModeSearchResultList() : UiMode() {
        val parkingMap get() = this@ParkingMap
        override val bottomAdapterMode = ViewHeightAnimator.Mode.FullscreenWhite
        override val canShowSearchNode: Boolean
            get() = true
        private val results = mutableListOf<NodeParkingSearchResult>()
        private val placeholders = mutableListOf<NodeParkingSearchResult>()

        override fun onCloseNodeCall() {
            super.onCloseNodeCall()
            resetUiMode()
        }
        init {
            // Starts with every current lot shown as a placeholder.
            addParkingLotsPlaceholder()
        }

        fun addParkingLotsPlaceholder() {
            App.log("PlaceholderLots: ${placeholders.size}")
            // Only the placeholder list is cleared here. Nodes already in the top adapter are
            // removed by removeData in refreshData.
            placeholders.clear()
            parkingLots.map { NodeParkingSearchResult(app,this@ParkingMap,it,SearchResultPlaceholderAction(it,this@UiModeSearchResultList)) }.forEach { placeholders += it }
            placeholders.forEach  {   addTop(it) }


        }

        fun addParkingLots(lots: List<ParkingLot>) {
            results.clear()
            // Each result's action gets the whole lots list along with its own lot.
            lots.map { NodeParkingSearchResult(app,this@ParkingMap,it,SearchResultParkLotAction(it,this@UiModeSearchResultList, lots)) }.forEach { results += it }
            results.forEach  {   addTop(it) }

        }

        /**
         * The list is rebuilt from the given lots; with none, the current parkingLots are shown as
         * placeholders.
         */
        fun refreshData(lots: List<ParkingLot>) {
            removeData()
            if (lots.isEmpty()) addParkingLotsPlaceholder() else addParkingLots(lots)
        }
    }



    /**
     * An existing ticket mode is updated in place, and any other mode is replaced by a new ticket
     * mode. Without a user, the nearest lots are tried from the last location rather than from
     * loc.
     */
    private fun showParkingTicket(loc: LatLng?, pt: ParkingTicket) {
        val usr = app.loggedInUser
        if (usr != null) {
            manageSearchNode()
            when(uiMode) {
                is UiModeParkingTicket -> {
                    App.log("ShowParkingTicket: update")
                    updateParkingTicketUiMode(pt, loc)
                }
                else -> {
                    App.log("ShowParkingTicket: create")
                    createParkingTicketUiMode(pt, loc)
                }
            }
        } else {
            lastLocation?.let { maybeShowNearestLots(false,true,it) }
        }
    }

    private fun createParkingTicketUiMode(pt: ParkingTicket, loc: LatLng?) {
        // A validTo or validFrom value that fails to parse becomes null; only the validFrom
        // failure is logged.
        val timeLeftDate = try {
            getDateFromJson(pt.validTo)
        } catch(ignore: Exception) {
            null
        }

        val parkedAlreadyDate = try {
            getDateFromJson(pt.validFrom)
        } catch(e: Exception) {
            App.log("ValidFromException: "+ e.toString())
            null
        }
        uiMode = UiModeParkingTicket(
                pt.place,
                pt.box,
                pt.vehicle,
                pt.checkinId,
                timeLeftDate,
                parkedAlreadyDate,
                loc
        )
    }

    /**
     * Updates the first ticket node in the top adapter; if there is none, nothing changes.
     */
    private fun updateParkingTicketUiMode(pt: ParkingTicket, loc: LatLng?) {
        val timeLeftDate = try {
            getDateFromJson(pt.validTo)
        } catch(ignore: Exception) {
            null
        }
        val parkedAlreadyDate = try {
            getDateFromJson(pt.validFrom)
        } catch(ignore: Exception) {
            null
        }
        val currPt = getCurrPt()
        currPt?.updateTicket(
                pt.place,
                pt.box,
                pt.vehicle,
                pt.checkinId,
                timeLeftDate,
                parkedAlreadyDate,
                loc
        )

    }

    /**
     * Returns the first NodeParkingTicket in the top adapter, or null.
     */
    private fun getCurrPt(): NodeParkingTicket? {
        activity.adapterTop.nodes.forEach {
            val currPt = (it as? NodeParkingTicket)
            if (currPt != null) {
                return currPt
            }
        }
        return null
    }

    /**
     * Replaces the current mode with the payment mode for this ticket.
     */
    fun createParkingTicketPaymentNode(
            parkingPlace: Place,
            box: ParkingBox,
            vehicle: Vehicle,
            checkinId: Long,
            dateTime: Date?,
            parkedAlreadyDate: Date?,
            loc: LatLng?
    ) {
        uiMode = UiModeTicketPayment(
                parkingPlace,
                box,
                vehicle,
                checkinId,
                dateTime,
                parkedAlreadyDate,
                loc
        )
    }
}
