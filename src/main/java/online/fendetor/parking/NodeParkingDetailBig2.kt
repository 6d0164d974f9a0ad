/*
 * Shows a lot's details with park, navigate, report and expand buttons, plus a five-column grid of
 * parking boxes that appears while expanded. A full bind lets the base class fill the title,
 * distance and info rows, then wires the buttons and replays the boxes payload. Later changes to
 * expanded or boxes go through the payload bind, which rebuilds the grid's node list from boxes.
 */
package online.fendetor.parking

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import java.util.concurrent.atomic.AtomicLong
import online.fendetor.R
import online.fendetor.addDrawable
import online.fendetor.find
import online.fendetor.node.NodeAdapter
import online.fendetor.setVisible

class NodeParkingDetailBig2(map: ParkingMap, parkingLot: ParkingLot, loc: LatLng?,
                            private val onExpand: (Boolean)->Unit,
                            val onPark: (Button) -> Unit,
                            val onReportClick: (ImageButton) -> Unit):
            NodeParkingLotDetail(map, parkingLot, loc){
    /**
     * Stays null until the boxes are known; while it is null and the node is expanded, the
     * progress view shows in place of boxes.
     */
    var boxes: List<ApiPlaceDetails.ParkingBox>? = null
    var expanded:Boolean=false
    /**
     * One counter is handed to every box node built in the payload bind, so all boxes share the
     * same value; it starts at -1.
     */
    private var selectedId=AtomicLong(-1)

    internal class Presenter(root:View): BasePresenter(root) {
        val butNavi:Button = root.find(R.id.but_navigate)
        val butPark:Button = root.find(R.id.but_park)
        val butReport:ImageButton = root.find(R.id.but_report)
        val butExpand: CompoundButton = root.find(R.id.expand)
        val progress: View = root.find(R.id.load_progress)
        val adapter = NodeAdapter()
        val list: RecyclerView = root.find(R.id.list)
        init {
            butNavi.addDrawable(R.drawable.navigate)
            butPark.addDrawable(R.drawable.park_here)
            list.layoutManager = GridLayoutManager(root.context, 5)
            list.adapter = adapter
        }
    }

    companion object:NodeRegistry() {
        override var layout = R.layout.node_parking_detail_big2
        /**
         * This is the class hash, so every instance reports the same id, and the init block
         * registers this companion in viewHolderMap under it.
         */
        private val nodeId = NodeParkingDetailBig2::class.hashCode()
        override fun createPresenter(root: View): NodePresenter =Presenter(root)
        init {
            layout = R.layout.node_parking_detail_big2
            viewHolderMap.put(nodeId, this)
        }
        const val PAYLOAD_EXPAND = 11
        const val PAYLOAD_BOXES = 10
    }
    override val nodeId get()= Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int) {
        super.bind(np, pos)
        np as Presenter
        np.maybeAddType(parkingLot)
        if (app.loggedInUser?.isResident()==true)
            np.maybeAddFreePlaces(parkingLot)
        else
            np.maybeAddFreeParkingTime(parkingLot)
        np.butPark.setOnClickListener {
            // The button is disabled before onPark runs, so further taps are ignored; this code
            // never enables it again, and onPark receives the button.
            np.butPark.isEnabled = false
            onPark(np.butPark)
        }
        np.butNavi.setOnClickListener{
            app.navigateTo(map, parkingLot.place, null, "driving")
        }
        np.butReport.setOnClickListener {
            np.butReport.isEnabled = false
            onReportClick(np.butReport)
        }
        np.butExpand.isChecked = expanded
        np.butExpand.setOnClickListener {
            // The CompoundButton has already toggled on click, so isChecked is the new state; the
            // node keeps it so that a rebind restores the check mark.
            expanded = np.butExpand.isChecked
            onExpand(expanded)
            notifyChanged(PAYLOAD_EXPAND)
        }
        bind(np, pos, listOf(PAYLOAD_BOXES))
    }

    /**
     * The box grid shows only while expanded, with the progress until the boxes have arrived.
     */
    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        super.bind(np, pos, payloads)
        np as Presenter
        if (payloads.contains(PAYLOAD_EXPAND) || payloads.contains(PAYLOAD_BOXES)) {
            // With expanded set and boxes null, the progress view and an empty grid show; once
            // boxes are set, the progress view hides; when collapsed, both hide.
            np.progress.setVisible(expanded && boxes == null)
            np.list.setVisible(expanded)
            np.adapter.nodes.clear()
            boxes?.forEach { np.adapter.nodes += NodeParkingBox(app, it, selectedId, false, null) }
        }
    }
}
