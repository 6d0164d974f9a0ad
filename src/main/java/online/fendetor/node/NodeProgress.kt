/*
 * A progress message node: the node_progress layout with the base class's presenter, so only the
 * title and subtitle are bound.
 */
package online.fendetor.node

import android.view.View
import androidx.annotation.StringRes
import online.fendetor.App
import online.fendetor.R

class NodeProgress(app: App, title: String, subTitle: String? = null) : NodeMessageBase(app, title, subTitle) {
    /**
     * The title defaults to please_wait; a subTitle of 0 means no subtitle, and the base class
     * then hides that view.
     */
    constructor(app: App, @StringRes title: Int = R.string.please_wait, @StringRes subTitle: Int = 0) :
            this(app, app.getString(title), if (subTitle == 0) null else app.getString(subTitle))

    override val nodeId: Int
        get() = NodeProgress.nodeId

    companion object : NodeRegistry() {
        override var layout: Int = R.layout.node_progress
        override fun createPresenter(root: View): NodePresenter = NodeMessageBase.Presenter(root)
        private val nodeId = NodeProgress::class.hashCode()
        /**
         * Without this registration, onCreateViewHolder throws for this node's view type.
         */
        init {
            layout = R.layout.node_progress
            viewHolderMap[nodeId] = this
        }
    }
}
