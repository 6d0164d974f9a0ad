/*
 * Describes a list node that inflates the search filter layout. Its companion stores itself in
 * viewHolderMap under an id taken from the class hash, and each instance returns that same id, so
 * node and registry entry match. Both bind overloads cast to Presenter.
 */
package online.fendetor.node.topMenuBar.SearchFilter

import android.view.View

import online.fendetor.App
import online.fendetor.R
import online.fendetor.node.Node

class NodeFilter(app: App): Node(app) {
    companion object: NodeRegistry() {
        override var layout = R.layout.search_filter_layout
        /**
         * A class hash is only stable within one process run, so this id must never be stored or
         * compared across runs.
         */
        private val nodeId: Int = NodeFilter::class.hashCode()
        init {
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter {
            return Presenter(view = root)
        }
    }

    override val nodeId: Int get() {
        return Companion.nodeId
    }

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter
    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as Presenter

        if (payloads.isEmpty()) {
        }
    }

    private class Presenter(view: View):NodePresenter(view) {
        override fun onUnbind() {
        }
    }

}
