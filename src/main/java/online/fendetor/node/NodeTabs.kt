/*
 * Shows a row of icon tabs as a node and ties tab selection to TabDefinition objects. A full bind
 * rebuilds every tab from the tabs list and stores each definition in its tab's tag. The presenter
 * is its own selection listener and reads that tag to flip isSelected. Visibility is held in the
 * node; changeVisibility requests a partial rebind carrying UPDATE_VISIBILITY, which reapplies
 * only the visibility and does not recreate the tabs.
 */
package online.fendetor.node

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.annotation.LayoutRes
import com.google.android.material.tabs.TabLayout
import online.fendetor.App
import online.fendetor.R
import online.fendetor.find

class NodeTabs(app: App, val tabs: List<TabDefinition>, nodeVisibility: Int)
    : Node(app) {

    private var tabVisibility = nodeVisibility

    override val nodeId: Int
        get() = Companion.nodeId

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as Presenter

        // Only the first payload is checked; an empty list or any other payload leaves the view as
        // it is.
        if (payloads.isNotEmpty() && payloads[0] == UPDATE_VISIBILITY) {
            // Update visibility
            updateTabVisibility(np.tabs)
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter

        val inflater = LayoutInflater.from(np.root.context)
        val tabs = np.tabs
        // Clearing first keeps tabs from piling up when the same view is bound again.
        tabs.removeAllTabs()

        this.tabs.forEach { td ->
            val tab = tabs.newTab()
            val v = inflater.inflate(R.layout.node_tab_item, np.tabs, false)
            v.find<ImageView>(R.id.icon).setImageResource(td.icon)
            tab.customView = v
            tab.tag = td
            tabs.addTab(tab)
        }

        updateTabVisibility(np.root)
    }

    private fun updateTabVisibility(tabs: View) {
        tabs.visibility = tabVisibility
    }

    fun changeVisibility(state: Int) {
        tabVisibility = state
        notifyChanged(UPDATE_VISIBILITY)
    }

    internal class Presenter(root: View) : NodePresenter(root),
        TabLayout.OnTabSelectedListener {
        val tabs = root as TabLayout

        init {
            tabs.addOnTabSelectedListener(this)
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            val td = tab.tag as TabDefinition
            td.isSelected = false
        }

        override fun onTabReselected(tab: TabLayout.Tab) {
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            // Setting isSelected waits for a later pass of the view's message queue, so the
            // definition's onSelected runs after this callback returns.
            root.post {
                val td = tab.tag as TabDefinition
                td.isSelected = true
            }
        }

        override fun onUnbind() {
            tabs.removeAllTabs()
        }
    }

    private companion object : NodeRegistry() {
        @LayoutRes
        override var layout = R.layout.node_tabs
        private val nodeId = NodeTabs::class.hashCode()

        init {
            viewHolderMap[nodeId] = this@Companion
        }

        override fun createPresenter(root: View): NodePresenter = Presenter(root)
    }
}
