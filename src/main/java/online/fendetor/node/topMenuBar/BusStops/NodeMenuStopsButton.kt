/*
 * A top-menu button that, when clicked, rebuilds the node lists for the bus-stop view. It empties
 * both adapters' node lists, fills the top adapter with a menu bar (back button, filter button,
 * centred title) and a search node, then requests station data and fills the bottom adapter with
 * station nodes. The stations field carries each response from the apiCall callbacks to
 * createStationNodes. Each refill passes through clearStationNodesAnim first, so old station nodes
 * are removed before new ones are added.
 */
package online.fendetor.node.topMenuBar.BusStops

import android.widget.RelativeLayout.ALIGN_PARENT_END
import android.widget.RelativeLayout.ALIGN_PARENT_START
import android.widget.RelativeLayout.CENTER_HORIZONTAL

import java.io.IOException

import online.fendetor.App
import online.fendetor.JsonPreferences
import online.fendetor.R
import online.fendetor.entity.StationList
import online.fendetor.node.NodeManagement
import online.fendetor.node.TabDefinition
import online.fendetor.node.searchView.LAST_VISIBLE_CHILD
import online.fendetor.node.searchView.NodeSearch
import online.fendetor.node.searchView.NodeStation
import online.fendetor.node.tabs.TabBus.NodeSearchType
import online.fendetor.node.tabs.TabBus.NodeStationType
import online.fendetor.node.topMenuBar.AlignmentPair
import online.fendetor.node.topMenuBar.MenuButtonPadding
import online.fendetor.node.topMenuBar.MenuComponentDefinition
import online.fendetor.node.topMenuBar.NodeMenuBackButton
import online.fendetor.node.topMenuBar.NodeMenuItemText
import online.fendetor.node.topMenuBar.NodeTopMenu
import online.fendetor.node.topMenuBar.SearchFilter.NodeMenuFilterButton

class NodeMenuStopsButton(
        private val tab: TabDefinition,
        icon: Int,
        text: String?,
        mgr: NodeManagement,
        alignParams: List<AlignmentPair>,
        padding: MenuButtonPadding
) : MenuComponentDefinition(mgr, icon, text, alignParams, padding) {

    /**
     * Set only in the apiCall success callbacks; while it is null, createStationNodes adds
     * nothing.
     */
    private var stations: StationList? = null

    init {
        App.log("initBtn: init layout: " + this.javaClass)

        initLayout(R.layout.node_top_menu_btn)
        setIcon(icon)
        initIconText(text)
        disableText()

        // A click copies the clicked view's selected state into isSelected, then rebuilds both
        // node lists through updateData.
        buttonView?.setOnClickListener { view -> isSelected = view.isSelected
            App.log("onClickmenu clicked btn")
            updateData()
        }
    }

    private fun updateData() {
        app.showToast("Updating nodes (stops)")
        mgr.adapterBottom.nodes.clear()
        mgr.adapterTop.nodes.clear()

        // The menu bar is added before the search node, so it comes first in the top adapter's
        // list.
        createTopMenu()
        createSearchNode(NodeSearchType.TYPE_STOP)
        // Station nodes reach the bottom adapter from the success callback of this fetch, not from
        // this method.
        loadStationData(12, NodeSearchType.TYPE_STOP)
    }

    private fun createTopMenu() {
        val filterBtnPadding = app.resources.getDimension(R.dimen.top_btn_padding)

        // getDimension already gives pixels, so the filter button's padding takes it as it is.
        val spaceFilterBtn = filterBtnPadding.toInt()

        // Each component gets a single RelativeLayout rule: back button at the start edge, filter
        // button at the end edge, title centred, each with a null second value.
        val alignmentParams1 = listOf(AlignmentPair(ALIGN_PARENT_START, null))
        val backBtnBusStops = NodeMenuBackButton(tab, R.drawable.navigate_back, null, mgr, alignmentParams1, MenuButtonPadding(0, 0, 0, 0))

        val alignmentParams2 = listOf(AlignmentPair(ALIGN_PARENT_END, null))
        val filterBtnBusStops = NodeMenuFilterButton(tab, R.drawable.ic_filters, null, mgr, alignmentParams2, MenuButtonPadding(spaceFilterBtn, 0, 0, 0))

        val alignmentParams3 = listOf(AlignmentPair(CENTER_HORIZONTAL, null))
        val title = NodeMenuItemText(tab, "Zastávky MHD", mgr, alignmentParams3, MenuButtonPadding(0, 0, 0, 0))
        val components = listOf<MenuComponentDefinition>(backBtnBusStops, filterBtnBusStops, title)

        val topMenu = NodeTopMenu(app, components, 0)
        mgr.adapterTop.nodes.add(topMenu)
    }

    fun getBusStops() {
    }

    private fun createSearchNode(type: NodeSearchType): Boolean {
        val searchNode = NodeSearch(app, this, type)
        return mgr.adapterTop.nodes.add(searchNode)
    }

    /**
     * A null s falls back to loadStationData; otherwise a separate apiCall builds StationList from
     * it.js and rebuilds the station nodes.
     */
    fun apiBusStationData(cityId: Int, s: String?, type: NodeSearchType) {
        clearStationNodesAnim()
        if (s == null) {
            loadStationData(cityId, type)
        } else {
            // Failures are shown to the user as a toast of err.toString().
            apiCall<JsonPreferences>({ throw IOException() }, { err -> app.showToast(err.toString()) }, true, true) {
                stations = StationList(it.js)
                App.log("stations: $stations")
                createStationNodes(type)
            }
        }
    }

    private fun loadStationData(cityId: Int, type: NodeSearchType) {
        clearStationNodesAnim()
        apiCall<JsonPreferences>({ throw IOException() },
                { err -> app.showToast(err.toString()) },
                true, true) {
            stations = StationList(it.js)
            App.log("stations: ${stations?.stList}")
            createStationNodes(type)
        }
    }

    private fun createStationNodes(type: NodeSearchType) {
        clearStationNodesAnim()
        // With three stations, index 0 gets TYPE_FIRST, index 2 (lastIndex) gets TYPE_LAST and
        // index 1 gets TYPE_NORMAL. With one station, index 0 matches the first branch, so it is
        // TYPE_FIRST and never TYPE_LAST.
        stations?.stList?.forEachIndexed() { i, s ->
            when (i) {
                0 -> mgr.adapterBottom.nodes.add(NodeStation(app, s, this, NodeStationType.TYPE_FIRST, type))

                ((stations?.stList?.lastIndex) ?: -1) -> mgr.adapterBottom.nodes.add(
                        NodeStation(app, s, this, NodeStationType.TYPE_LAST, type))

                else -> mgr.adapterBottom.nodes.add(NodeStation(app, s, this, NodeStationType.TYPE_NORMAL, type))
            }
        }
    }

    private fun clearStationNodesAnim() {
        // Only NodeStation entries at positions below LAST_VISIBLE_CHILD have removeNode called;
        // entries further down, or of other types, are dropped by the clear without it.
        mgr.adapterBottom.nodes.forEachIndexed { i, node ->
            if (node is NodeStation && i < LAST_VISIBLE_CHILD) {
                node.removeNode()
            }
        }
        // Clearing after the loop, not inside it, keeps the list unchanged while forEachIndexed
        // walks it.
        mgr.adapterBottom.nodes.clear()
    }

    fun micListener() {
    }
}
