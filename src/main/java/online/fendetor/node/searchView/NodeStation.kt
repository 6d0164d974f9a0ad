/*
 * Renders one station row in a search list and animates the row's arrival and removal. The
 * companion registers the row layout and a presenter factory in viewHolderMap under this class's
 * hash code, and nodeId returns that same key. bind styles the row by its position type (first,
 * last or other), fills in the station name, and sends clicks to TabBus.setStation when the parent
 * is a TabBus. Removal takes two steps: removeNode sends REMOVE_NODE as a change payload, the
 * payload bind plays the disappear animation, and the node calls removeSelf only when that
 * animation ends.
 */
package online.fendetor.node.searchView

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton

import online.fendetor.App
import online.fendetor.R
import online.fendetor.findText
import online.fendetor.setGone
import online.fendetor.setVisible
import online.fendetor.entity.Station
import online.fendetor.node.Node
import online.fendetor.node.tabs.TabBus.NodeSearchType
import online.fendetor.node.tabs.TabBus.NodeStationType
import online.fendetor.node.tabs.TabBus.TabBus
import online.fendetor.node.topMenuBar.BusStops.NodeMenuStopsButton

class NodeStation(app: App, private val st: Station, private val nodeParent: Any, private val stType: NodeStationType, private val parentType: NodeSearchType) : Node(app) {

    private class Presenter(root: View) : NodePresenter(root) {
        val stationIco: ImageView = root.findViewById(R.id.station_ico)
        val stationName: TextView = root.findText(R.id.station_name)
        val stationFavBtn: ToggleButton = root.findViewById(R.id.fav_btn)
        val stationSeparator: View = root.findViewById(R.id.separator)
        val stationTopPadding: View = root.findViewById(R.id.top_padding)
        val stationShadowBg: View = root.findViewById(R.id.background_view)

        override fun onUnbind() {
        }
    }

    private companion object : NodeRegistry() {
        override val layout = R.layout.search_station_item
        /**
         * Every NodeStation instance shares this key, because it is derived from the class and not
         * from the instance.
         */
        private val nodeId = NodeStation::class.hashCode()
        override fun createPresenter(root: View): NodePresenter {
            return Presenter(root)
        }
        init {
            // Runs once, when the companion is initialized, so the presenter factory can be found
            // under nodeId.
            viewHolderMap[nodeId] = this
        }
    }

    override val nodeId get() = NodeStation.nodeId

    /**
     * Set after the first appear animation, so binding this node again does not replay it.
     */
    var wasAnimated = false

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter

        //do anim
        stationAddAnim(np.root, pos)

        //show or hide separator
        when (stType) {
            // The first row gets the top shadow, separator and top padding; the last row gets the
            // bottom shadow with neither; other rows clear the background with 0 and show only the
            // separator.
            NodeStationType.TYPE_FIRST -> {
                App.log("stationType: first")
                np.stationShadowBg.setBackgroundResource(R.drawable.shadow_station_top)
                np.stationSeparator.setVisible()
                np.stationTopPadding.setVisible()
            }
            NodeStationType.TYPE_LAST -> {
                App.log("stationType: last")
                np.stationShadowBg.setBackgroundResource(R.drawable.shadow_station_bottom)
                np.stationSeparator.setGone()
                np.stationTopPadding.setGone()
            }
            else -> {
                App.log("stationType: normal")
                np.stationShadowBg.setBackgroundResource(0)
                np.stationSeparator.setVisible()
                np.stationTopPadding.setGone()
            }
        }

        //bind data
        np.stationName.text = st.stationName
        np.stationFavBtn.setOnCheckedChangeListener { _, _ ->  }    //TODO: favorite list

        //set interactive
        when {
            nodeParent is TabBus -> {
                // A click reports this station and parentType back to the owning TabBus.
                np.root.setOnClickListener { nodeParent.setStation(st, parentType) }
            }
            nodeParent is NodeMenuStopsButton -> {

            }
        }
    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        np as Presenter
        when {
            // Only the first payload is checked, and any value other than REMOVE_NODE does
            // nothing.
            payloads.isNotEmpty() && payloads[0] == REMOVE_NODE -> {
                stationRemAnim(np.root)
            }
        }
    }

    private fun stationAddAnim(view: View, pos: Int) {
        // Only positions 0 to 9 animate, and each is staggered by its position; for example, pos 3
        // starts after 3 * 250 = 750 ms. A node first bound at position 10 or later stays
        // unmarked.
        if(!wasAnimated && (pos < LAST_VISIBLE_CHILD)) {
            val listAddAnim = AnimationUtils.loadAnimation(app, R.anim.node_station_appear)
            listAddAnim.startOffset = (pos * ANIM_DELAY).toLong()
            view.startAnimation(listAddAnim)
            wasAnimated = true
        }
    }

    private fun stationRemAnim(view: View) {
        val showAnim = AnimationUtils.loadAnimation(app, R.anim.node_station_disappear)
        showAnim.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {
                TODO("not implemented")
            }

            override fun onAnimationEnd(p0: Animation?) {
                // The node removes itself from the list only after the fade has finished, so the
                // row stays visible while it animates.
                showAnim.setAnimationListener(null)
                removeSelf()
            }

            override fun onAnimationStart(p0: Animation?) {
                App.log("removeNodeStation animStart")
            }

        })
        // Starts the disappear animation 50 ms after it is applied.
        showAnim.startOffset = ANIM_OFFSET
        view.startAnimation(showAnim)

    }
    /**
     * Does not remove the node at once; the payload sent here reaches the payload bind, which
     * animates and then removes the node.
     */
    fun removeNode() {
        App.log("removeNodeStation remFun")
        notifyChanged(REMOVE_NODE)
    }
}
