/*
 * Shows a list of Node objects in a RecyclerView, where the list itself tells the adapter about
 * every insert, removal or replacement and sets or clears each node's adapter reference. Each
 * node's nodeId is its view type; onCreateViewHolder looks that id up in Node.viewHolderMap to
 * inflate the layout and build a presenter. Binding records which presenter each node holds and
 * recycling clears it. A visibility pass, posted after either change, then compares each node's
 * bound state with isVisible and fires onStartVisible or onStopVisible. Activity start, stop and
 * destroy are passed on to every node, and destroy also hands the pending pass to removePost.
 */
package online.fendetor.node

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.function.Predicate
import java.util.function.UnaryOperator
import online.fendetor.App
import online.fendetor.post
import online.fendetor.removePost

class NodeAdapter : RecyclerView.Adapter<Node.NodePresenter>() {
    private val visibilityUpdater = VisibilityUpdater()

    // Marks a node visible while it has a bound presenter and fires the visibility callbacks on change.
    private inner class VisibilityUpdater : Runnable {
        // Folds repeated schedule() calls into one pending run until run() clears the flag.
        private var isScheduled = false
        override fun run() {
            // Cleared before the callbacks, so a schedule() made from inside them queues a new
            // pass.
            isScheduled = false
            nodes.forEach {
                val isBound = it.boundPresenter != null
                // Callbacks fire only on a change: a node bound and then recycled before the pass
                // runs keeps its old isVisible and gets no callback.
                if (isBound != it.isVisible) {
                    it.isVisible = isBound
                    if (isBound)
                        it.onStartVisible()
                    else
                        it.onStopVisible()
                }
            }
        }

        fun schedule() {
            if (!isScheduled) {
                isScheduled = true
                post(0, visibilityUpdater)
            }
        }
    }

    /**
     * Looks the node up with indexOf, which is a linear scan using equality; a node not in the
     * list is ignored, and the payload arrives in the three-argument onBindViewHolder.
     */
    fun notifyNodeChanged(node: Node, payload: Any? = null) {
        val i = nodes.indexOf(node)
        if (i != -1)
            notifyItemChanged(i, payload)
    }

    // Every change to this list notifies the adapter and updates the nodes' adapter reference.
    val nodes = object : ArrayList<Node>() {
        override fun add(element: Node): Boolean {
            // Appending goes through the indexed add, so notifying and attaching happen in one
            // place.
            add(size, element)
            return true
        }

        override fun add(index: Int, element: Node) {
            notifyItemInserted(index)
            element.adapter = this@NodeAdapter
            super.add(index, element)
        }

        override fun addAll(index: Int, elements: Collection<Node>): Boolean {
            // The range length is elements.size: inserting 3 nodes at index 2 announces positions
            // 2 to 4.
            notifyItemRangeInserted(index, elements.size)
            elements.forEach { it.adapter = this@NodeAdapter }
            return super.addAll(index, elements)
        }

        override fun addAll(elements: Collection<Node>): Boolean {
            return addAll(size, elements)
        }

        override fun clear() {
            // size is read before clearing, so every current position is reported as removed.
            notifyItemRangeRemoved(0, size)
            forEach { it.adapter = null }
            super.clear()
        }

        override fun removeRange(fromIndex: Int, toIndex: Int) {
            // toIndex is exclusive: removeRange(1, 4) reports 3 removals starting at 1 and
            // detaches the nodes at 1, 2 and 3.
            notifyItemRangeRemoved(fromIndex, toIndex - fromIndex)
            for (i in fromIndex until toIndex)
                get(i).adapter = null
            super.removeRange(fromIndex, toIndex)
        }

        override fun set(index: Int, element: Node): Node {
            // A replacement is reported as a change at the same position; the old node is detached
            // and the new one attached.
            notifyItemChanged(index)
            get(index).adapter = null
            element.adapter = this@NodeAdapter
            return super.set(index, element)
        }

        override fun removeAt(index: Int): Node {
            notifyItemRemoved(index)
            get(index).adapter = null
            return super.removeAt(index)
        }

        // Removes only the first match, through removeAt, so notification and detaching stay in
        // one place.
        override fun remove(element: Node): Boolean {
            val i = indexOf(element)
            if (i != -1) {
                removeAt(i)
                return true
            }
            return false
        }

        // Each element of c removes one matching node if present; the result is true even when
        // nothing was removed.
        override fun removeAll(c: Collection<Node>): Boolean {
            c.forEach {
                remove(it)
            }
            return true
        }

        // Bulk operations that would skip notification and adapter assignment throw instead.
        private fun noImp(): Nothing = throw IllegalStateException("not implemented")
        override fun retainAll(c: Collection<Node>) = noImp()
        override fun replaceAll(operator: UnaryOperator<Node>) = noImp()
        override fun sort(c: Comparator<in Node>?) = noImp()
        override fun removeIf(filter: Predicate<in Node>) = noImp()
    }

    override fun getItemCount() = nodes.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Node.NodePresenter {
        // The view type is a nodeId; a node class that has not registered in viewHolderMap makes
        // this throw.
        val reg = Node.viewHolderMap[viewType] ?: throw IllegalStateException("Node type $viewType not registered")
        val root = LayoutInflater.from(parent.context).inflate(reg.layout, parent, false)
        return reg.createPresenter(root)
    }

    override fun getItemViewType(position: Int) = nodes[position].nodeId
    /**
     * All binding goes through the payload overload below; this form throws if it is ever called.
     */
    override fun onBindViewHolder(holder: Node.NodePresenter, position: Int) = throw IllegalStateException()
    override fun onBindViewHolder(np: Node.NodePresenter, position: Int, payloads: MutableList<Any>) {
        val node = nodes[position]
        // A presenter newly given to this node is first taken from whichever node still holds it,
        // so one presenter is bound to at most one node.
        if (node.boundPresenter != np) {
            onUnbind(np)
            node.boundPresenter = np
            visibilityUpdater.schedule()
        }
        // Empty payloads mean a full bind; non-empty ones come from notifyNodeChanged and allow a
        // partial update.
        if (payloads.isEmpty()) {
            App.log("onBind $np")
            node.bind(np, position)
        } else
            node.bind(np, position, payloads)
    }

    private fun onUnbind(np: Node.NodePresenter) {
        // Linear search for the node currently holding np; if no node holds it, nothing is
        // scheduled.
        nodes.find { it.boundPresenter == np }?.let {
            it.boundPresenter = null
            visibilityUpdater.schedule()
        }
    }

    override fun onViewRecycled(np: Node.NodePresenter) {
        App.log("onViewRecycled $np")
        // The presenter is told first, then the node releases it and a visibility pass is
        // scheduled.
        np.onUnbind()
        onUnbind(np)
    }

    fun onActivityStart() = nodes.forEach { it.onActivityStart() }
    fun onActivityStop() = nodes.forEach { it.onActivityStop() }
    fun onActivityDestroy() {
        nodes.forEach { it.onActivityDestroy() }
        // Hands the updater to removePost, the counterpart of the post made by schedule().
        removePost(visibilityUpdater)
    }
}
