/*
 * Defines the bike tab. Selecting it shows a toast and runs a search through apiCall with fixed
 * arguments. On success, the tab adds one NodeTest to the bottom adapter for each part of the
 * first journey returned.
 */
package online.fendetor.node.tabs.TabBike

import java.util.Date

import kotlinx.coroutines.delay

import online.fendetor.R
import online.fendetor.api.ApiSearchResults
import online.fendetor.node.NodeManagement
import online.fendetor.node.NodeTest
import online.fendetor.node.TabDefinition

class TabBike(mgr: NodeManagement): TabDefinition(mgr, R.string.node_tab_bike, R.drawable.ic_bike) {
    override fun onSelected() {
        super.onSelected()
        app.showToast("Init bike")
        // Shows a progress node; an error is shown as an info node and a toast.
        apiCall(
                apiBlock = { ApiSearchResults.invoke(app.api, 120, Date(1551737082000L), null, listOf(15932),
                        listOf(15880), 45, 4, 1)},
                onError = { app.showToast(it.toString()) },
                showProgress = true,
                notifyError = true,
                onSuccess =  {
                    it.journey.firstOrNull()?.let { result ->
                        for (part in result.parts) {
                            // Each part's end stop name becomes a test node, with a 100 ms pause
                            // between additions. An empty journey list adds nothing.
                            mgr.adapterBottom.nodes.add(NodeTest(app, part.endStopName))
                            delay(100)
                        }
                    }

                })
    }
}
