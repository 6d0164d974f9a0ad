/*
 * Implements a top menu button that shows and hides a NodeFilter in the top adapter's node list,
 * placed right after the search node of type TYPE_TO. A click records the selection state, adds or
 * removes the filter node, then shows a toast.
 */
package online.fendetor.node.topMenuBar.SearchFilter

import online.fendetor.App
import online.fendetor.R
import online.fendetor.node.NodeManagement
import online.fendetor.node.TabDefinition
import online.fendetor.node.searchView.NodeSearch
import online.fendetor.node.tabs.TabBus.NodeSearchType
import online.fendetor.node.topMenuBar.AlignmentPair
import online.fendetor.node.topMenuBar.MenuButtonPadding
import online.fendetor.node.topMenuBar.MenuComponentDefinition

class NodeMenuFilterButton (
    private val tab: TabDefinition,
    icon: Int,
    text: String?,
    mgr: NodeManagement,
    alignParams: List<AlignmentPair>,
    padding: MenuButtonPadding) :
    MenuComponentDefinition(mgr, icon, text, alignParams, padding) {
    init {
        App.log("initBtn init layout: $javaClass")
        initLayout(R.layout.node_top_menu_btn)
        setIcon(icon)
        initIconText(text)
        disableText()
        // The steps run in this order: selection is copied first, then the list changes, then the
        // toast shows.
        buttonView?.setOnClickListener { view ->
            isSelected = view.isSelected
            App.log("onClickmenu clicked btn")
            showFilter()
            updateData()
        }
    }
    private fun updateData() {
        app.showToast("Updating nodes (filter)")
    }

    private fun showFilter() {
        // If there is no TYPE_TO search node, the click changes nothing in the list.
        val index = findSearchNodeIndex()
        if (index != null) {
            // A click shows the filter node after the "to" search, and the next click removes it
            // again. The node list notifies the adapter of both.
            val shown = mgr.adapterTop.nodes.getOrNull(index)
            // With nodes [A, SearchTo, B] the index is 2; B is not a NodeFilter, so the filter is
            // inserted at 2. On the next click the NodeFilter sits at 2 and is removed. If
            // SearchTo is last, the index equals the list size, so getOrNull gives null and add
            // appends.
            if (shown is NodeFilter) shown.removeSelf()
            else mgr.adapterTop.nodes.add(index, NodeFilter(app))
        }
    }

    // Position right after the "to" search node, or null if there is none.
    private fun findSearchNodeIndex(): Int? {
        // Only the first TYPE_TO search node counts; the loop returns as soon as it finds one.
        for (topNodeWithIndex in mgr.adapterTop.nodes.withIndex()) {
            val node = topNodeWithIndex.value
            if (node is NodeSearch) {
                if (node.searchType == NodeSearchType.TYPE_TO) {
                    return topNodeWithIndex.index + 1
                }
            }
        }
        return null
    }
}
