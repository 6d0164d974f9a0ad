/*
 * Shows a fixed horizontal carousel of four text items as one node in a node list. The node owns a
 * single RecyclerView adapter, filled with the strings "0" to "3" when the node is built. Each
 * bind attaches that adapter to the presenter's CarouselView, and unbinding detaches it so a
 * recycled view does not keep this node's adapter. The companion registers the layout and the
 * presenter factory under the node's id.
 */
package online.fendetor.node

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import online.fendetor.App
import online.fendetor.R
import online.fendetor.find
import online.fendetor.findText
import online.fendetor.carouselview.CarouselView
import online.fendetor.carouselview.CoverFlowViewTransformer

class NodeTestCarousel(app: App) : Node(app) {
    private val cvAdapter = CvAdapter()

    override val nodeId: Int
        get() = Companion.nodeId

    init {
        for (i in 0..3) {
            cvAdapter.items.add(i.toString())
        }
    }

    /**
     * The cast throws ClassCastException if it is given a presenter that was created for another
     * node id.
     */
    override fun bind(np: NodePresenter, pos: Int) {
        np as Presenter
        np.cv.adapter = cvAdapter
    }

    private class Presenter(root: View) : NodePresenter(root) {
        /**
         * The cover-flow transformer is set once, when the presenter is created, so it stays in
         * place when the view is rebound to other nodes.
         */
        val cv = root.find<CarouselView>(R.id.carousel_view).apply {
            val transformer = CoverFlowViewTransformer()
            transformer.setScaleYFactor(-0.23f)
            setTransformer(transformer)
        }

        override fun onUnbind() {
            cv.adapter = null
        }
    }

    private class CvAdapter : RecyclerView.Adapter<CvAdapter.ViewHolder>() {
        val items = ArrayList<String>()

        override fun getItemCount() = items.count()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.node_carousel_item, parent, false)
            )

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        inner class ViewHolder(root: View) : RecyclerView.ViewHolder(root) {
            val tv: TextView = root.findText(R.id.time_text)

            fun bind(fi: String) {
                tv.text = fi
            }
        }
    }

    private companion object : NodeRegistry() {
        @LayoutRes
        override var layout = R.layout.node_carousel

        private val nodeId = NodeTestCarousel::class.hashCode()

        init {
            viewHolderMap[nodeId] = this@Companion
        }

        override fun createPresenter(root: View): NodePresenter = Presenter(root)
    }
}
