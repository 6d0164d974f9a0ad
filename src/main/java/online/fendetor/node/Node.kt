/*
 * Models one item of a RecyclerView list: each node is rendered into a presenter (a ViewHolder)
 * built by the NodeRegistry registered under its id, and it can update or remove itself through
 * its adapter. Activity lifecycle calls arrive through the onActivity methods, and
 * onActivityDestroy cancels every coroutine the node launched. Work started with runWhileVisible
 * is tied to the visible period and cancelled in onStopVisible.
 */
package online.fendetor.node

import android.content.Intent
import android.view.View
import androidx.annotation.CallSuper
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import online.fendetor.App

abstract class Node(val app: App) : ApiLifecycle() {

    abstract class NodeRegistry {
        abstract val layout: Int
        abstract fun createPresenter(root: View): NodePresenter
    }

    abstract class NodePresenter(root: View) : RecyclerView.ViewHolder(root) {
        val root: View get() = itemView
        open fun onUnbind() {}
    }

    companion object {
        internal val viewHolderMap: HashMap<Int, NodeRegistry> = object : HashMap<Int, NodeRegistry>() {
            // Registering a second registry under an id already present fails the check with
            // IllegalStateException.
            override fun put(key: Int, value: NodeRegistry): NodeRegistry? {
                val oldValue = super.put(key, value)
                check(oldValue == null) // though we check just keys for duplicates
                return oldValue
            }
        }

        fun getViewHolderMap(): HashMap<Int, NodeRegistry> {
            return viewHolderMap
        }
    }

    internal var adapter: NodeAdapter? = null
    internal var boundPresenter: NodePresenter? = null
    var isVisible = false
        internal set
    private var jobWhenVisible: Job? = null

    abstract val nodeId: Int

    @CallSuper
    open fun onActivityStart() {}
    @CallSuper
    open fun onActivityStop() {}
    @CallSuper
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    @CallSuper
    open fun onActivityDestroy() { cancelJob() }

    fun getAdapter() = adapter

    fun setAdapter(adapter: NodeAdapter?) {
        this.adapter = adapter
    }

    /**
     * Renders this node into the given presenter.
     */
    abstract fun bind(np: NodePresenter, pos: Int)

    /**
     * By default, payloads are ignored and a full bind is done.
     */
    open fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        bind(np, pos)
    }

    open fun notifyChanged(payload: Any) {
        adapter?.let {
            // The position is found by searching the adapter's list; nothing happens while no
            // adapter is set.
            it.notifyItemChanged(it.nodes.indexOf(this), payload)
        }
    }

    fun removeSelf() { adapter?.nodes?.remove(this) }

    fun runWhileVisible(
        context: CoroutineContext = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
    ) {
        // Nothing is launched while the node is hidden; a new call cancels the previous job, so at
        // most one visible-period job runs.
        if (isVisible) {
            jobWhenVisible?.cancel()
            jobWhenVisible = launch(context = context, block = block)
        }
    }

    @CallSuper
    open fun onStartVisible() { App.log("onStartVisible $this") }

    @CallSuper
    open fun onStopVisible() {
        App.log("onStopVisible $this")
        jobWhenVisible?.cancel()
        jobWhenVisible = null
    }
}
