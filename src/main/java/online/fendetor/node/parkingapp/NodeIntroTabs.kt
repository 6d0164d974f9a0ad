/*
 * Shows a row of tabs, one for each IntroDefinition, with back and next buttons that step through
 * them. A full bind rebuilds the tabs. The presenter listens to the TabLayout and sets isSelected
 * on the definition stored in each tab's tag, so only the current tab's definition is active. It
 * also hides a button when there is no tab in that direction. A bind with the UPDATE_VISIBILITY
 * payload only reapplies the stored visibility.
 */
package online.fendetor.node.parkingapp

import android.view.View
import android.widget.Button

import com.google.android.material.tabs.TabLayout

import online.fendetor.App
import online.fendetor.R
import online.fendetor.onClick
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.node.Node
import online.fendetor.node.UPDATE_VISIBILITY

class NodeIntroTabs(app : App, val tabs : List<IntroDefinition>, nodeVisibility : Int) : Node(app) {

    override val nodeId get()= Companion.nodeId

    private companion object : NodeRegistry() {

        /**
         * The class hash serves as this node type's view id; the init block maps it to this
         * registry, which supplies the layout and presenter.
         */
        private val nodeId = NodeIntroTabs::class.hashCode()

        override var layout = R.layout.node_intro_tabs

        init {
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter = Presenter(root)

    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        (np as Presenter).apply {
            if(payloads.isNotEmpty() && payloads[0]==UPDATE_VISIBILITY) updateTabVisibility(tabs)
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        with( (np as Presenter).tabs ) {
            // Tabs are rebuilt from scratch on each full bind; each tab's tag carries its
            // IntroDefinition for the listener. removeAllTabs does not report the selected tab as
            // unselected, so it is unselected first.
            selectTab(null)
            removeAllTabs()
            tabs.forEach {
                val tab = newTab()
                tab.tag = it
                addTab( tab )
            }
        }
        updateTabVisibility(np.root)
    }

    /**
     * Taken from the constructor; no code here changes it afterwards.
     */
    private var tabVisibility = nodeVisibility

    private fun updateTabVisibility(tabs: View) {
        tabs.visibility = tabVisibility
    }

    private class Presenter(root : View) : NodePresenter(root), TabLayout.OnTabSelectedListener {
        val tabs: TabLayout = root.findViewById(R.id.tabs)
        val backBtn: Button = root.findViewById(R.id.backButton)
        val nextBtn: Button = root.findViewById(R.id.nextButton)

        init {
            tabs.addOnTabSelectedListener(this)

            nextBtn.onClick {
                // getTabAt returns null past either end, so next on the last tab and back on the
                // first do nothing.
                tabs.getTabAt(tabs.selectedTabPosition +1)?.select()
            }

            backBtn.onClick {
                tabs.getTabAt(tabs.selectedTabPosition -1)?.select()
            }

        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            // selection is applied on the next pass of the UI message queue
            root.post{
                (tab.tag as IntroDefinition).isSelected = true
                setButtonsVisibility()
            }
        }

        private fun setButtonsVisibility() {
            // Example: with 3 tabs and position 2, index 3 has no tab, so next is hidden and back
            // stays visible.
            val nextIndex = tabs.getTabAt(tabs.selectedTabPosition + 1)
            val backIndex = tabs.getTabAt(tabs.selectedTabPosition - 1)
            if(nextIndex==null) nextBtn.setGone() else nextBtn.setVisible()
            if(backIndex==null) backBtn.setGone() else backBtn.setVisible()

        }

        /**
         * This runs at once while selection is posted, so the old definition cancels its job
         * before the new one is selected.
         */
        override fun onTabUnselected(tab: TabLayout.Tab) {
            (tab.tag as IntroDefinition).isSelected = false
        }

        override fun onTabReselected(tab: TabLayout.Tab) {}

        override fun onUnbind() {
            // The selected tab is unselected first (removeAllTabs does not tell the listener), so
            // its definition cancels its job.
            tabs.selectTab(null)
            tabs.removeAllTabs()
        }
    }

}
