/*
 * Parking tab that, when selected, puts a progress node in the bottom list and later swaps it for
 * four test nodes.
 */
package online.fendetor.node.tabs.TabParking

import kotlinx.coroutines.delay

import online.fendetor.R
import online.fendetor.node.NodeManagement
import online.fendetor.node.NodeProgress
import online.fendetor.node.NodeTest
import online.fendetor.node.TabDefinition

class TabParking(mgr: NodeManagement) : TabDefinition(mgr, R.string.node_tab_parking, R.drawable.ic_car) {

    override fun onSelected() {
        super.onSelected()
        app.showToast("Init parking")

        val progress = NodeProgress(app)
        mgr.adapterBottom.nodes.add(progress)

        // The delay and the swap run in the block given to runWhileVisible, not in the selecting
        // call itself.
        runWhileVisible {
            delay(2000)
            mgr.adapterBottom.nodes.remove(progress)

            // Character codes 65 to 68 give the labels "A" through "D".
            repeat(4) { idx ->
                mgr.adapterBottom.nodes.add(NodeTest(app, (65 + idx).toChar().toString()))
            }
        }
    }
}
