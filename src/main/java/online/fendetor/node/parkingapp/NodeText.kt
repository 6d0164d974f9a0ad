/*
 * Shows one fixed string as a node. Its layout and presenter are registered under an id taken from
 * the class, so the adapter can create and bind its view.
 */
package online.fendetor.node.parkingapp

import android.view.View

import online.fendetor.App
import online.fendetor.R
import online.fendetor.findText
import online.fendetor.node.Node

class NodeText(app : App, private val nodeText : String) : Node(app) {

    override val nodeId get()= Companion.nodeId

    private companion object : NodeRegistry() {

        private val nodeId = NodeText::class.hashCode()

        override var layout = R.layout.node_text_swipe

        init {
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter {
            return Presenter(root)
        }

    }

    override fun bind(np: NodePresenter, pos: Int) {
        (np as Presenter).nText.text = nodeText

    }

    private class Presenter(r: View) : NodePresenter(r) {

        val nText = r.findText(R.id.txt)

        /**
         * Nothing to release: the presenter holds only the text view, and the next bind overwrites
         * it.
         */
        override fun onUnbind() {}
    }

}
