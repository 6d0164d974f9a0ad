/*
 * Runs the bus search tab. It keeps the chosen departure and destination stations and rebuilds the
 * node lists of two adapters held by the manager: a top list with the toolbar, the search fields
 * and the tab strip, and a bottom list with tickets, station suggestions or journeys. Selecting
 * the tab removes all non-tab top nodes, inserts fresh search fields and the toolbar at index 0,
 * and asks for tickets when neither station is set. Stations picked by voice or from suggestions
 * come back through setStation. Once both ends are set, the routes request's success handler
 * chains the journey search, pairs each journey part with its route and lists the journeys.
 */
package online.fendetor.node.tabs.TabBus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.RelativeLayout

import java.io.IOException
import java.util.Date

import online.fendetor.App
import online.fendetor.JsonPreferences
import online.fendetor.R
import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiSearchResults
import online.fendetor.api.ApiSearchResults.Journey
import online.fendetor.api.ApiSearchResults.Journey.Part
import online.fendetor.api.ApiTicketResults
import online.fendetor.api.JourneySearchData
import online.fendetor.entity.RouteList
import online.fendetor.entity.Station
import online.fendetor.entity.StationList
import online.fendetor.node.Node
import online.fendetor.node.NodeManagement
import online.fendetor.node.NodeTabs
import online.fendetor.node.TabDefinition
import online.fendetor.node.searchView.LAST_VISIBLE_CHILD
import online.fendetor.node.searchView.NodeSearch
import online.fendetor.node.searchView.NodeStation
import online.fendetor.node.topMenuBar.AlignmentPair
import online.fendetor.node.topMenuBar.BusStops.NodeMenuStopsButton
import online.fendetor.node.topMenuBar.MenuButtonPadding
import online.fendetor.node.topMenuBar.MenuComponentDefinition
import online.fendetor.node.topMenuBar.NodeMenuProfileButton
import online.fendetor.node.topMenuBar.NodeMenuRoutesButton
import online.fendetor.node.topMenuBar.NodeTopMenu
import online.fendetor.node.topMenuBar.SearchFilter.NodeMenuFilterButton

/**
 * The Activity is kept only for the audio permission request in audioPermCheck.
 */
class TabBus(val activity : Activity, mgr : NodeManagement) : TabDefinition(mgr, R.string.node_tab_bus, R.drawable.ic_bus) {
    /**
     * Null means that end of the trip is not chosen; isFromSelected and isToSelected test exactly
     * this, and getSearchData sends an empty id list for a null end.
     */
    private var fromStation: Station? = null
    private var toStation: Station? = null
    /**
     * Set by a successful station search and read by createStationNodes to build the suggestion
     * list.
     */
    private var stations : StationList? = null
    /**
     * Filled by the routes request before journeys are asked for; getJourneys adds no nodes while
     * it is still null.
     */
    private var routes : RouteList? = null


    /**
     * Stations kept from an earlier visit survive the reset, because onUnselected does not clear
     * them, so tickets are requested only when neither end is set.
     */
    override fun onSelected() {
        super.onSelected()
        app.showToast("Init bus")
        returnToDefaultState()
        if(!isFromSelected() && !isToSelected()){
            App.log("ticketCall: station nulls")
            apiTicketData(120)

        }
    }


    /**
     * Removes every non-tab node from the top list and empties the bottom list; the station
     * choices stay.
     */
    override fun onUnselected() {
        super.onUnselected()
        clearTabNodes()
    }


