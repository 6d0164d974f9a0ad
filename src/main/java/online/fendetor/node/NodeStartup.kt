/*
 * A node that shows node_startup_layout and binds no data, registered in viewHolderMap like the
 * other node types.
 */
package online.fendetor.node

import android.view.View
import online.fendetor.App
import online.fendetor.R

class NodeStartup(app: App) : Node(app) {
    override val nodeId: Int
        get() = NodeStartup.nodeId

    private class Presenter(root: View) : NodePresenter(root)
    /**
     * Left empty because the startup layout has no views that take data.
     */
    override fun bind(np: NodePresenter, pos: Int) {
    }

    companion object : NodeRegistry() {
        override var layout: Int = R.layout.node_startup_layout
        override fun createPresenter(root: View): NodePresenter = Presenter(root)
        /**
         * The hashCode key is both the viewHolderMap key and the view type reported by
         * getItemViewType.
         */
        private val nodeId = NodeStartup::class.hashCode()
        init {
            layout = R.layout.node_startup_layout
            viewHolderMap[nodeId] = this
        }
    }
}
