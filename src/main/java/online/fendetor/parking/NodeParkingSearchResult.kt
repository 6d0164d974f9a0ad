/*
 * Shows one parking lot as a search result row: binding fills the text field with the lot's
 * address and makes a tap anywhere on the row run the callback given to the constructor.
 */
package online.fendetor.parking

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import online.fendetor.App
import online.fendetor.R
import online.fendetor.find
import online.fendetor.findText
import online.fendetor.node.Node
import online.fendetor.onClick

class NodeParkingSearchResult(app: App,
                              private val map: ParkingMap,
                              private val parkingLot: ParkingLot,
                              private val onClick: () -> Unit
                              ): Node(app) {
    override val nodeId get() = Companion.nodeId

    private companion object : Node.NodeRegistry() {
        /**
         * The class hash serves as the key under which this type's registry is stored, and nodeId
         * returns it so a row can find its layout and presenter.
         */
        private val nodeId = NodeParkingSearchResult::class.hashCode()
        override var layout = R.layout.node_parking_search_results
        // Registers this node type so its presenter can be created from the layout
        init {
            Node.viewHolderMap[nodeId] = this
        }
        override fun createPresenter(root: View): NodePresenter = Presenter(root)
        private class Presenter(root: View) : NodePresenter(root) {
            val ico = root.find<ImageView>(R.id.ico)
            val name: TextView = root.findText(R.id.name)
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter

        np.root.onClick {
            onClick()
        }

        // The view called name shows the address; a null address leaves the text empty.
        np.name.text = parkingLot.place.address
    }
}
