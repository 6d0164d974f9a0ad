package online.fendetor.registration

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of a registration or profile flow: each page is the view its screen builds, added to the
 * pager when instantiated and removed when destroyed.
 */
class RegistrationViewPagerAdapter(private val screens: List<RegistrationFlowScreen>) : PagerAdapter() {

    override fun getCount(): Int = screens.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Screens inflate with attachToRoot false, so the page is added here.
        val page = screens[position].getScreen(container)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the page that instantiateItem returned, always a View.
        container.removeView(obj as View)
    }

    /**
     * The page view is its own key, so identity matches a page to its view.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
}
