/*
 * Shows one parked-vehicle ticket as a card in a node list, with the remaining paid time, the time
 * parked so far, the walking distance to the box, and navigate, pay and leave buttons. The
 * countdown timer and the self-reposting handler runnables never touch views directly. They update
 * remTime or parkedAlready and call notifyChanged with a payload code, and the payload bind then
 * redraws only that part. A full bind wires the buttons and starts the timers once. updateTicket
 * swaps in new ticket data, restarts the timers when the end date changes, reschedules the warning
 * notifications and asks for a data payload bind. Leaving calls the checkout API; on success it
 * tears down notifications, alarms and timers before removing the node.
 */
package online.fendetor.parking

import android.app.PendingIntent
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.google.android.gms.maps.model.LatLng

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlin.math.roundToInt

import online.fendetor.App
import online.fendetor.LoggedInUser
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.deltaToNow
import online.fendetor.distanceTo
import online.fendetor.find
import online.fendetor.findText
import online.fendetor.onClick
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.setVisibleNotGone
import online.fendetor.subMinutesFromDate
import online.fendetor.toBold
import online.fendetor.api.ApiParkingCheckout
import online.fendetor.api.Vehicle
import online.fendetor.node.Node
import online.fendetor.services.AlarmNotification
import online.fendetor.utils.IconifiedButton

/**
 * A null validToDate means the ticket has no end date, and the card then shows the infinite-time
 * text instead of a countdown; loc seeds currLoc for the distance label.
 */
