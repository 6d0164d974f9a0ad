/*
 * Shows one nearby parking lot with a park button and a show-more button that passes the other
 * nearby lots to the map. A full bind wires both buttons and a tap on the whole row, which centres
 * the map on the lot. It then replays the show-more payload, so the button is visible only while
 * moreNearLots is not empty.
 */
package online.fendetor.parking

import android.view.View
import android.widget.Button
import com.google.android.gms.maps.model.LatLng
import online.fendetor.R
import online.fendetor.addDrawable
import online.fendetor.find
import online.fendetor.setVisibleNotGone

/// this node is used to display one of the nearest lots
class NodeParkingDetailNearest(map: ParkingMap,
                               parkingLot: ParkingLot,
                               loc: LatLng?,
                               var moreNearLots: List<ParkingLot>,
                               val onPark: (Button) -> Unit):
            NodeParkingLotDetail(map, parkingLot, loc){

    internal class Presenter(root:View): BasePresenter(root) {
        val butPark:Button = root.find(R.id.but_park)
        val butShowMore:Button = root.find(R.id.but_show_more)
        init {
            butPark.addDrawable(R.drawable.park_here)
        }
    }

    companion object:NodeRegistry() {
        const val PAYLOAD_SHOW_MORE = 10
        override var layout = R.layout.node_parking_detail_nearest
        private val nodeId = NodeParkingDetailNearest::class.hashCode()
        override fun createPresenter(root: View): NodePresenter =Presenter(root)
        init {
            layout = R.layout.node_parking_detail_nearest
            viewHolderMap.put(nodeId, this)
        }
    }
    override val nodeId get()= Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int) {
        super.bind(np, pos)
        np as Presenter
        np.butPark.setOnClickListener {
            // The button is disabled before onPark runs, so repeat taps are ignored; nothing here
            // enables it again, and onPark receives the button.
            np.butPark.isEnabled = false
            onPark(np.butPark)
        }
        np.butShowMore.setOnClickListener {
            // The button is disabled only for the length of the synchronous showMoreLots call,
            // then enabled again.
            np.butShowMore.isEnabled=false
            map.showMoreLots(moreNearLots)
            np.butShowMore.isEnabled=true
        }
        np.root.setOnClickListener {
            map.focusToParkingLot(parkingLot.center)
        }
        bind(np, pos, listOf(PAYLOAD_SHOW_MORE))
    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        super.bind(np, pos, payloads)
        np as Presenter
        // Payloads other than PAYLOAD_SHOW_MORE do nothing here and are left to the base class,
        // which handles the distance. Because moreNearLots is a var, reassigning it changes the
        // button only after a rebind with this payload.
        for (i in payloads) when(i) {
            PAYLOAD_SHOW_MORE -> np.butShowMore.setVisibleNotGone(!moreNearLots.isEmpty())
        }
    }
}
