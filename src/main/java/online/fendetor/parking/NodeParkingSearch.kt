package online.fendetor.parking

import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton

import androidx.recyclerview.widget.RecyclerView

import online.fendetor.App
import online.fendetor.R
import online.fendetor.afterTextChanged
import online.fendetor.find
import online.fendetor.node.Node
import online.fendetor.onClick
import online.fendetor.setVisibleNotGone

class NodeParkingSearch(app: App, private val map: ParkingMap) : Node(app) {
    override val nodeId get() = Companion.nodeId

    private companion object : Node.NodeRegistry() {
        /**
         * The id is the class hash, so every instance of this node type shares one presenter
         * registration and layout.
         */
        private val nodeId = NodeParkingSearch::class.hashCode()
        override var layout = R.layout.node_parking_search
        // Registers this node type so its presenter can be created from the layout
        init {
            Node.viewHolderMap[nodeId] = this
        }
        override fun createPresenter(root: View): NodePresenter = Presenter(root)
        private class Presenter(root: View) : NodePresenter(root) {
            val menuBtn : View = root.find(R.id.menuBtn)
            val ed      : EditText = root.find(R.id.ed)
            val closeBtn: ImageButton = root.find(R.id.clearBtn)
            val rv      : RecyclerView = root.find(R.id.parking_rv)
            var watcher : TextWatcher? = null
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        // Safe only because the id from getNodeId maps to this companion, whose createPresenter
        // always builds this Presenter.
        np as Presenter
        maybeShowCloseButton(np)
        np.menuBtn.onClick {
            map.initMenuItems()
            map.activity.showDrawerMenu()
        }
        // Typing lists the loaded lots whose name or address holds the text; a tap on the field
        // opens the list. The watcher of an earlier bind is removed first, so they do not stack.
        np.ed.removeTextChangedListener(np.watcher)
        np.watcher = np.ed.afterTextChanged { text ->
            results = map.parkingLots.filter { it.place.name.contains(text, true) || it.place.address?.contains(text, true) == true }
            refreshResults()
            maybeShowCloseButton(np)
        }
        np.ed.onClick {
            refreshResults()
        }
        // Clearing the text does not fire a visibility update by itself here, so the button state
        // is recomputed right after.
        np.closeBtn.onClick {
            np.ed.text.clear()
            maybeShowCloseButton(np)
        }

    }

    private var results: List<ParkingLot> = mutableListOf()
    private fun maybeShowCloseButton(np: Presenter) {
        // Shown only while the field holds at least one character; setVisibleNotGone keeps its
        // space in the layout either way.
        np.closeBtn.setVisibleNotGone(np.ed.text.count() > 0)
    }

    private fun refreshResults() {
        // Switches the map into search results mode once, then reuses it on later refreshes.
        if (!map.isUiModeSearch()) map.createSearchResultsMode()
        map.refreshSearchData(results)
    }

}
