/*
 * Fills the park-box dialog from an already loaded ApiPlaceDetails. It copies the blocked flag to
 * the app, then shows free places for residents or free hours and remaining time for other users,
 * and finally rebuilds the adapter's box list. Remaining seconds go into chooser.remainingTimeSec,
 * which ParkBoxConfirmAction later reads to decide whether to warn before parking. Each box node's
 * click callback writes the shared selection into chooser.selectedId and chooser.selectedBox and
 * enables the OK button.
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

class ParkBoxListUpdater(
    private val usr: LoggedInUser?,
    private val parkingFreePlaces: TextView,
    private val parkingFreeTime: TextView,
    private val parkingRemainingTime: TextView,
    private val adapter: NodeAdapter,
    private val butOk: View,
    private val chooser: ChooseParkBoxContent,
    private val dialog: AlertDialog
) {

    suspend fun update(details: ApiPlaceDetails) {
        App.log("ApiPlacesDetails: " + details.user.js)
        chooser.parkingMap.app.isBlocked = details.isBlocked

        if (usr?.isResident() == true) {
            val free = chooser.parkingMap.app.getString(R.string.free_places)
            val freePlaces = chooser.parkingLot.place.formatFreePlaces().let {
                    // A null result from formatFreePlaces shows the placeholder instead of a bold
                    // count.
                    if (it == null) "- - -" else "${it.toBold()}"
                }
            // API 24 and above use compact mode with line breaks between list items; older levels
            // fall back to legacy mode.
            Build.VERSION.SDK_INT.let {
                if (it >= 24) {
                    HtmlCompat.fromHtml(
                        "$free $freePlaces",
                        FROM_HTML_MODE_COMPACT or FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM
                    )
                } else HtmlCompat.fromHtml("$free $freePlaces", HtmlCompat.FROM_HTML_MODE_LEGACY)
            }.let { parkingFreePlaces.text = it }
        } else {
            if (details.freeHours == null) {
                parkingFreeTime.text = "- - -"
            } else {
                parkingFreeTime.text = details.freeHours
            }
            chooser.remainingTimeSec.element = details.user.remains
            // Zero or negative seconds show as 00h 00m; otherwise seconds become milliseconds,
            // e.g. 90 is passed as 90000.
            if (chooser.remainingTimeSec.element <= 0 && chooser.remainingTimeSec.element != Int.MAX_VALUE) {
                parkingRemainingTime.text = "00h 00m"
            } else {
                parkingRemainingTime.text =
                    chooser.parkingMap.formatParkTime(chooser.remainingTimeSec.element * 1000L)
            }
        }
        // The old nodes are cleared so that a repeated update replaces the list rather than
        // appending to it.
        adapter.nodes.clear()
        // Sorting by id keeps the same box order each time the list is rebuilt.
        details.boxes.sortedBy { it.id }.forEach { box ->
            adapter.nodes.add(
                NodeParkingBox(
                    chooser.parkingMap.app,
                    box,
                    chooser.selectedId,
                    true
                ) {
                    chooser.selectedId.set(it.id)
                    adapter.notifyDataSetChanged()
                    butOk.isEnabled = true
                    chooser.selectedBox.element = it
                })
        }
    }
}
