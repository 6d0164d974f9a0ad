/*
 * Shows a search-bar row whose icons, hint and right-button action depend on searchType, and sends
 * typed text to the owning node so it can load station data. The full bind sets up the row,
 * attaches a fresh text watcher and installs a focus listener that toggles the keyboard, the tabs
 * and the right icon. The public methods only store state and call notifyChanged with one of the
 * payload codes; the payload bind then applies that change to the row. The watcher is detached
 * around every programmatic setText, so writing a chosen station name does not start a new search.
 */
package online.fendetor.node.searchView

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import online.fendetor.App
import online.fendetor.R
import online.fendetor.node.Node
import online.fendetor.node.tabs.TabBus.NodeSearchType
import online.fendetor.node.tabs.TabBus.TabBus
import online.fendetor.node.topMenuBar.BusStops.NodeMenuStopsButton
import online.fendetor.onFocusChange
import online.fendetor.post
import online.fendetor.setGone
import online.fendetor.setInvisible
import online.fendetor.setVisible

/**
 * Payload codes for notifyChanged, matched in the payload bind. Only payloads[0] is read, and each
 * search type handles only some codes: REQUEST_FOCUS only for TYPE_TO, UPDATE_RIGHT_ICON only for
 * TYPE_FROM, and the flipped update only for FROM and TO. Other codes are ignored.
 */
internal const val UPDATE_STATION_DATA = 101
internal const val UPDATE_RIGHT_ICON = 102
internal const val REQUEST_FOCUS = 100
internal const val UPDATE_STATION_DATA_FLIPPED = 103
internal const val UPDATE_FOCUS = 104

/**
 * node is held as Any and narrowed by smart casts at each use. Hints, cross and flip icons, focus
 * handling and list clearing run only for a TabBus. A NodeMenuStopsButton gets only the mic button
 * and the search calls.
 */
