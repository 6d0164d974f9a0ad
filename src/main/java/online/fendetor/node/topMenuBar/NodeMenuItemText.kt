/*
 * A text-only item of the top menu bar: it hands the base no icon, builds its view from the text
 * layout, then fills in the text.
 */
package online.fendetor.node.topMenuBar

import online.fendetor.R
import online.fendetor.node.NodeManagement
import online.fendetor.node.TabDefinition

class NodeMenuItemText(
    private val tab: TabDefinition,
    text: String,
    mgr: NodeManagement,
    alignParams: List<AlignmentPair>,
    padding: MenuButtonPadding
) : MenuComponentDefinition(mgr, null, text, alignParams, padding) {
    init {
        this.initLayout(R.layout.node_top_menu_text)
        this.initText()
    }
}
