/*
 * Shows a compact parking lot summary with park, navigate and expand controls and rows for type,
 * free places and opening hours. Each bind wires the callbacks afresh. The rows are appended after
 * the base bind has cleared the content, so a recycled view never keeps rows from an earlier lot.
 */
package online.fendetor.parking

import android.view.View
import android.widget.Button
import com.google.android.gms.maps.model.LatLng
import online.fendetor.R
import online.fendetor.addDrawable
import online.fendetor.find
import online.fendetor.onClick

class NodeParkingDetailSmall(map: ParkingMap, parkingLot: ParkingLot, loc: LatLng?,
                             private val onPark: ()->Unit, private val onExpand: ()->Unit):
            NodeParkingLotDetail(map, parkingLot, loc) {

    private class Presenter(root:View): BasePresenter(root) {
        val butExpand = root.find<View>(R.id.expand)
        val butPark:Button = root.find(R.id.but_park)
        val butNavi:Button = root.find(R.id.but_navigate)
        init {
            butPark.addDrawable(R.drawable.park_here)
            butNavi.addDrawable(R.drawable.navigate)
        }
    }

    private companion object:NodeRegistry() {
        override var layout = R.layout.node_parking_detail_small
        /**
         * Every instance shares this id, and the companion registers itself in viewHolderMap under
         * it when it is initialised.
         */
        private val nodeId = NodeParkingDetailSmall::class.hashCode()
        override fun createPresenter(root: View): NodePresenter =Presenter(root)
        init {
            layout = R.layout.node_parking_detail_small
            viewHolderMap.put(nodeId, this)
        }
    }
    override val nodeId get()= Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int) {
        super.bind(np, pos)
        np as Presenter
        np.butPark.onClick(onPark)
        np.butNavi.setOnClickListener{
            app.navigateTo(map, parkingLot.place, null, "driving")
        }
        np.maybeAddType(parkingLot)
        // Free places show whatever the user is, and only the first opening hours entry is added.
        np.maybeAddFreePlaces(parkingLot)
        np.maybeAddOpeningHours(parkingLot)
        np.butExpand.onClick(onExpand)
    }
}