class NodeSearch(
    app: App,
    private val node: Any,
    val searchType: NodeSearchType
) : Node(app) {

    /**
     * Set by updateSearchTextData and written into the field by setNewStationName; null shows an
     * empty field.
     */
    private var selectedStation: String? = null
    private var textWatcher: TextWatcher? = null

    override val nodeId: Int get() {
        return NodeSearch.nodeId
    }

    /**
     * The left icon is a hollow circle for FROM, a filled circle for TO, and invisible for STOP,
     * so it still holds its space. The second right button is always gone, and the right button
     * starts as the mic.
     */
    override fun bind(np: NodePresenter, pos: Int) = (np as Presenter).run {

        when (searchType) {
            NodeSearchType.TYPE_FROM -> {
                searchIcoLeft.setVisible()
                searchIcoLeft.setImageResource(R.drawable.ic_circle_blue_hollow)
                setMicIcon(searchIcoRight)
                searchIcoRightSec.setGone()
                setEditTextHint(searchEt)
            }
            NodeSearchType.TYPE_TO -> {
                searchIcoLeft.setVisible()
                searchIcoLeft.setImageResource(R.drawable.ic_circle_blue_full)
                setMicIcon(searchIcoRight)
                searchIcoRightSec.setGone()
                setEditTextHint(searchEt)
            }
            NodeSearchType.TYPE_STOP -> {
                searchIcoLeft.setInvisible()
                searchIcoRightSec.setGone()
                setMicIcon(searchIcoRight)
                setEditTextHint(searchEt)
            }
        }

        // A new watcher replaces textWatcher on every full bind; the watcher the row held before
        // (this node's or another's) is detached first, so the field has one watcher only.
        onUnbind()
        createTextWatcher()
        addTextChangeListener(searchEt)
        watcher = textWatcher

        // The listener acts only for a TabBus. Gaining focus shows the keyboard, clears the
        // station list and turns the right button into a cross. Losing focus hides the keyboard
        // and restores the mic or flip icon. FROM and TO also hide or show the tabs in a posted
        // call, while STOP leaves the tabs alone.
        searchEt.onFocusChange { et, isFocused ->


            if (node is TabBus) {
                when (searchType) {
                    NodeSearchType.TYPE_FROM -> {

                        if (isFocused) {
                            app.showKeyboard()
                            et.post {
                                node.hideTabs()
                            }
                            App.log("focusEt fromFocused")
                            clearSearchList()
                            setCrossIcon(searchIcoRight)
                        } else {
                            app.hideKeyboard(et)
                            et.post {
                                node.showTabs()
                            }
                            App.log("focusEt fromUnFocused")
                            // Flip is offered only when both ends are chosen; otherwise the mic is
                            // shown.
                            if (node.isToSelected() && node.isFromSelected()) {
                                setFlipIcon(searchIcoRight)
                            } else {
                                setMicIcon(searchIcoRight)
                            }
                        }
                    }

                    NodeSearchType.TYPE_TO -> {
                        if (isFocused) {
                            app.showKeyboard()
                            et.post {
                                node.hideTabs()
                            }
                            App.log("focusEt toFocused")
                            clearSearchList()
                            setCrossIcon(searchIcoRight)

                        } else {
                            app.hideKeyboard(et)
                            et.post {
                                node.showTabs()
                            }
                            App.log("focusEt toUnFocused")
                            setMicIcon(searchIcoRight)
                        }
                    }
                    NodeSearchType.TYPE_STOP -> {
                        if (isFocused) {
                            app.showKeyboard()
                            clearSearchList()
                            setCrossIcon(searchIcoRight)

                        } else {
                            app.hideKeyboard(et)
                            setMicIcon(searchIcoRight)
                        }
                    }
                }
            }
        }
    }

    /**
     * A non-empty list applies a partial update keyed by its first item, and an empty list goes to
     * super.bind.
     */
    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) = (np as Presenter).run {

        @Suppress("LiftReturnOrAssignment")
        if (payloads.isNotEmpty()) {
            when (searchType) {

                NodeSearchType.TYPE_FROM -> {
                    when (payloads[0]) {

                        // After a FROM station is chosen, its name is written and the list
                        // cleared. If the field then holds text, focus moves on through
                        // TabBus.focusToNode in a posted call. If selectedStation is null, the
                        // field is empty and focus stays.
                        UPDATE_STATION_DATA -> {
                            setNewStationName(np)
                            clearSearchList()
                            if (searchEt.text.isNotEmpty()) {
                                post { focusToNode() }
                            }
                        }
                        // The flipped update only rewrites the text: no list clearing and no focus
                        // change.
                        UPDATE_STATION_DATA_FLIPPED -> setNewStationName(np)
                        UPDATE_RIGHT_ICON -> outsideUpdateRightIconFrom(searchIcoRight)
                        UPDATE_FOCUS -> post { np.searchEt.clearFocus() }
                    }
                }
                NodeSearchType.TYPE_TO -> {
                    when (payloads[0]) {
                        // Clearing focus in a post fires the focus listener's unfocused branch,
                        // which hides the keyboard and restores the mic icon.
                        UPDATE_STATION_DATA -> {
                            clearSearchList()
                            setNewStationName(np)
                            post {
                                np.searchEt.clearFocus()
                            }
                        }
                        UPDATE_STATION_DATA_FLIPPED -> setNewStationName(np)
                        REQUEST_FOCUS -> post {
                            np.searchEt.requestFocus()
                        }
                        UPDATE_FOCUS -> post {
                            np.searchEt.clearFocus()
                        }
                    }
                }
                NodeSearchType.TYPE_STOP -> {
                    when (payloads[0]) {
                        UPDATE_STATION_DATA -> {
                            clearSearchList()
                            setNewStationName(np)
                            post {
                                np.searchEt.clearFocus()
                            }
                        }
                        UPDATE_FOCUS -> post {
                            np.searchEt.clearFocus()
                        }
                    }
                }
            }
        } else {
            super.bind(np, pos, payloads)
        }
    }

    /**
     * isFlipped true sends UPDATE_STATION_DATA_FLIPPED, which only TYPE_FROM and TYPE_TO handle,
     * and only by rewriting the text.
     */
    fun updateSearchTextData(st: String?, isFlipped: Boolean) {
        selectedStation = st
        notifyChanged(if (isFlipped) UPDATE_STATION_DATA_FLIPPED else UPDATE_STATION_DATA)
    }

    /**
     * The watcher is removed before setText and re-added after it. Otherwise afterTextChanged
     * would treat the chosen name as typed input and request data again. The hint is reapplied
     * when the result is empty.
     */
    private fun setNewStationName(np: Presenter) {
        removeTextChangeListener(np.searchEt)
        np.searchEt.setText(selectedStation ?: "", TextView.BufferType.EDITABLE)
        addTextChangeListener(np.searchEt)
        if (np.searchEt.text.isNullOrEmpty()) {
            setEditTextHint(np.searchEt)
        }
    }

    /**
     * Does nothing unless node is a TabBus. In that case the button keeps its previous image and
     * click listener.
     */
    internal fun setCrossIcon(icoBtn: ImageButton) {

        App.log("icoSet: settingCrossIcon $searchType")

        if (node is TabBus) {
            icoBtn.setImageResource(R.drawable.ic_searchview_close)
            icoBtn.setOnClickListener {
                node.removeEditTextData(searchType)

            }
        }
    }

    /**
     * Both owner types get the same image but different click targets; TabBus is told which search
     * type asked.
     */
    internal fun setMicIcon(icoBtn: ImageButton) {
        App.log("icoSet: settingMicIcon $searchType")

        if (node is TabBus) {
            icoBtn.setImageResource(R.drawable.ic_microphone)
            icoBtn.setOnClickListener {
                node.turnOnMic(searchType)
            }
        } else if (node is NodeMenuStopsButton) {
            icoBtn.setImageResource(R.drawable.ic_microphone)
            icoBtn.setOnClickListener {
                node.micListener()
            }
        }
    }

    /**
     * Tapping the flip icon asks the TabBus to swap its data.
     */
    internal fun setFlipIcon(icoBtn: ImageButton) {

        App.log("icoSet: settingFlip $searchType")

        if (node is TabBus) {
            icoBtn.setImageResource(R.drawable.ic_search_view_arrows)
            icoBtn.setOnClickListener {
                node.flipData()
            }
        }
    }

    /**
     * Every search type handles UPDATE_FOCUS by clearing focus in a posted call.
     */
    fun looseFocus() {
        notifyChanged(UPDATE_FOCUS)

    }
    private fun focusToNode() {
        if (node is TabBus) {
            node.focusToNode()
        }
    }

    /**
     * Hints are set only for a TabBus owner, each search type getting its own string resource.
     */
    private fun setEditTextHint(et: EditText) {
        if (node is TabBus) {
            when (searchType) {
                NodeSearchType.TYPE_FROM -> {
                    et.setHint(R.string.main_searchbar_from_hint_position)
                }
                NodeSearchType.TYPE_TO -> {
                    et.setHint(R.string.main_searchbar_to_hint)
                }
                NodeSearchType.TYPE_STOP -> {
                    et.setHint(R.string.stop_searchbar_hint)
                }
            }
        }
    }

    /**
     * Only a TYPE_TO row acts on REQUEST_FOCUS; for the other types this call changes nothing.
     */
    fun requestFocus() {
        notifyChanged(REQUEST_FOCUS)
    }

    /**
     * Only a TYPE_FROM row acts on UPDATE_RIGHT_ICON, choosing flip or mic by the same rule as the
     * focus listener.
     */
    fun updateRightIcon() {
        notifyChanged(UPDATE_RIGHT_ICON)

    }

    private fun outsideUpdateRightIconFrom(ico: ImageButton) {
        if (node is TabBus) {
            if (node.isToSelected() && node.isFromSelected()) {
                setFlipIcon(ico)
            } else {
                setMicIcon(ico)
            }
        }
    }

    internal fun clearSearchList() {
        if (node is TabBus) {
            node.clearStationNodesAnim()
        }
    }

    private fun removeTextChangeListener(et: EditText) {
        et.removeTextChangedListener(textWatcher)
    }

    private fun addTextChangeListener(et: EditText) {
        et.addTextChangedListener(textWatcher)
    }

    /**
     * For a TabBus, non-empty text first removes station data tied to this node and then requests
     * new data with the text as a String. Empty text only notifies UPDATE_RIGHT_ICON, so only a
     * FROM row updates its icon. For a NodeMenuStopsButton, empty text sends a null query instead
     * of being skipped.
     */
    private fun createTextWatcher() {
        textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable) {


                if (node is TabBus) {
                    if (s.isNotEmpty()) {
                        node.removeStationData(this@NodeSearch)
                        node.apiBusStationData(12, "" + s, searchType)
                    } else {
                        App.log("searchSequence: emptyData")
                        notifyChanged(UPDATE_RIGHT_ICON)
                    }
                } else if (node is NodeMenuStopsButton) {
                    if (s.isNotEmpty()) {
                        node.apiBusStationData(12, "" + s, searchType)
                    } else {
                        App.log("searchSequence: emptyData")
                        node.apiBusStationData(12, null, searchType)
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        }
    }

    /**
     * Holds the row's views.
     */
    class Presenter(root: View) : NodePresenter(root) {

        // The text watcher of the node bound to this row; unbinding detaches it from the field.
        var watcher: TextWatcher? = null

        /**
         * Removes the watcher that the last full bind stored in watcher. This keeps a recycled row
         * from feeding text to a node it no longer shows.
         */
        override fun onUnbind() {
            searchEt.removeTextChangedListener(watcher)
        }

        val searchIcoLeft: ImageView = root.findViewById(R.id.search_icon)
        val searchIcoRight: ImageButton = root.findViewById(R.id.btn_1)
        val searchIcoRightSec: ImageButton = root.findViewById(R.id.btn_2)
        val searchEt: EditText = root.findViewById(R.id.station_search_text)

    }

    /**
     * Created when the class is first used. Its init registers this registry in viewHolderMap
     * under nodeId, so every NodeSearch shares one layout and presenter type.
     */
    private companion object : NodeRegistry() {
        override var layout: Int = R.layout.main_search_bar_from
        /**
         * Taken from the class hash, so every instance returns the same id through the nodeId
         * override.
         */
        private val nodeId: Int = NodeSearch::class.hashCode()
        override fun createPresenter(root: View): NodePresenter =
            Presenter(root)

        init {
            layout = R.layout.main_search_bar_from
            viewHolderMap[nodeId] = this
        }
    }
}
