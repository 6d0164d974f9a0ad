/*
 * Base class for an intro tab's behaviour. The tab view sets isSelected: selecting clears the top
 * adapter's nodes, and unselecting cancels the running job. Subclasses send requests through
 * apiCall. It can show a progress node in the same adapter while the request runs. The node is
 * removed before the success or error callback runs, and an error message node can be added.
 */
package online.fendetor.node.parkingapp

import kotlinx.coroutines.CoroutineScope

import online.fendetor.JsonPreferences
import online.fendetor.R
import online.fendetor.getMessageOrClassName
import online.fendetor.api.ApiCallError
import online.fendetor.node.ApiLifecycle
import online.fendetor.node.NodeInfoMessage
import online.fendetor.node.NodeManagement
import online.fendetor.node.NodeProgress

abstract class IntroDefinition(protected val mgr: NodeManagement) : ApiLifecycle() {

    protected val app = mgr.app

    var isSelected = false
        set(v) {
            // Only a real change runs the hooks, so setting the same value twice neither clears
            // the nodes again nor cancels twice.
            if (field != v) {
                field = v
                if (v) onSelected()
                else onUnselected()
            }
        }

    protected open fun onSelected() {
        mgr.adapterTop.nodes.clear()
    }

    protected open fun onUnselected() {
        cancelJob()
    }

    protected fun <T : JsonPreferences> apiCall(
        apiBlock :suspend CoroutineScope.()-> T,
        onError: ((ApiCallError) -> Unit)? = null,
        showProgress: Boolean = false, notifyError : Boolean = false,
        onSuccess: suspend (T) -> Unit
    ) {
        val progress = if(showProgress) NodeProgress(app) else null
        progress?.let { mgr.adapterTop.nodes.add(it)}
        // Does nothing when showProgress was false; it is called on both the error and the success
        // path.
        val removeProgress = {progress?.let { mgr.adapterTop.nodes.remove(it)}; Unit}
        super.apiCall(apiBlock, {err->
            removeProgress()
            if(notifyError) mgr.adapterTop.nodes.add(NodeInfoMessage(app, R.drawable.ic_error, err.getMessageOrClassName()))
            onError?.invoke(err)
        }, null) { r->
            removeProgress()
            onSuccess(r)
        }
    }


}
