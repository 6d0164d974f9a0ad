/*
 * Taxi tab with its title and icon and no behaviour beyond TabDefinition.
 */
package online.fendetor.node.tabs.TabTaxi

import online.fendetor.R
import online.fendetor.node.NodeManagement
import online.fendetor.node.TabDefinition

class TabTaxi(mgr: NodeManagement) : TabDefinition(mgr, R.string.node_tab_taxi, R.drawable.ic_taxi) {
}
