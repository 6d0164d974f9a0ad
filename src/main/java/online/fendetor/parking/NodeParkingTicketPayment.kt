/*
 * Shows a parking ticket payment screen for one vehicle: its plate, an hour count, the price for
 * those hours and the payment buttons. The full bind sets the views and click handlers. The plus
 * and minus buttons change numOfHours, then call notifyChanged with PAYLOAD_UPDATE_HOURS, which
 * the payload overload of bind handles by redrawing only the hour and price views. The close and
 * change-vehicle buttons reset the hours through clearData before calling onClose.
 */
package online.fendetor.parking

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import java.util.Date
import online.fendetor.App
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.api.Vehicle
import online.fendetor.centsToPrice
import online.fendetor.findText
import online.fendetor.node.Node
import online.fendetor.onClick
import online.fendetor.setVisibleNotGone

/**
 * Parking ticket payment node
 */

class NodeParkingTicketPayment(
    app: App,
    private val activity: RootActivity,
    private var parkingPlace: ApiPlaces.Place,
    private var box: ApiPlaceDetails.ParkingBox,
    private var vehicle: Vehicle,
    private var checkinId: Long,
    private var validToDate: Date?,
    private var validFromDate: Date?,
    private var loc: LatLng?,
    private val onClose: (changeVehicle: Boolean) -> Unit
) : Node(app) {
    /**
     * The companion registers itself in Node.viewHolderMap under nodeId when it initializes, so
     * every instance of this node shares one presenter factory and one layout.
     */
    private companion object : NodeRegistry() {
        private const val TICKET_PRICE_PER_HOURS = 100 // cents
        private const val TICKET_MAX_HOURS = 14 // hours
        private const val TICKET_MIN_HOURS = 1 // hours

        /**
         * This is a payload marker, not a number of hours, so it never reaches numOfHours.
         */
        private const val PAYLOAD_UPDATE_HOURS = 100

        override var layout = R.layout.node_parking_ticket_payment
        /**
         * The key comes from the class hashCode, so every instance of this node uses the same key.
         */
        private val nodeId = NodeParkingTicketPayment::class.hashCode()

        init {
            Node.viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter = Presenter(root)
    }

    override val nodeId: Int
        get() = Companion.nodeId

    private class Presenter(root: View) : NodePresenter(root) {
        val closeBtn: ImageButton = root.findViewById(R.id.backBtn)
        val ticketPlate: TextView = root.findText(R.id.ticketVehiclePlate)
        val changeVehicleBtn: Button = root.findViewById(R.id.changeActiveVehicle)
        val ticketNumOfHours: TextView = root.findText(R.id.ticketNumOfHours)
        val hoursAddBtn: ImageButton = root.findViewById(R.id.plus_btn)
        val hoursSubBtn: ImageButton = root.findViewById(R.id.minus_btn)
        val ticketPrice: TextView = root.findText(R.id.ticketPrice)
        val smsPaymentBtn: Button = root.findViewById(R.id.smsPayment)
        val cardPayment: Button = root.findViewById(R.id.cardPayment)
    }

    private var nodePresenter: Presenter? = null

    /**
     * The count starts at the minimum and stays within 1 to 14 because changeNumOfHours disables
     * the button that would pass either limit.
     */
    private var numOfHours: Int = TICKET_MIN_HOURS

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as Presenter
        // Only the first payload is checked, and an unknown payload causes no redraw and no full
        // rebind.
        if (payloads.isNotEmpty()) {
            when (payloads[0]) {
                PAYLOAD_UPDATE_HOURS -> {
                    changeNumOfHours(np)
                }
            }
        } else
            super.bind(np, pos, payloads)
    }

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter

        val user = app.loggedInUser
        // The presenter is kept so that clearData can redraw the views outside of bind.
        nodePresenter = np

        np.closeBtn.onClick {
            clearData()
            onClose(false)
        }

        np.ticketPlate.text = vehicle.lpn
        np.changeVehicleBtn.setVisibleNotGone(user !=null && user.hasMultipleVehicles())
        np.changeVehicleBtn.onClick {
            clearData()
            onClose(true)
        }


        // This draws the hours and price once, before any button is pressed.
        changeNumOfHours(np)

        np.hoursAddBtn.onClick {
            // There is no bound check here, because the plus button is disabled at
            // TICKET_MAX_HOURS.
            numOfHours++
            notifyChanged(PAYLOAD_UPDATE_HOURS)
        }
        np.hoursSubBtn.onClick {
            numOfHours--
            notifyChanged(PAYLOAD_UPDATE_HOURS)
        }

        // SMS payment
        np.smsPaymentBtn.onClick {
            // When the saved flag is set, the SMS dialog is skipped.
            if (app.cachedTicketPaymentCheckbox) {
                // TODO: open the PHONE SMS app
                app.showToast("TODO: PHONE SMS OPEN")
            } else createSmsPaymentDialog()
        }
    }

    private fun changeNumOfHours(np: Presenter) {
        // Each button is disabled when the count reaches its limit. For example, at 14 hours plus
        // is disabled, and at 1 hour minus is disabled.
        np.hoursAddBtn.isEnabled = numOfHours != TICKET_MAX_HOURS
        np.hoursSubBtn.isEnabled = numOfHours != TICKET_MIN_HOURS
        np.ticketNumOfHours.text = numOfHours.toString()
        // For example, 3 hours gives 3 × 100 = 300 cents, which centsToPrice formats before " €"
        // is added.
        np.ticketPrice.text = (numOfHours * TICKET_PRICE_PER_HOURS).centsToPrice() + " €"
    }

    /**
     * This does nothing until bind has stored a presenter, and after that it resets the count to 1
     * and redraws.
     */
    fun clearData() {
        nodePresenter?.let {
            numOfHours = TICKET_MIN_HOURS
            changeNumOfHours(it)
        }
    }

    private fun createSmsPaymentDialog() {
        val dialog = activity.dialogCustomView(
            title = R.string.parking_ticket_payment_sms_dialog_title,
            okText = R.string.parking_ticket_payment_sms_dialog_ok,
            createView = { dialog, parent ->
                dialog.layoutInflater.inflate(
                    R.layout.parking_ticket_sms_payment_dialog,
                    parent,
                    false
                ).apply {
                    // Ticking or unticking the box saves or removes the flag at once, without
                    // waiting for OK.
                    findViewById<CheckBox>(R.id.notShowAgainCheck)
                        .setOnCheckedChangeListener { button, _ ->
                            if (button.isChecked)
                                app.setCachedTicketPaymentCheckbox()
                            else app.removeCachedTicketPaymentCheckbox()
                        }
                }
            },
            onOkClicked = {
                app.showToast("TODO: PHONE SMS OPEN")
            }
        )
        // The dialog cannot be dismissed by tapping outside it or by pressing back.
        dialog.setCancelable(false)
    }
}
