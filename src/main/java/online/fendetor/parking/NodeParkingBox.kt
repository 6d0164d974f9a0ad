/*
 * Binds one parking box into a row showing its box and plate numbers, with a clock icon when an
 * occupation end date exists. It also sets three view states the layout can style: checked when
 * the end falls within the warning window, selected when the shared selection holds this box's id,
 * and activated when the box is unavailable. A click hands the box to onSelected only when the
 * node was built as selectable.
 */
package online.fendetor.parking

import android.view.View
import android.widget.TextView
import java.util.concurrent.atomic.AtomicLong
import online.fendetor.App
import online.fendetor.R
import online.fendetor.find
import online.fendetor.findText
import online.fendetor.node.Node
import online.fendetor.onClick
import online.fendetor.setVisibleNotGone
import online.fendetor.utils.CheckableLinearLayout

class NodeParkingBox(
        app: App,
        private val box: ApiPlaceDetails.ParkingBox,
        private val selection: AtomicLong,
        private val selectable: Boolean,
        private val onSelected: ((ApiPlaceDetails.ParkingBox) -> Unit)?) : Node(app) {

    override val nodeId: Int get() = Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int) {
        val p = np as BoxPresenter
        p.tvBoxNumber.text = box.number
        p.tvPlateNumber.text = box.occupiedBy
        val d = box.occupiedToAsDate
        p.icClock.setVisibleNotGone(d != null)
        // checked state marks a box whose occupation ends within the warning time
        (p.root as CheckableLinearLayout).setChecked(d != null && d.time - System.currentTimeMillis() in 0..TIME_FOR_ORANGE_WARNING)
        // The selection is read only at bind time, so a change made elsewhere shows on this row
        // only after it is rebound.
        p.root.isSelected = selection.get() == box.id
        p.root.isActivated = !box.available
        // The safe call means a null callback makes the click do nothing, even when the row is
        // selectable.
        if (selectable) p.root.onClick { onSelected?.invoke(box) }
    }
    private class BoxPresenter(root: View) : NodePresenter(root) {
        val icClock = root.find<View>(R.id.clock)
        val tvBoxNumber = root.findText(R.id.box_number)
        val tvPlateNumber = root.findText(R.id.plate_number)
    }
    private companion object : NodeRegistry() {
        override var layout = R.layout.node_parking_box
            private set
        private val nodeId = NodeParkingBox::class.hashCode()
        /**
         * The window is ten minutes in milliseconds (10*60*1000 = 600000) and the range is
         * inclusive. An end 600000 ms away counts as within it, while an end already passed gives
         * a negative difference and does not.
         */
        private const val TIME_FOR_ORANGE_WARNING = 10*60*1000

        init {
            layout = R.layout.node_parking_box
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter = BoxPresenter(root)
    }
}
