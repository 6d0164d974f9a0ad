/*
 * Base for parking lot nodes: it shows the lot's name and its distance from a location, and gives
 * subclass presenters helpers that append label and value rows to a content container. The
 * distance is computed in the constructor when a location is given and recomputed on each location
 * update. The distance payload rewrites only the distance text.
 */
package online.fendetor.parking

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import kotlin.math.roundToInt
import online.fendetor.App
import online.fendetor.R
import online.fendetor.distanceTo
import online.fendetor.find
import online.fendetor.findText
import online.fendetor.node.Node

/// base class for node displaying details of a parking lot
/// subclasses are NodeParkingDetailSmall, NodeParkingDetailBig2, NodeParkingDetailNearest
abstract class NodeParkingLotDetail(protected val map: ParkingMap, var parkingLot: ParkingLot, loc: LatLng?): Node(map.app), NodeLocationReceiver{

    /**
     * INVALID_DISTANCE marks an unknown location; the distance text is then set to null, which
     * leaves it empty.
     */
    private var distance=INVALID_DISTANCE

    init {
        if (loc != null)
            distance = computeDistance(loc)
    }


    abstract class BasePresenter(root:View): NodePresenter(root) {
        val tvTitle=root.findText(R.id.title)
        val tvDistance=root.findText(R.id.distance)
        val content:ViewGroup=root.find(R.id.content)

        /**
         * The row is inflated without attaching so that content's layout params apply, then added.
         * Each call adds one more row, so callers rely on the full bind having cleared content
         * first.
         */
        private fun addContentLine(name: Int, value: String) {
            val line = LayoutInflater.from(root.context).inflate(R.layout.node_parking_detail_item, content, false)
            line.findText(R.id.name).setText(name)
            line.findText(R.id.value).text = value
            content.addView(line)
        }
        fun maybeAddFreePlaces(pl: ParkingLot) {
            pl.place.formatFreePlaces()?.let { addContentLine(R.string.free_places_, it)}
        }
        fun maybeAddFreeParkingTime(pl: ParkingLot) {
            App.log("MaybeAddFreeParktime: ${pl.place.js}")
            pl.place.freeHours?.let{ addContentLine(R.string.free_parking_hours_, it)}
        }
        fun maybeAddType(pl: ParkingLot) {
            pl.place.typeStringId?.let { addContentLine(R.string.type_, root.context.getString(it)) }
        }
        fun maybeAddOpeningHours(pl: ParkingLot){
            pl.place.openingHours.firstOrNull()?.let { addContentLine(R.string.opening_hours_, it)  }
        }
    }

    private fun computeDistance(loc: LatLng) = loc.distanceTo(parkingLot.center).roundToInt()

    override fun bind(np: NodePresenter, pos: Int) {
        np as BasePresenter
        np.tvTitle.setText(parkingLot.place.name)
        // This clears rows left from the view's previous binding; subclasses add their own rows
        // after calling super.
        np.content.removeAllViews()
        bind(np, pos, listOf(PAYLOAD_DISTANCE))
    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as BasePresenter
        for (i in payloads)
            if (i== PAYLOAD_DISTANCE){
                np.tvDistance.text = distance.takeIf{it!= INVALID_DISTANCE}?.let { App.formatDistance(it) }
            }
    }

    override fun onNewLocation(loc: LatLng) {
        val distNew = computeDistance(loc)
        // The comparison uses rounded values, so a move from 120.4 to 119.6, both rounding to 120,
        // triggers no rebind.
        if (distance!=distNew) {
            distance = distNew
            notifyChanged(PAYLOAD_DISTANCE)
        }
    }

    protected companion object {
        const val PAYLOAD_DISTANCE = 1
        const val INVALID_DISTANCE = Integer.MAX_VALUE
    }
}
