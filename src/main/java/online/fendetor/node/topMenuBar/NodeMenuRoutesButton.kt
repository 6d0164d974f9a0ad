/*
 * A routes button of the top menu bar, shown as an icon with its text disabled. Clicking it copies
 * the view's selection state and shows a toast.
 */
package online.fendetor.node.topMenuBar

import online.fendetor.App
import online.fendetor.R
import online.fendetor.node.NodeManagement

class NodeMenuRoutesButton(
    icon: Int,
    text: String?,
    mgr: NodeManagement,
    alignParams: List<AlignmentPair>,
    padding: MenuButtonPadding
) : MenuComponentDefinition(mgr, icon, text, alignParams, padding) {
    init {
        App.log("initBtn init layout: ${this::class.java}")
        this.initLayout(R.layout.node_top_menu_btn)
        this.setIcon(icon)
        this.initIconText(text)
        this.disableText()
        this.buttonView?.apply {
            this.setOnClickListener { b ->
                this@NodeMenuRoutesButton.isSelected = b.isSelected
                App.log("onClickmenu clicked btn")
                updateData()
            }
        }
    }

    /**
     * Only shows a toast; unlike the back button it leaves the adapters' node lists alone.
     */
    private fun updateData() {
        this.app.showToast("Updating nodes (routes)")
    }
}
