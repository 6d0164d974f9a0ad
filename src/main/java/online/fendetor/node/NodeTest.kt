/*
 * Shows a text label node that removes itself from its adapter when clicked. A full bind sets the
 * plain label. A bind with an empty payload list also sets the click handler and the plain label,
 * while any payload prefixes the label with an asterisk.
 */
package online.fendetor.node

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import online.fendetor.App
import online.fendetor.R
import online.fendetor.findText
import online.fendetor.onClick

open class NodeTest(app: App, private val v: String) : Node(app) {
    override val nodeId: Int
        get() = Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as Presenter

        if (payloads.isEmpty()) {
            np.root.onClick {
                // If the node has no adapter, the click does nothing.
                adapter?.nodes?.remove(this)
            }

            np.tv.text = v
        } else {
            // Adding * here in payloads
            np.tv.text = "* $v"
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter

        // The click handler is set again on every full bind, so a recycled view removes the node
        // that is bound to it now.
        np.root.onClick {
            removeSelf()
        }

        np.tv.text = "$v"
    }

    override fun toString() = v

    private class Presenter(root: View) : NodePresenter(root) {
        val tv: TextView = root.findText(R.id.text)

        override fun toString() = tv.text.toString()
    }

    private companion object : NodeRegistry() {
        @LayoutRes
        override var layout = R.layout.node_test

        private val nodeId = NodeTest::class.hashCode()

        init {
            viewHolderMap[nodeId] = this@Companion
        }

        override fun createPresenter(root: View): NodePresenter = Presenter(root)
    }
}
