/*
 * Base for nodes that show a title and an optional subtitle, bound into two TextViews found by id
 * in the presenter.
 */
package online.fendetor.node

import android.view.View
import android.widget.TextView
import online.fendetor.App
import online.fendetor.R
import online.fendetor.findText
import online.fendetor.setGone
import online.fendetor.setVisible

abstract class NodeMessageBase(
        app: App,
        private val title: String,
        private val subTitle: String? = null) : Node(app) {

    protected open class Presenter(root: View) : NodePresenter(root) {
        val tvTitle = root.findText(R.id.title)
        val tvSubTitle = root.findText(R.id.subtitle)
    }

    override fun bind(np: NodePresenter, pos: Int) {
        // Smart cast, so every subclass must create a presenter derived from Presenter.
        np as Presenter
        np.tvTitle.text = title
        // A null subtitle hides the view; otherwise it is shown again, because a reused presenter
        // may have been hidden by an earlier node.
        if (subTitle == null) {
            np.tvSubTitle.setGone()
        } else {
            np.tvSubTitle.setVisible()
            np.tvSubTitle.text = subTitle
        }
    }


}
