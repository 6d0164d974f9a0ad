/*
 * A list node that renders a menu row by placing each menu component into a RelativeLayout with
 * its padding and alignment rules. The companion registers this class's presenter factory under a
 * nodeId derived from the class. A full bind clears the row, applies the stored visibility and
 * re-adds the items in list order. A bind with the UPDATE_VISIBILITY payload only reapplies
 * visibility.
 */
package online.fendetor.node.topMenuBar

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import online.fendetor.App
import online.fendetor.R
import online.fendetor.node.Node

class NodeTopMenu(app: App, private val menuNodes: List<MenuComponentDefinition>, nodeVisibility: Int) : Node(app) {
    private var menuVisibility = nodeVisibility


    private companion object : NodeRegistry() {
        override val layout: Int = R.layout.node_menu_bar
        private val nodeId = NodeTopMenu::class.hashCode()

        init {
            viewHolderMap[nodeId] = this
        }

        override fun createPresenter(root: View): NodePresenter {
            return Presenter(root)
        }
    }


    override val nodeId: Int get() {
        return NodeTopMenu.nodeId
    }

    override fun bind(np: NodePresenter, pos: Int, payloads: List<Any>) {
        // The presenter must come from this class's createPresenter, or the cast throws.
        np as Presenter
        // Any other payload leaves the row as it is.
        if (payloads.isNotEmpty() && payloads[0] == UPDATE_VISIBILITY) {
            updateMenuVisibility(np.menu)
        }
    }

    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter
        App.log("nodeMenuInit pog")
        np.menu.removeAllViews()
        this.updateMenuVisibility(np.menu)
        // Order matters, because a rule targeting a sibling resolves only if that sibling was
        // added earlier. With items [A, B] and B placed right of A, B finds A's id. If the order
        // is reversed, B's rule is dropped.
        for (n in this.menuNodes) {
            this.addNode(np.menu, n)
        }
    }

    private fun addNode(rl: RelativeLayout, n: MenuComponentDefinition) {
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        n.itemLayout?.setPadding(n.padding.left, n.padding.top, n.padding.right, n.padding.bottom)
        for ((rule, target) in n.alignParams) {
            // Parent-anchored rules take TRUE; the others point at a sibling item's id
            when (rule) {
                RelativeLayout.ALIGN_PARENT_START, RelativeLayout.ALIGN_PARENT_END, RelativeLayout.CENTER_HORIZONTAL -> {
                    params.addRule(rule, RelativeLayout.TRUE)
                    App.log("create_menu start_end")
                }
                else -> {
                    App.log("create_menu left_right")
                    val targetId = rl.getTargetChildId(target)
                    if (targetId != Int.MAX_VALUE) {
                        params.addRule(rule, targetId)
                    }
                }
            }
        }
        // The item's id is its hashCode, which getTargetChildId matches when later siblings anchor
        // to it. An item still held by the row this node was bound to before leaves it first.
        n.itemLayout?.id = n.hashCode()
        (n.itemLayout?.parent as? ViewGroup)?.removeView(n.itemLayout)
        n.itemLayout?.let { rl.addView(it, params) }
    }

    /**
     * A null target hashes to 0 and only matches a child whose id is 0. Int.MAX_VALUE signals that
     * no child matched.
     */
    private fun ViewGroup.getTargetChildId(targetChild: MenuComponentDefinition?): Int {
        for (i in 0 until this.childCount) {
            val id = this.getChildAt(i).id
            if (id == targetChild.hashCode()) {
                return id
            }
        }
        return Int.MAX_VALUE
    }

    private fun updateMenuVisibility(menu: View) {
        menu.visibility = this.menuVisibility
    }

    private class Presenter(root: View) : NodePresenter(root) {
        /**
         * The layout's root view must be a RelativeLayout.
         */
        val menu = root as RelativeLayout
    }
}