class NodeParkingTicket(
        app: App,
        internal val a: RootActivity,
        internal val map: ParkingMap,
        internal var parkingPlace: ApiPlaces.Place,
        internal var box: ApiPlaceDetails.ParkingBox,
        internal var vehicle: Vehicle,
        internal var checkinId: Long,
        private var validToDate: Date?,
        private var validFromDate: Date?,
        private var loc: LatLng?
) : Node(app), NodeLocationReceiver {
    /**
     * Looks up the card's views once per inflated layout so every bind reuses them.
     */
    private class Presenter(root: View) : Node.NodePresenter(root) {
        val navBtn: ImageButton
        val leaveBtn: IconifiedButton
        val leaveBtnLayout: FrameLayout
        val leaveProgBar: ProgressBar
        var leaveBtnText = ""
        var payBtn: Button
        val ticketTitle: TextView
        val parkingName: TextView
        val distFrom: TextView
        val parkedAlreadyTime: TextView
        val remTime: TextView

        init {
            navBtn = root.find(R.id.navBtn) as ImageButton
            leaveBtn = root.find(R.id.leaveBtn) as IconifiedButton
            leaveBtnLayout = root.find(R.id.leaveBtnLayout) as FrameLayout
            leaveProgBar = root.find(R.id.leaveProgBar) as ProgressBar
            payBtn = root.find(R.id.payBtn) as Button

            // Caches the label before any loading state blanks it; addButtonDrawables restores the
            // button from this copy.
            leaveBtnText = leaveBtn.buttonText.toString()
            leaveBtn.setButtonIcon(R.drawable.parked_leave_arrow)

            ticketTitle = root.find(R.id.ticketTitle) as TextView
            parkingName = root.find(R.id.parkingName) as TextView
            distFrom = root.find(R.id.distFrom) as TextView
            parkedAlreadyTime = root.find(R.id.parkingTimer) as TextView
            remTime = root.findText(R.id.outTimer)
        }
    }

    companion object : Node.NodeRegistry() {
        /**
         * Derived from the class, so every ticket node shares one id and therefore one layout and
         * presenter type in the registry.
         */
        private val nodeId = NodeParkingTicket::class.hashCode()
        override var layout = R.layout.node_parking_parked_layout

        // register this node type so its presenter can be created from the node id
        init {
            Node.viewHolderMap[nodeId] = this
        }

        /**
         * Minutes before validToDate at which a warning notification is scheduled; the same number
         * is passed on as the notification's delta.
         */
        private const val FIFTEEN_MINUTES_NOTIFICATION = 15
        private const val THIRTY_MINUTES_NOTIFICATION = 30
        /**
         * Payload codes matched in the payload bind; each must stay distinct or one update would
         * redraw the wrong part of the card.
         */
        private const val PAYLOAD_UPDATE_REM_TIME_POS = 100
        private const val PAYLOAD_UPDATE_REM_TIME_NEG = 101
        private const val PAYLOAD_UPDATE_DIST = 102
        private const val PAYLOAD_UPDATE_DATA = 103
        private const val PAYLOAD_UPDATE_LOADING = 104
        private const val PAYLOAD_UPDATE_PARKED_ALREADY = 105

        private const val WEEK = 604800000L

        override fun createPresenter(root: View): Node.NodePresenter {
            return Presenter(root)
        }
    }

    /**
     * Set once the no-end-date timers are started; updateTicket clears it when the end date
     * changes so they can start again.
     */
    private var isInitialized = false
    /**
     * True while a checkout request is in flight; it drives the spinner and stops updateTicket
     * from requesting a data refresh.
     */
    internal var isLoading = false

    /**
     * Holds only the most recently created notification, which is the one dismissed on leave or
     * update.
     */
    private var notificationParking: AlarmNotification? = null
    /**
     * Milliseconds elapsed since validFromDate, refreshed every second by the parked-already
     * runnable.
     */
    private var parkedAlready = 0L
    /**
     * Non-null means a countdown was already started for the current end date; initTimers relies
     * on this to avoid starting a second one.
     */
    private var remainingTimer: CountDownTimer? = null
    /**
     * Both per-second runnables post here, so removeCallbacksAndMessages(null) stops the overdue
     * loop and the parked-already loop together.
     */
    private val handler = Handler()
    /**
     * Milliseconds left while counting down, and milliseconds overdue after the countdown
     * finishes.
     */
    internal var remTime = 0L
    /**
     * Alarms handed in through savePendingIntent so they can be cancelled later;
     * initPendingNotifications replaces the list with a fresh one.
     */
    private var pendingIntentList: MutableList<PendingIntent> = ArrayList()

    /**
     * Last known user location; it starts from the constructor's loc and changes only through
     * onNewLocation.
     */
    private var currLoc: LatLng? = null
    /**
     * Captured once at construction, so payload binds use this snapshot while the full bind
     * re-reads app.loggedInUser.
     */
    private val usr: LoggedInUser?

    override val nodeId get() = Companion.nodeId

    init {
        App.log("ValidTo: $validToDate")
        initPendingNotifications()
        currLoc = loc
        usr = app.loggedInUser
    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as Presenter
        when {
            // Each payload refreshes its part: notifications in one frame (the counters tick
            // together) arrive in one bind.
            payloads.isNotEmpty() -> {
                for (payload in payloads) when (payload) {
                    // While time remains, the label shows a fixed free-time text (or infinite for
                    // residents and temporary residents), not the countdown value; remTime is not
                    // read here.
                    PAYLOAD_UPDATE_REM_TIME_POS -> {
                        if (usr != null && (usr.isTempResident || usr.isResident())) {
                            np.remTime.text = a.getString(R.string.parking_ticket_infinite_time)
                        } else {
                            np.remTime.text = a.getString(R.string.parking_ticket_free_time)
                        }
                        np.remTime.setTextColor(ContextCompat.getColor(a, R.color.colorGreen))
                    }

                    // Once overdue, non-residents see the overdue time in red. For example,
                    // remTime 65000 formats to " 1m 5s", so the label reads "- 1m 5s".
                    PAYLOAD_UPDATE_REM_TIME_NEG -> {
                        if (usr != null && (usr.isTempResident || usr.isResident())) {
                            np.remTime.text = a.getString(R.string.parking_ticket_infinite_time)
                            np.remTime.setTextColor(ContextCompat.getColor(a, R.color.colorGreen))
                        } else {
                            np.remTime.text = "-" + formatRemainingTime(remTime)
                            np.remTime.setTextColor(ContextCompat.getColor(a, R.color.colorRed))
                        }
                    }
                    PAYLOAD_UPDATE_PARKED_ALREADY -> {
                        np.parkedAlreadyTime.text = formatRemainingTime(parkedAlready)
                    }

                    PAYLOAD_UPDATE_DIST -> {
                        np.distFrom.text = getDist()
                    }

                    // Sent by updateTicket; repeats the full bind's setup for the new data, except
                    // for the pay button's visibility and click handler.
                    PAYLOAD_UPDATE_DATA -> {
                        initTimers(np)
                        setTicketTitle(np.ticketTitle)
                        np.parkingName.text = parkingPlace.name
                        np.distFrom.text = getDist()

                        np.navBtn.setOnClickListener {
                            app.navigateTo(map, parkingPlace, box, "walking")
                        }

                        isProgressLoading(np)

                        // The spinner is shown before anything else. A blocked user gets a toast
                        // and the spinner is hidden again without any request being made.
                        np.leaveBtn.setOnClickListener {
                            isLoading = true
                            notifyChanged(PAYLOAD_UPDATE_LOADING)

                            if (app.isBlocked) {
                                app.showToast(R.string.blocked_user_message, true)
                                isLoading = false
                                notifyChanged(PAYLOAD_UPDATE_LOADING)
                            } else {
                                // On success the notification, alarms, countdown and handler
                                // runnables are all stopped before removeSelf, so no runnable
                                // keeps calling notifyChanged for a node that is gone.
                                apiCall({
                                    ApiParkingCheckout(app.api,
                                            parkingPlace.id, box.id, vehicle.vehicleId, checkinId)
                                },
                                        onError = { err ->
                                            app.showToast(app.errorAsString(err))
                                            isLoading = false
                                            notifyChanged(PAYLOAD_UPDATE_LOADING)
                                        },
                                        onSuccess = {
                                            app.showToast(a.getString(R.string.parking_ticket_left_ok))
                                            app.removeVehicleFromParked(vehicle.vehicleId)
                                            isLoading = false
                                            notifyChanged(PAYLOAD_UPDATE_LOADING)
                                            if (notificationParking != null) notificationParking!!.dismissNotification()
                                            cancelAllPendingAlarms()
                                            remainingTimer?.cancel()
                                            handler.removeCallbacksAndMessages(null)
                                            removeSelf()
                                            map.updateProfile(map::parkingTicketCallback)
                                        }
                                )
                            }
                        }

                        // Tapping the card focuses the map on the parking lot, but only when the
                        // lot has a known center.
                        np.root.onClick {
                            parkingPlace.center?.let { map.focusToParkingLot(it) }
                        }
                    }

                    PAYLOAD_UPDATE_LOADING -> {
                        isProgressLoading(np)
                    }
                }
            }
            else -> {
                // No payloads means a full redraw, which the base class handles.
                super.bind(np, pos, payloads)
            }
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter

        val loggedInUser = app.loggedInUser
        // The pay button's visibility follows the resident flag; with no logged-in user it is left
        // as it was.
        if (loggedInUser != null) {
            np.payBtn.setVisibleNotGone(!loggedInUser.isResident())
        }

        initTimers(np)
        setTicketTitle(np.ticketTitle)
        np.parkingName.text = parkingPlace.name
        np.distFrom.text = getDist()

        np.navBtn.setOnClickListener {
            app.navigateTo(map, parkingPlace, box, "walking")
        }

        // Nothing happens without a validToDate. A positive deltaToNow shows a confirmation dialog
        // first; otherwise the payment node opens directly.
        np.payBtn.setOnClickListener {
            validToDate?.let {
                if (it.deltaToNow() > 0) {
                    createPayDialog()
                } else {
                    map.createParkingTicketPaymentNode(parkingPlace, box, vehicle, checkinId, validToDate,
                            validFromDate, loc)
                }
            }
        }

        isProgressLoading(np)

        // Same checkout flow as in the data payload bind, including the teardown order on success.
        np.leaveBtn.setOnClickListener {
            isLoading = true
            notifyChanged(PAYLOAD_UPDATE_LOADING)

            if (app.isBlocked) {
                app.showToast(R.string.blocked_user_message, true)
                isLoading = false
                notifyChanged(PAYLOAD_UPDATE_LOADING)
            } else {
                apiCall({
                    ApiParkingCheckout(app.api,
                            parkingPlace.id,
                            box.id,
                            vehicle.vehicleId,
                            checkinId)
                },
                        onError = { err ->
                            app.showToast(app.errorAsString(err))
                            isLoading = false
                            notifyChanged(PAYLOAD_UPDATE_LOADING)
                        },
                        onSuccess = {
                            app.showToast(a.getString(R.string.parking_ticket_left_ok))
                            app.removeVehicleFromParked(vehicle.vehicleId)
                            isLoading = false
                            notifyChanged(PAYLOAD_UPDATE_LOADING)
                            if (notificationParking != null) notificationParking!!.dismissNotification()
                            cancelAllPendingAlarms()
                            remainingTimer?.cancel()
                            handler.removeCallbacksAndMessages(null)
                            removeSelf()
                            map.updateProfile(map::parkingTicketCallback)
                        }
                )
            }
        }
    }

    /**
     * Only the dated branch uses a countdown; the undated branch sets the infinite label directly
     * instead of through a payload.
     */
    private fun initTimers(np: Presenter) {
        if (validToDate == null) {
            // With no end date, the infinite text and the parked-since timer are set up only once
            // per end date, tracked by isInitialized.
            if (!isInitialized) {
                np.remTime.text = a.getString(R.string.parking_ticket_infinite_time)
                np.remTime.setTextColor(ContextCompat.getColor(app, R.color.colorGreen))
                isInitialized = true
                initParkedAlreadyTimer()
            }
        } else {
            // Guards against starting a second countdown each time the view is bound or the data
            // is refreshed. Only the first bind with a validToDate (or a new one) starts the timers.
            if (remainingTimer == null) {
                initRemainingTimer()
                initParkedAlreadyTimer()
            }
        }
    }

    /**
     * Switches the leave button between the spinner and its label and icon; disabling it while
     * loading blocks repeated checkout taps.
     */
    private fun isProgressLoading(np: Presenter) {
        if (isLoading) {
            np.leaveProgBar.setVisible()
            np.leaveBtn.isEnabled = false
            removeButtonDrawables(np)
        } else {
            np.leaveProgBar.setGone()
            np.leaveBtn.isEnabled = true
            addButtonDrawables(np)
        }
    }

    private fun removeButtonDrawables(np: Presenter) {
        np.leaveBtn.buttonText = ""
        np.leaveBtn.setButtonIcon(0)
    }

    /**
     * Restores the label cached in the presenter and the arrow icon that removeButtonDrawables
     * cleared.
     */
    private fun addButtonDrawables(np: Presenter) {
        np.leaveBtn.buttonText = np.leaveBtnText
        np.leaveBtn.setButtonIcon(R.drawable.parked_leave_arrow)
    }

    /**
     * The plate number is inserted in bold only when the user has more than one vehicle, and only
     * that branch parses HTML; otherwise the title is plain text.
     */
    private fun setTicketTitle(tv: TextView) {
        val vehicles = app.loggedInUser?.vehicles
        val title1 = "${a.getString(R.string.parking_ticket_parked_at_title1)}"
        val title2 = "${a.getString(R.string.parking_ticket_parked_at_title2)}"
        val title3 = "${a.getString(R.string.parking_ticket_parked_at_title3)}"
        if (vehicles != null) {
            if (vehicles.size > 1) {
                val lpn = vehicle.lpn.toBold()
                // Both branches parse the same markup; only the HTML mode flag depends on the SDK
                // level.
                if (Build.VERSION.SDK_INT >= 24) {
                    tv.text = HtmlCompat.fromHtml("$title1 $title2 $lpn $title3", HtmlCompat.FROM_HTML_MODE_COMPACT)
                } else {
                    tv.text = HtmlCompat.fromHtml("$title1 $title2 $lpn $title3", HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            } else {
                tv.text = "$title1 $title3"
            }
        } else {
            tv.text = "$title1 $title3"
        }
    }

    /**
     * Formats a millisecond span. For example, 3723000 gives hours 1, minutes 2 and seconds 3, so
     * "1h 2m 3s"; 3605000 drops the zero minutes and gives "1h 5s"; below one hour the result
     * starts with a space, as in " 10m 0s".
     */
    private fun formatRemainingTime(time: Long): String {
        val remSeconds = (time / 1000) % 60
        val remMinutes = (time / (1000 * 60)) % 60
        var remHours = (time / (1000 * 60 * 60))
        App.log("Hours: $remHours")
        var res = ""
        if (remHours > 0) res += "${remHours}h"
        if (remMinutes > 0) res += " ${remMinutes}m"
        res += " ${remSeconds}s"
        if (res.isEmpty()) res = "--"
        return res
    }

    /**
     * Notifies only when the position actually changed, which avoids a rebind for a repeated fix.
     */
    override fun onNewLocation(loc: LatLng) {
        App.log("getDist onNEwLoc: $loc")
        if (currLoc != loc) {
            currLoc = loc
            notifyChanged(PAYLOAD_UPDATE_DIST)
        }
    }

    /**
     * Measures from the current location to the box center when the box has one, otherwise to the
     * lot's centerDb, rounded to whole meters (12.6 becomes "13m"); with no location yet it shows
     * "-- m".
     */
    private fun getDist(): String {
        App.log("getDist: $currLoc")
        currLoc?.let {
            val center = box.center
            val centerDb = parkingPlace.centerDb
            return if (center != null) {
                "${computeDistance(it, center)}m"
            } else {
                "${computeDistance(it, centerDb)}m"
            }
        }
        return "-- m"
    }

    private fun computeDistance(from: LatLng, to: LatLng): Int {
        return from.distanceTo(to).roundToInt()
    }

    /**
     * delta is the number of minutes before validToDate that this notification is for.
     */
    private fun createParkingNotification(delta: Int) {
        notificationParking = AlarmNotification(app, a, this,
                App.NOTIFICATION_CHANNEL_ID_PARKING,
                R.drawable.urbi_logo,
                R.string.notification_parking_title,
                R.string.notification_parking_text,
                R.string.notification_parking_text_long, validToDate, delta)
    }

    /**
     * Counts down from now to validToDate in one-second steps. onTick requests the positive redraw
     * and stores the time left; onFinish switches to the overdue loop. Android's CountDownTimer
     * calls onFinish at once when the span is zero or negative, so an already expired ticket goes
     * straight to the overdue display.
     */
    private fun initRemainingTimer() {
        validToDate?.let {
            val currentDate = Calendar.getInstance().time
            val diffInMillis = it.time - currentDate.time
            App.log("DiffTimeInTicket: $diffInMillis")
            remainingTimer = object : CountDownTimer(diffInMillis, 1000) {// DiffTime, Countdown
                override fun onTick(millisUntilFinished: Long) {
                    notifyChanged(PAYLOAD_UPDATE_REM_TIME_POS)
                    App.log("DiffTimeInTicketUntilFinished: $millisUntilFinished")
                    remTime = millisUntilFinished
                }

                override fun onFinish() {
                    negRemainingTimer()
                }
            }
            remainingTimer?.start()
        }
    }

    /**
     * The first overdue update comes one second after the countdown ends. remTime becomes now
     * minus validToDate, so it grows by about 1000 each tick.
     */
    private fun negRemainingTimer() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                val currentDate = Calendar.getInstance().time
                val diffInMillis = currentDate.time - validToDate!!.time
                remTime = diffInMillis
                notifyChanged(PAYLOAD_UPDATE_REM_TIME_NEG)
                // Reposts itself every second until a check-out or a new end date clears the
                // handler, so the negative display keeps updating.
                handler.postDelayed(this, 1000L)
            }
        }, 1000L)
    }

    /**
     * Runs for dated and undated tickets alike. With validFromDate ten minutes ago, parkedAlready
     * becomes 600000, shown as " 10m 0s". updateTicket clears the handler on a new end date, so
     * the next initTimers starts a fresh loop.
     */
    private fun initParkedAlreadyTimer() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                App.log("parkedAlreadyTimer: tick")
                val currentDate = Calendar.getInstance().time
                if (validFromDate == null) {
                    App.log("parkedAlreadyValidFrom = null")
                }
                validFromDate?.let {
                    val diffInMillisParkedAlready = currentDate.time - it.time
                    App.log("parkedAlreadyValidFrom: $diffInMillisParkedAlready")
                    parkedAlready = diffInMillisParkedAlready
                }
                notifyChanged(PAYLOAD_UPDATE_PARKED_ALREADY)
                // Reposts every second until a check-out or a new end date clears the handler. When
                // validFromDate is null, parkedAlready keeps its last value (0 at first), but the
                // notify still fires.
                handler.postDelayed(this, 1000L)
            }
        }, 1000L)
    }

    /**
     * Collects an alarm so that leaving or updating the ticket can cancel it through
     * cancelAllPendingAlarms.
     */
    fun savePendingIntent(pInt: PendingIntent) {
        pendingIntentList.add(pInt)
    }

    /**
     * Cancels every collected alarm through the alarm manager; the list itself is not emptied
     * here.
     */
    fun cancelAllPendingAlarms() {
        pendingIntentList.forEach { app.aManager.cancel(it) }
    }

    /**
     * The check-in id doubles as the ticket's identity.
     */
    fun getTicketId(): Long = checkinId

    fun updateTicket(
            p: ApiPlaces.Place, b: ApiPlaceDetails.ParkingBox, v: Vehicle, id: Long, validTo: Date?,
            validFrom: Date?, l: LatLng?) {
        // A new end date stops the countdown and the per-second updates (which read it), so the
        // data bind below starts them again for that date.
        if (validTo != validToDate) {
            remainingTimer?.cancel()
            remainingTimer = null
            isInitialized = false
            handler.removeCallbacksAndMessages(null)
        }
        // loc is stored but currLoc is not changed, so the distance label keeps using the last
        // location received by onNewLocation.
        parkingPlace = p
        box = b
        vehicle = v
        checkinId = id
        this.validToDate = validTo
        this.validFromDate = validFrom
        this.loc = l


        // The old notification and alarms are cleared before rescheduling, because
        // initPendingNotifications replaces the list and the old alarms would otherwise be lost.
        notificationParking?.dismissNotification()
        cancelAllPendingAlarms()
        initPendingNotifications()

        // No data refresh is requested while a checkout is in flight.
        if (!isLoading) notifyChanged(PAYLOAD_UPDATE_DATA)
    }

    /**
     * Schedules up to two warnings, taking a positive deltaToNow as still ahead. With the end at
     * 18:00 and the time now 17:20, the 30- and 15-minute warnings are both created; at 17:40 only
     * the 15-minute one is; with no end date, none are.
     */
    private fun initPendingNotifications() {
        pendingIntentList = ArrayList()
        validToDate?.let {
            val thirtyMinutesBefore = subMinutesFromDate(it, THIRTY_MINUTES_NOTIFICATION)
            val fifteenMinutesBefore = subMinutesFromDate(it, FIFTEEN_MINUTES_NOTIFICATION)


            if (thirtyMinutesBefore.deltaToNow() > 0) {
                createParkingNotification(THIRTY_MINUTES_NOTIFICATION)
            }
            if (fifteenMinutesBefore.deltaToNow() > 0) {
                createParkingNotification(FIFTEEN_MINUTES_NOTIFICATION)
            }
        }
    }

    /**
     * The dialog can't be dismissed by tapping outside, so the user must choose; OK opens the
     * payment node with the ticket's current data.
     */
    private fun createPayDialog() {
        a.dialogOkCancel(title = 0,
                message = R.string.parking_ticket_pay_dialog_msg,
                okText = R.string.parking_ticket_pay_dialog_ok,
                onOkClicked = {
                    map.createParkingTicketPaymentNode(parkingPlace, box, vehicle, checkinId,
                            validToDate, validFromDate, loc)
                }
        ).setCancelable(false)
    }
}
