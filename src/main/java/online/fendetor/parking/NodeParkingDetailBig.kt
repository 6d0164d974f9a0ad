/*
 * Expanded parking lot detail row that extends NodeParkingLotDetail's binding with back, park,
 * navigate and report buttons and a five-column grid of boxes. A full bind wires the buttons. A
 * partial bind carrying PAYLOAD_BOXES shows a progress view while boxes is null; otherwise it
 * refills the grid adapter with display-only NodeParkingBox rows that share selectedId. The grid
 * reflects boxes only after a bind with that payload.
 */
package online.fendetor.parking

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.atomic.AtomicLong
import online.fendetor.R
import online.fendetor.addDrawable
import online.fendetor.find
import online.fendetor.node.Node
import online.fendetor.node.NodeAdapter
import online.fendetor.onClick
import online.fendetor.post
import online.fendetor.setVisibleNotGone

class NodeParkingDetailBig(map: ParkingMap,
                           parkingLot: ParkingLot,
                           loc: LatLng?,
                           private val onPark: () -> Unit,
                           private val onReportClick: () -> Unit): NodeParkingLotDetail(map, parkingLot, loc) {
    override val nodeId: Int get() =
        Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int) {
        super.bind(np, pos)
        val p = np as Presenter
        p.butBack.onClick { map.selectParkLot(parkingLot, false) }
        p.maybeAddType(parkingLot)
        p.maybeAddFreePlaces(parkingLot)
        // Park disables itself before calling onPark, and the callback posted with 2000 re-enables
        // it, so repeat taps until then are ignored.
        p.butPark.setOnClickListener {
            p.butPark.isEnabled = false
            onPark()
            post(2000) { p.butPark.isEnabled = true }
        }
        p.butNavi.setOnClickListener { app.navigateTo(map, parkingLot.place, null, "driving") }
        // Report is disabled and re-enabled within the same call, so this only blocks re-entry
        // while onReportClick runs.
        p.butReport.setOnClickListener {
            p.butReport.isEnabled = false
            onReportClick()
            p.butReport.isEnabled = true
        }
    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        super.bind(np, pos, payloads)
        val p = np as Presenter
        for (payload in payloads) {
            if (payload == PAYLOAD_BOXES) {
                p.progress.setVisibleNotGone(boxes == null)
                // A local copy of the mutable property is needed so the null check smart-casts.
                val boxes = boxes
                if (boxes != null) {
                    // Clearing first replaces the grid contents instead of appending to rows from
                    // an earlier payload.
                    p.adapter.nodes.clear()
                    // Passing false and a no-op callback makes boxes unclickable. Since selectedId
                    // stays -1, a box shows as selected only if its id is -1.
                    boxes.forEach { b -> p.adapter.nodes += NodeParkingBox(app, b, selectedId, false, { _ -> }) }
                }
            }
        }
    }

    internal class Presenter(root: View) : NodeParkingLotDetail.BasePresenter(root) {
        val progress = root.find<View>(R.id.load_progress)
        val butBack = root.find<View>(R.id.back)
        val butNavi = root.find<Button>(R.id.but_navigate)
        val butPark = root.find<Button>(R.id.but_park)
        val butReport = root.find<Button>(R.id.but_report)
        val adapter = NodeAdapter()
        val list: View = root.find(R.id.list)

        init {
            (list as RecyclerView).setLayoutManager(GridLayoutManager(root.context, 5))
            list.setAdapter(adapter)

            butNavi.addDrawable(R.drawable.navigate)
            butPark.addDrawable(R.drawable.park_here)
            butReport.addDrawable(R.drawable.report)
        }
    }

    companion object: NodeRegistry() {
        override var layout = R.layout.node_parking_detail_big
            private set
        /**
         * Each payload is matched against this with ==, so the update must pass the Int 10.
         */
        const val PAYLOAD_BOXES = 10
        private val nodeId = NodeParkingDetailBig::class.hashCode()

        init {
            layout = R.layout.node_parking_detail_big
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter = Presenter(root)
    }
    /**
     * Null means the boxes are not loaded yet, and the payload bind then shows progress instead of
     * the grid.
     */
    var boxes: List<ApiPlaceDetails.ParkingBox>? = null
    private var selectedId = AtomicLong(-1)
}
