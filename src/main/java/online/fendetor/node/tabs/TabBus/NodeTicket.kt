/*
 * Shows one ticket result as a list node. The companion registers the node type under an id built
 * from the class, supplies the layout and creates a Presenter that looks up the row's views once.
 * bind casts the presenter it receives back to that Presenter. It then writes the ticket's
 * duration, price and currency into it and clears the zone text.
 */
package online.fendetor.node.tabs.TabBus

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import online.fendetor.App
import online.fendetor.R
import online.fendetor.api.ApiTicketResults
import online.fendetor.findText
import online.fendetor.node.Node

class NodeTicket(
        app: App,
        private val ticket: ApiTicketResults.Ticket
) : Node(app) {

    override val nodeId get() = Companion.nodeId

    private companion object : NodeRegistry() {
        private var layoutRes = R.layout.ticket_inactive_long
        override val layout get() = layoutRes
        /**
         * The id is the hash code of the NodeTicket class, so every NodeTicket instance reports
         * the same id and shares this single registry entry.
         */
        private val nodeId = NodeTicket::class.hashCode()

        override fun createPresenter(root: View) = Presenter(root)
        init {
            layoutRes = R.layout.ticket_inactive_long
            // Register this node type so views of this id can be created
            viewHolderMap[nodeId] = this
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        with(np as Presenter) {
            ticketZone.text = ""
            // A duration equal to NULLABLE_INT (-1) means the value is missing and is shown as
            // NOT_FOUND; for example, 30 shows as "30" and -1 shows as "--".
            val exp = if (ticket.duration != NULLABLE_INT) {
                ticket.duration.toString()
            } else {
                NOT_FOUND
            }
            ticketTime.text = exp
            ticketPrice.text = ticket.price.formatPrice()
            ticketCurr.text = ticket.currency
        }
    }
    /**
     * Uses two decimals in the default locale, so 2.5 becomes "2.50" and 3 becomes "3.00".
     */
    private fun Double.formatPrice(): String = String.format("%.2f", this)

    private class Presenter(root: View) : NodePresenter(root) {
        val ticketZone: TextView                = root.findText(R.id.zone_text)
        val ticketTime: TextView                = root.findText(R.id.time_text)
        val ticketBottomIco: ImageView          = root.findViewById(R.id.discount_icon)
        val ticketBottomTxt: TextView           = root.findText(R.id.discount_text)
        val ticketFavBtn: ToggleButton          = root.findViewById(R.id.fav_btn)
        val ticketPrice: TextView               = root.findText(R.id.price_text)
        val ticketCurr: TextView                = root.findText(R.id.currency_text)
        val ticketQuantity: TextView            = root.findText(R.id.ticket_quantity_text)
        val ticketQuantityLabel:TextView        = root.findText(R.id.ticket_quantity_label)

        override fun onUnbind() {}
    }
}
