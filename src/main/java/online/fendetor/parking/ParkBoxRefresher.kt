/*
 * Fetches the lot's boxes and refreshes the park-box dialog in one pass. Run starts a request
 * through parkingMap.apiCall and keeps the returned job in chooser.job. The result callback
 * rebuilds the box list and updates either the free-places label or the time labels. Each run ends
 * by posting itself again on chooser.handler. It writes the selection and the remaining time into
 * the same chooser fields that ParkBoxConfirmAction reads.
 */
package online.fendetor.parking

import android.app.AlertDialog
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_COMPACT
import androidx.core.text.HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
import online.fendetor.App
import online.fendetor.LoggedInUser
import online.fendetor.R
import online.fendetor.toBold
import online.fendetor.node.NodeAdapter

// Reloads the parking boxes and reschedules itself every 30 seconds.
class ParkBoxRefresher(
    private val adapter: NodeAdapter,
    private val butOk: View,
    private val usr: LoggedInUser?,
    private val parkingFreePlaces: TextView,
    private val parkingFreeTime: TextView,
    private val parkingRemainingTime: TextView,
    private val chooser: ChooseParkBoxContent,
    private val dialog: AlertDialog
) : Runnable {
    override fun run() {
        chooser.job.element = chooser.parkingMap.apiCall({
            ApiPlaceDetails(chooser.parkingMap.app.api.getParkingBoxes(chooser.parkingLot.id))
        }) { details ->
            App.log("ApiPlacesDetails: " + details.user.js)
            chooser.parkingMap.app.isBlocked = details.isBlocked
            adapter.nodes.clear()
            details.boxes.sortedBy { it.id }.forEach { box ->
                adapter.nodes.add(
                    NodeParkingBox(
                        chooser.parkingMap.app,
                        box,
                        chooser.selectedId,
                        true
                    ) {
                        // Clicking a box stores its id for highlighting, redraws the list, enables
                        // OK and keeps the box object for the park step.
                        chooser.selectedId.set(it.id)
                        adapter.notifyDataSetChanged()
                        butOk.isEnabled = true
                        chooser.selectedBox.element = it
                    })
            }
            val size = details.boxes.size
            val available = details.boxes.filter { it.available }
            // For example, 3 available out of 10 gives "3/10"; an empty list gives just "0".
            val freePlaces = if (size == 0) available.size.toString() else "${available.size}/$size"
            if (usr?.isResident() == true) {
                val free = chooser.parkingMap.app.getString(R.string.free_places)
                Build.VERSION.SDK_INT
                    .let {
                        // On API 24 and above, compact mode is used with line breaks between list
                        // items; older levels use legacy mode.
                        if (it >= 24) HtmlCompat.fromHtml(
                            free + " " + freePlaces.toBold(),
                            FROM_HTML_MODE_COMPACT or FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                        ) else HtmlCompat.fromHtml(free + " " + freePlaces.toBold(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                    }
                    .let { parkingFreePlaces.text = it }
            } else {
                if (details.freeHours == null) {
                    parkingFreeTime.text = "- - -"
                } else {
                    parkingFreeTime.text = details.freeHours
                }
                chooser.remainingTimeSec.element = details.user.remains
                // The same rule as the list updater applies: a value of -30 seconds shows 00h 00m.
                if (chooser.remainingTimeSec.element <= 0 && chooser.remainingTimeSec.element != Int.MAX_VALUE) {
                    parkingRemainingTime.text = "00h 00m"
                } else {
                    parkingRemainingTime.text =
                        chooser.parkingMap.formatParkTime(chooser.remainingTimeSec.element * 1000L)
                }
            }
        }
        // Because run reposts itself, the 30-second cycle continues until this runnable is removed
        // from chooser.handler.
        chooser.handler.postDelayed(this, 30000)
    }
}