    /**
     * Clears one end's station and its field text. If the other end is also empty, the field loses
     * focus and tickets are requested again to refill the bottom list. If no matching search node
     * is found, the station is left as it was.
     */
    fun removeEditTextData(type: NodeSearchType) {
        when (type) {
            NodeSearchType.TYPE_FROM -> {
                val temp = findNode(NodeSearch::class.hashCode(), NodeSearchType.TYPE_FROM)
                if (temp is NodeSearch) {
                    fromStation = null
                    temp.updateSearchTextData(null, false)

                    if (!isFromSelected() && !isToSelected()) {
                        temp.looseFocus()
                        apiTicketData(120)
                    }
                }
            }
            NodeSearchType.TYPE_TO -> {
                val temp = findNode(NodeSearch::class.hashCode(), NodeSearchType.TYPE_TO)
                if (temp is NodeSearch) {
                    toStation = null
                    temp.updateSearchTextData(null, false)

                    if (!isFromSelected() && !isToSelected()) {
                        temp.looseFocus()
                        apiTicketData(120)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Starts one recognition session for the given field and turns the top recognized phrase into
     * a station query through apiBusStationData. Errors appear as a toast with the numeric error
     * code.
     */
    fun turnOnMic(type: NodeSearchType) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "online.fendetor")
        // A new recognizer is created on every call, using the application context; it is
        // destroyed once it gives its results or an error.
        val recognizer = SpeechRecognizer.createSpeechRecognizer(app)
        val listener: RecognitionListener = object : RecognitionListener {
            // The first recognition alternative, the best match, is the query. If the result list
            // is null or empty, a toast is shown and no search runs.
            override fun onResults(results: Bundle) {
                recognizer.destroy()
                val result_arr = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                if(result_arr.isNullOrEmpty()){
                    app.showToast("No voice results")
                }else{
                    val res = result_arr[0]
                    App.log("voiceRec: $res")
                    apiBusStationData(12, res, type)
                }

            }
            override fun onReadyForSpeech(params: Bundle) {
                app.showToast("Ready for speech")
            }
            override fun onError(error: Int) {
                recognizer.destroy()
                app.showToast("Error listening for speech: $error")
            }
            override fun onBeginningOfSpeech() {
                println("Speech starting")
            }
            override fun onBufferReceived(buffer: ByteArray) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle) {}
            override fun onPartialResults(partialResults: Bundle) {}
            override fun onRmsChanged(rmsdB: Float) {}
        }
        recognizer.setRecognitionListener(listener)
        recognizer.startListening(intent)
    }

    /**
     * Swaps the two ends, rewrites both fields, drops the suggestions and starts the
     * routes-then-journeys chain. Example: from A and to null becomes from null and to A, and the
     * search still runs with an empty departure list. Nothing changes unless both search nodes
     * exist.
     */
    fun flipData() {
        val fromNode: Node? = findNode(NodeSearch::class.hashCode(),NodeSearchType.TYPE_FROM)
        val toNode: Node? = findNode(NodeSearch::class.hashCode(),NodeSearchType.TYPE_TO)
        if (fromNode is NodeSearch && toNode is NodeSearch) {
            val temp = toStation
            toStation = fromStation
            fromStation = temp
            fromNode.updateSearchTextData(fromStation?.stationName , true)
            toNode.updateSearchTextData(toStation?.stationName , true)
            clearStationNodesAnim()
            getRoutesCall(12)
        }
    }

    /**
     * Used when the destination is cleared, so the departure field can refresh its right icon.
     */
    private fun changeRightIcoStateFrom() {
        val fromNode: Node? = findNode(NodeSearch::class.hashCode(),NodeSearchType.TYPE_FROM)
        if (fromNode is NodeSearch) {
            fromNode.updateRightIcon()
        }
    }

    /**
     * Stores the picked station and refreshes both fields' right icons. The search starts only
     * when the opposite end is already set. Picking "to" while "from" is set calls
     * callJourneys(true, ...); with "from" null the tab just waits for the other pick.
     */
    fun setStation(st: Station, type: NodeSearchType) {
        val fromNode: Node? = findNode(NodeSearch::class.hashCode(),NodeSearchType.TYPE_FROM)
        val toNode: Node? = findNode(NodeSearch::class.hashCode(),NodeSearchType.TYPE_TO)

        if (fromNode is NodeSearch && toNode is NodeSearch) {
            when (type) {
                NodeSearchType.TYPE_FROM -> {
                    fromStation = st
                    fromNode.updateSearchTextData(fromStation?.stationName, false)
                    fromNode.updateRightIcon()
                    toNode.updateRightIcon()
                    callJourneys(isToSelected(), fromNode, toNode)
                }
                NodeSearchType.TYPE_TO -> {
                    toStation = st
                    toNode.updateSearchTextData(toStation?.stationName, false)
                    toNode.updateRightIcon()
                    fromNode.updateRightIcon()
                    callJourneys(isFromSelected(), fromNode, toNode)
                }
                else -> {}
            }
        }
    }

    /**
     * isSelected tells whether the other end is set. When it is true, the tab strip comes back,
     * both fields drop focus and the routes request runs.
     */
    private fun callJourneys(isSelected: Boolean, fromNode : NodeSearch, toNode : NodeSearch) {
        if (isSelected) {
            showTabs()
            fromNode.looseFocus()
            toNode.looseFocus()
            getRoutesCall(12)
        }
    }

    fun isToSelected(): Boolean {
        return toStation != null
    }

    fun isFromSelected(): Boolean {
        return fromStation != null
    }

    /**
     * Each node is inserted at index 0, so the last one created ends up on top.
     * returnToDefaultState adds TO, then FROM, then the toolbar, which gives the order toolbar,
     * FROM, TO ahead of the tab strip.
     */
    private fun createSearchNode(type: NodeSearchType) {
        mgr.adapterTop.nodes.add(0, NodeSearch(app, this, type))
    }



    /**
     * Returns the index one before the first NodeTabs, or 0 when that node is first or absent.
     * Example: tabs at index 3 gives 2.
     */
    private fun getTabNodePos(): Int {
        for ((i,n) in mgr.adapterTop.nodes.withIndex()){
            if(n is NodeTabs){
                return if(i == 0){
                    i
                }else{
                    i - 1
                }
            }
        }
        return 0
    }

    /**
     * On success the ticket nodes in the bottom list are replaced; failures show the error as a
     * toast.
     */
    private fun apiTicketData(orgId: Int) {
        apiCall(
                apiBlock = { ApiTicketResults(app.api, orgId) },
                onError = { err -> app.showToast(err.toString()) },
                showProgress = true,
                notifyError = true,
                onSuccess = { createTicketNodes(it) })

    }

    /**
     * Old ticket nodes are removed first, so repeated calls do not stack duplicates.
     */
    private fun createTicketNodes(js:ApiTicketResults){
        clearTicketNodes()
        for(t in js.tickets){
            mgr.adapterBottom.nodes.add(NodeTicket(app, t))
        }
    }

    /**
     * Asks each ticket node to remove itself instead of clearing the list, so non-ticket bottom
     * nodes are left in place.
     */
    private fun clearTicketNodes(){
        mgr.adapterBottom.nodes.forEach {
            if(it is NodeTicket){
                it.removeSelf()
            }
        }
    }

    /**
     * On success, parses the returned JSON into stations and lists them as suggestions for the
     * field that asked.
     */
    fun apiBusStationData(cityId: Int, query: String, type : NodeSearchType) {
        apiCall(
                apiBlock = { throw IOException() },
                onError = { err -> app.showToast(err.toString()) },
                showProgress = true,
                notifyError = true,
                onSuccess = { preferences: JsonPreferences ->
                    stations = StationList(preferences.js)
                    App.log("stations: $stations")
                    createStationNodes(type)
                })
    }



    /**
     * Builds the query from the current state: each id list holds at most one station, and the
     * list is empty when that end is null. The search starts at the current time with no end time,
     * and the walking, transfer and search-hour limits are fixed here.
     */
    private fun getSearchData(): JourneySearchData {
        val fromStations: MutableList<Int> = emptyList<Int>().toMutableList()
        val toStations: MutableList<Int> = emptyList<Int>().toMutableList()
        fromStation?.let { fromStations.add(it.stationId) }
        toStation?.let { toStations.add(it.stationId) }
        return JourneySearchData(
                orgId = 120,
                searchFrom = Date(),
                searchTo = null,
                fromStations = fromStations,
                toStations = toStations,
                maxWalkMins = 45,
                maxTransfers = 4,
                maxSearchHours = 1)
    }

    /**
     * Routes are stored before getJourneys is called, because its success handler needs them to
     * pair journey parts.
     */
    private fun getRoutesCall(cityID: Int) {
        apiCall(
                apiBlock = { throw IOException() },
                onError = { err -> app.showToast(err.toString()) },
                showProgress = true,
                notifyError = true,
                onSuccess = { preferences: JsonPreferences ->
                    routes = RouteList(preferences.js)
                    getJourneys(getSearchData())
                })
    }

    /**
     * The result is used only when routes is non-null; otherwise no pairing happens and no nodes
     * are added.
     */
    private fun getJourneys(sd: JourneySearchData) {
        apiCall(
                apiBlock = { ApiSearchResults(app.api, sd.orgId, sd.searchFrom, sd.searchTo, sd.fromStations, sd.toStations, sd.maxWalkMins, sd.maxTransfers, sd.maxSearchHours) },
                onError = { err -> app.showToast(err.toString()) },
                showProgress = true,
                notifyError = true,
                onSuccess = {
                    routes?.let { it1 ->
                        pairRoutesToJourneys(it1, it.journey)
                        // createJourneyNodes empties the bottom list first, so suggestions or
                        // tickets are replaced.
                        createJourneyNodes(it.journey)
                    }
                })
    }

    /**
     * Sets each journey part's route in place; a part with no matching id keeps the route it
     * already had.
     */
    private fun pairRoutesToJourneys(routes: RouteList, journeys : List<Journey>) {
        for (j in journeys) {
            for (jp in j.parts) {
                addRouteToJourneyPart(jp, routes)
            }
        }
    }

    /**
     * Takes the first route whose id equals tripRouteId; the total work is parts times routes.
     */
    private fun addRouteToJourneyPart(jp: Part, routes: RouteList) {
        for (i in routes.routes.indices) {
            if (routes.routes[i].id == jp.tripRouteId) {
                jp.route = routes.routes[i]
                break
            }
        }
    }

    private fun createJourneyNodes(journeys : List<Journey>) {
        App.log("RootInit: creating NODES")
        App.log("Journeys: ${journeys.size}")
        // Every bottom node is dropped, whatever its type.
        mgr.adapterBottom.nodes.clear()
        for(j in journeys){
            mgr.adapterBottom.nodes.add(NodeJourney(app, j))
        }

    }


    /**
     * Rebuilds the suggestion list with positional styles: index 0 gets FIRST, the last index gets
     * LAST and the rest get NORMAL. A single station matches branch 0 first, so it gets FIRST, not
     * LAST. If stations or its list is null, the bottom list stays empty after clearing.
     */
    private fun createStationNodes(type: NodeSearchType){
        clearStationNodesAnim()
        stations?.stList?.let {
            for((i,st) in it.withIndex()){
                when(i){
                    0 -> {
                        mgr.adapterBottom.nodes.add(NodeStation(app, st, this, NodeStationType.TYPE_FIRST, type))
                    }
                    it.lastIndex -> {
                        mgr.adapterBottom.nodes.add(NodeStation(app, st, this, NodeStationType.TYPE_LAST, type))
                    }
                    else -> {
                        mgr.adapterBottom.nodes.add(NodeStation(app, st, this, NodeStationType.TYPE_NORMAL, type))
                    }
                }
            }
        }

    }

    /**
     * Station nodes at an index below LAST_VISIBLE_CHILD are asked to remove themselves. The whole
     * list is then emptied regardless of type, so tickets and journeys go too.
     */
    fun clearStationNodesAnim(){
        mgr.adapterBottom.nodes.forEachIndexed { i, node ->
            if(node is NodeStation && i < LAST_VISIBLE_CHILD){
                node.removeNode()
            }
        }
        mgr.adapterBottom.nodes.clear()
    }

    /**
     * Hides every tab strip node in the top list with View.GONE, so it takes no layout space.
     */
    fun hideTabs(){
        mgr.adapterTop.nodes.forEach {
            if(it is NodeTabs){
                it.changeVisibility(View.GONE)
            }
        }
    }

    fun showTabs(){
        mgr.adapterTop.nodes.forEach {
            if(it is NodeTabs){
                it.changeVisibility(View.VISIBLE)
            }
        }
    }

    /**
     * The top list is cleared before the search nodes are added. Without that, each selection
     * would stack another pair of fields and another toolbar.
     */
    private fun returnToDefaultState() {
        showTabs()
        clearTabNodes()
        createSearchNode(NodeSearchType.TYPE_TO)
        createSearchNode(NodeSearchType.TYPE_FROM)
        createToolBar()
    }

    /**
     * Buttons are placed with RelativeLayout rules: profile at the start, filter at the end,
     * routes left of filter, and stops left of routes. Each anchor button must therefore be built
     * before the button that refers to it. Padding uses top_btn_padding, truncated to an Int.
     */
    private fun createToolBar(){
        val menuBtnPadding = app.resources.getDimension(R.dimen.top_btn_padding).toInt()
        val profileBtn = NodeMenuProfileButton(this,R.drawable.ic_profile,null, mgr,
            listOf(AlignmentPair(RelativeLayout.ALIGN_PARENT_START , null)),
            MenuButtonPadding(0,0,0,0))
        val filterBtn = NodeMenuFilterButton(this,R.drawable.ic_filters,null, mgr,
            listOf(AlignmentPair(RelativeLayout.ALIGN_PARENT_END , null)),
            MenuButtonPadding(menuBtnPadding,0,0,0))
        val routesBtn = NodeMenuRoutesButton(R.drawable.ic_routes,null, mgr,
            listOf(AlignmentPair(RelativeLayout.LEFT_OF , filterBtn)),
            MenuButtonPadding(menuBtnPadding,0,menuBtnPadding,0))
        val stopsBtn = NodeMenuStopsButton(this,R.drawable.ic_stops,null, mgr,
            listOf(AlignmentPair(RelativeLayout.LEFT_OF , routesBtn)),
            MenuButtonPadding(menuBtnPadding,0,menuBtnPadding,0))
        mgr.adapterTop.nodes.add(0, NodeTopMenu(app,
            listOf<MenuComponentDefinition>(profileBtn, filterBtn, routesBtn,stopsBtn),
            0))
    }

    // Search nodes are matched by their search type, all other nodes by node id
    private fun findNode(n: Int, type: NodeSearchType): Node?{
        // The KClass hash of NodeSearch marks a lookup by search type; any other n is compared
        // with nodeId. Only the top list is searched, and the first match wins.
        if(n == NodeSearch::class.hashCode()){
            mgr.adapterTop.nodes.forEach {
                if(it is NodeSearch){
                    if(it.searchType == type){
                        return it
                    }
                }
            }
        }else{
            mgr.adapterTop.nodes.forEach {
                if(it.nodeId == n){
                    return it
                }
            }
        }
        return null
    }

    /**
     * Only the destination field takes focus.
     */
    fun focusToNode(){
        val temp = findNode(NodeSearch::class.hashCode(), NodeSearchType.TYPE_TO)
        if(temp is NodeSearch){
            temp.requestFocus()
        }
    }

    /**
     * Clears the station without touching the field text, unlike removeEditTextData; only clearing
     * "to" refreshes the departure field's icon.
     */
    fun removeStationData(n: NodeSearch) {
        when (n.searchType) {
            NodeSearchType.TYPE_FROM -> {
                fromStation = null
            }
            NodeSearchType.TYPE_TO -> {
                toStation = null
                changeRightIcoStateFrom()
            }
            else -> {}
        }
    }

    /**
     * Asks the manager to request RECORD_AUDIO for the activity with request code 1.
     */
    fun audioPermCheck(){
        mgr.askPermissions(activity,  1, arrayOf(android.Manifest.permission.RECORD_AUDIO))
    }
    

    /**
     * Non-tab nodes are collected first and removed afterwards, because removing them inside
     * forEach would change the list being iterated. The tab strip stays, and every bottom node
     * goes.
     */
    private fun clearTabNodes(){
        val temp = ArrayList<Node>()
        mgr.adapterTop.nodes.forEach {
            if(it !is NodeTabs){
                temp.add(it)
            }
        }
        mgr.adapterTop.nodes.removeAll(temp)
        mgr.adapterBottom.nodes.clear()
    }


}
