package online.fendetor.node.parkingapp

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of the intro pager: one page per IntroScreenDefinition, built when the pager asks for it.
 */
class NodeViewPagerAdapter(private val definitions: List<IntroScreenDefinition>) : PagerAdapter() {

    override fun getCount() = definitions.size

    // getIntroScreen inflates without attaching, so the page is added to the pager here.
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val v = definitions[position].getIntroScreen(container)
        container.addView(v)
        return v
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the view that instantiateItem returned.
        container.removeView(obj as View)
    }

    /**
     * The key instantiateItem returns is the page view itself, so an identity check matches a page
     * to its view.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj
}
