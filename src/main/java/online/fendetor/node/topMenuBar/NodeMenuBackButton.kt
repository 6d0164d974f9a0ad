/*
 * A top-menu button whose click empties the top and bottom adapters' node lists and, on a bus tab,
 * refreshes the hosting activity. The layout is built before the click listener is attached to its
 * view.
 */
package online.fendetor.node.topMenuBar

import online.fendetor.App
import online.fendetor.R
import online.fendetor.RootActivity
import online.fendetor.node.NodeManagement
import online.fendetor.node.TabDefinition
import online.fendetor.node.tabs.TabBus.TabBus

class NodeMenuBackButton(
    private val tab: TabDefinition,
    icon: Int,
    text: String?,
    mgr: NodeManagement,
    alignParams: List<AlignmentPair>,
    padding: MenuButtonPadding
) : MenuComponentDefinition(mgr, icon, text, alignParams, padding) {
    init {
        this.initLayout(R.layout.node_top_menu_btn)
        this.setIcon(icon)
        this.initIconText(text)
        this.buttonView?.apply {
            this.setOnClickListener { b ->
                this@NodeMenuBackButton.isSelected = b.isSelected
                App.log("onClickmenu: clicked btn")
                updateData()
            }
        }
    }

    private fun updateData() {
        this.app.showToast("Updating nodes (back)")
        this.mgr.adapterTop.nodes.clear()
        this.mgr.adapterBottom.nodes.clear()
        // Only a TabBus refreshes. Other tabs keep the cleared lists with no refresh, and the bus
        // tab's activity must be a RootActivity or the cast throws.
        when (val tab = this.tab) {
            is TabBus -> (tab.activity as RootActivity).refreshActivity()
        }
    }
}
