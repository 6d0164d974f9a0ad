/*
 * Base for registration pages that share one ViewPager. A subclass builds its page in getScreen
 * and steps the pager back or forward, with bounds checks. API calls go through ApiLifecycle with
 * the error callback optional.
 */
package online.fendetor.registration

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import kotlinx.coroutines.CoroutineScope
import online.fendetor.App
import online.fendetor.JsonPreferences
import online.fendetor.api.ApiCallError
import online.fendetor.node.ApiLifecycle

abstract class RegistrationFlowScreen(
    app: App,
    activity: Activity,
    private val vp: ViewPager
) : ApiLifecycle() {

    companion object {
        /**
         * Index that stepping back from page 0 would give.
         */
        private const val INVALID_PAGE_POS = -1
    }

    val inflater: LayoutInflater = activity.layoutInflater
    var layout: Int? = null

    abstract fun getScreen(collection: ViewGroup): View

    open fun switchToPrevPage() {
        val prevPage = vp.currentItem - 1
        // On the first page prevPage is -1, so the pager stays where it is.
        if (prevPage != INVALID_PAGE_POS) {
            vp.currentItem = prevPage
        }
    }

    open fun switchToNextPage() {
        val nextPage = vp.currentItem + 1
        val count = vp.adapter?.count
        // No move is made while the pager has no adapter, because count is then null.
        if (count != null && nextPage <= count) {
            vp.currentItem = nextPage
        }
    }

    protected fun <T : JsonPreferences> apiCall(
        apiBlock: suspend CoroutineScope.() -> T,
        onError: ((ApiCallError) -> Unit)? = null,
        onSuccess: suspend (T) -> Unit
    ) {
        // Wraps onError so that a null handler just drops the error.
        super.apiCall(apiBlock, { e -> onError?.invoke(e) }, null, { onSuccess(it) })
    }
}
