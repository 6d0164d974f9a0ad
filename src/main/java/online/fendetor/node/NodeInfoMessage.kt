/*
 * A message node that shows an icon beside the title and subtitle; the base class binds the text,
 * then this class sets the icon.
 */
package online.fendetor.node

import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import online.fendetor.App
import online.fendetor.R
import online.fendetor.find

class NodeInfoMessage(app: App, @DrawableRes private val icon: Int, title: String, subTitle: String? = null) : NodeMessageBase(app, title, subTitle) {
    /**
     * Takes resource ids instead of strings; a subTitle of 0 means no subtitle, so the base class
     * hides that view.
     */
    constructor(app: App, @DrawableRes icon: Int, @StringRes title: Int, @StringRes subTitle: Int = 0) :
            this(app, icon, app.getString(title), if (subTitle == 0) null else app.getString(subTitle))

    private class Presenter(root: View) : NodeMessageBase.Presenter(root) {
        val ic = root.find<ImageView>(R.id.icon)
    }
    /**
     * The cast works only with this companion's Presenter; any other presenter type throws
     * ClassCastException.
     */
    override fun bind(np: NodePresenter, pos: Int) {
        super.bind(np, pos)
        (np as Presenter).ic.setImageResource(icon)
    }

    companion object : NodeRegistry() {
        override var layout: Int = R.layout.node_info_message
        override fun createPresenter(root: View): NodePresenter = Presenter(root)
        private val nodeId = NodeInfoMessage::class.hashCode()
        /**
         * Runs when the class is first initialized, for example when a node is built, so the
         * registration is in place before its view type reaches onCreateViewHolder.
         */
        init {
            layout = R.layout.node_info_message
            viewHolderMap[nodeId] = this
        }
    }

    override val nodeId: Int
        get() = NodeInfoMessage.nodeId

}
