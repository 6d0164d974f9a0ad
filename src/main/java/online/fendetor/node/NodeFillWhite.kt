/*
 * A node with nothing to bind, shown with the node_fill_white layout and a plain presenter.
 */
package online.fendetor.node

import android.view.View
import online.fendetor.App
import online.fendetor.R

class NodeFillWhite(app: App) : Node(app) {
    override fun bind(np: NodePresenter, pos: Int) = Unit
    override val nodeId: Int
        get() = NodeFillWhite.nodeId

    companion object : NodeRegistry() {
        override var layout: Int = R.layout.node_fill_white
        override fun createPresenter(root: View): NodePresenter = object : NodePresenter(root) {}
        /**
         * The class's hashCode is the key in viewHolderMap and the view type getItemViewType
         * returns for this node.
         */
        private val nodeId = NodeFillWhite::class.hashCode()
        init {
            layout = R.layout.node_fill_white
            viewHolderMap[nodeId] = this
        }
    }

}
