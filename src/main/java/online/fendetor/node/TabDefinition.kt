/*
 * Base for a tab's content logic, driven by the isSelected flag that NodeTabs flips. Selecting a
 * tab clears the shared bottom node list, and unselecting it calls cancelJob. Subclasses start
 * work through runWhileVisible or apiCall. apiCall wraps the base apiCall and can show a progress
 * node and an error message in that bottom list.
 */
package online.fendetor.node

import androidx.annotation.DrawableRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import online.fendetor.App
import online.fendetor.JsonPreferences
import online.fendetor.R
import online.fendetor.getMessageOrClassName
import online.fendetor.api.ApiCallError
import kotlin.coroutines.CoroutineContext

abstract class TabDefinition(protected val mgr: NodeManagement,
                             val title: Int, @DrawableRes val icon: Int)
    : ApiLifecycle() {
    protected val app = mgr.app

    /**
     * Called after activation
     */
    protected open fun onSelected() {
        mgr.adapterBottom.nodes.clear()
    }

    protected open fun onUnselected() {
        cancelJob()
    }

    protected fun runWhileVisible(
        context: CoroutineContext = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit) {
        launch(context, block = block)
    }

    protected fun <T : JsonPreferences> apiCall(
        apiBlock: suspend CoroutineScope.() -> T,
        onError: ((ApiCallError) -> Unit)? = null,
        showProgress: Boolean = false,
        notifyError: Boolean = false,
        onSuccess: suspend (T) -> Unit) {
        // The progress node is added before the call starts and removed on both the error and the
        // success path, before the caller's handlers run.
        val progress = if (showProgress) NodeProgress(app) else null

        progress?.apply {
            mgr.adapterBottom.nodes.add(this)
        }

        fun removeProgress() {
            progress?.apply {
                mgr.adapterBottom.nodes.remove(this)
            }
        }

        super.apiCall(apiBlock = apiBlock,
            onError = { err ->
                removeProgress()

                if (notifyError) {
                    // This runs after the progress node is removed, so the error message takes its
                    // place in the bottom list.
                    mgr.adapterBottom.nodes.add(
                        NodeInfoMessage(app, R.drawable.ic_error,
                            err.getMessageOrClassName()))
                }

                onError?.invoke(err)
            }, onDone = null) {
            removeProgress()

            onSuccess(it)
        }
    }

    /**
     * Tab is currently selected, i.e. visible
     */
    var isSelected = false
        set(v) {
            // Setting the same value twice does nothing: onSelected runs only on a change from
            // false to true, and onUnselected only on a change from true to false.
            if (field != v) {
                field = v

                if (v) {
                    onSelected()
                } else {
                    onUnselected()
                }
            }
        }
}
