/*
 * A parking-lot detail node drawn with the near-lot layout, which runs the given onClick when its
 * root view is tapped. Its companion registers itself in Node.viewHolderMap under a class-hash id.
 */
package online.fendetor.parking

import android.view.View

import com.google.android.gms.maps.model.LatLng

import online.fendetor.R
import online.fendetor.onClick
import online.fendetor.node.Node

class NodeNearLot(map: ParkingMap, parkingLot: ParkingLot, loc: LatLng?,
                           private val onClick: () -> Unit) :
  NodeParkingLotDetail(map, parkingLot, loc) {

    override val nodeId: Int
        get() = Companion.nodeId

    private class Presenter(root: View) : BasePresenter(root)

    override fun bind(np: Node.NodePresenter, pos: Int) {
        super.bind(np, pos)
        /**
         * The cast holds because rows with this nodeId get their presenter from this companion's
         * createPresenter.
         */
        np as Presenter
        np.root.onClick(onClick)
    }

    private companion object : Node.NodeRegistry() {
        override var layout: Int = R.layout.node_near_parking_lot
        /**
         * The class's hashCode serves as the view-type key; it is assigned before init runs, so
         * the registration below uses it.
         */
        private val nodeId = NodeNearLot::class.hashCode()

        init {
            Node.viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): Node.NodePresenter = Presenter(root)
    }
}
