/*
 * List node for a title row whose back control calls map.resetUiMode(); its companion registers
 * the layout and presenter factory in viewHolderMap under the class hashCode, which nodeId
 * returns.
 */
package online.fendetor.parking

import android.view.View
import online.fendetor.R
import online.fendetor.find
import online.fendetor.node.Node
import online.fendetor.onClick

@Suppress("PropertyName")
class NodeNearLotsTitle(private val map: ParkingMap) : Node(map.app) {
    override val nodeId: Int get() = Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int) {
        // The presenter must come from this node's registry, since any other presenter type throws
        // ClassCastException here.
        val p = np as Presenter
        p.butBack.onClick { map.resetUiMode() }
    }

    private class Presenter(root: View) : Node.NodePresenter(root) {
        val butBack = root.find<View>(R.id.back)
    }

    private companion object : NodeRegistry() {
        override var layout = R.layout.node_near_parking_lots_title
            private set
        private val nodeId = NodeNearLotsTitle::class.hashCode()

        init {
            layout = R.layout.node_near_parking_lots_title
            // This runs when the companion initializes, so the registry entry exists once the
            // class has been loaded.
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter = NodeNearLotsTitle.Presenter(root)
    }
}
