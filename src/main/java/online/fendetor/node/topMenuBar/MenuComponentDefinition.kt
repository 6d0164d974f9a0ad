/*
 * Base for a top menu bar entry that inflates its own layout, fills its icon and text views, and
 * reacts to selection changes. initLayout must run first, because every other view method reaches
 * the views through itemLayout or buttonView and does nothing while they are null. Selecting an
 * entry clears the bottom adapter's nodes, and unselecting it cancels the running job. The apiCall
 * wrapper routes a request through the inherited ApiLifecycle call. It can show a progress node in
 * the bottom list while the request runs and an error message node when the request fails.
 */
package online.fendetor.node.topMenuBar

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton

import kotlinx.coroutines.CoroutineScope

import online.fendetor.App
import online.fendetor.JsonPreferences
import online.fendetor.R
import online.fendetor.findText
import online.fendetor.getMessageOrClassName
import online.fendetor.api.ApiCallError
import online.fendetor.node.ApiLifecycle
import online.fendetor.node.NodeInfoMessage
import online.fendetor.node.NodeManagement
import online.fendetor.node.NodeProgress

abstract class MenuComponentDefinition(protected val mgr: NodeManagement,
                              val icon: Int?,
                              val name: String?,
                              val alignParams: List<AlignmentPair>,
                              val padding: MenuButtonPadding
                              ) : ApiLifecycle() {

    protected val app = mgr.app
    var itemLayout: View? = null
    var buttonView: View? = null
    /**
     * The setter calls onSelected or onUnselected only when the value changes, so setting true
     * twice clears the bottom list only once.
     */
    var isSelected = false
        set(v) {
            if (field != v) {
                field = v
                if (field) onSelected() else onUnselected()
            }
        }
    protected open fun onSelected() {
        mgr.adapterBottom.nodes.clear()
    }
    protected open fun onUnselected() {
        cancelJob()
    }
    /**
     * The layout is inflated with no parent, and buttonView is the R.id.btn_icon view inside it.
     */
    fun initLayout(l: Int) {
        itemLayout = LayoutInflater.from(app).inflate(l, null)
        buttonView = itemLayout?.findViewById(R.id.btn_icon)
    }

    /**
     * Looks up btn_icon again as an ImageButton instead of using the cached buttonView.
     */
    fun setIcon(i: Int) {
        itemLayout?.findViewById<ImageButton>(R.id.btn_icon)?.setBackgroundResource(i)
    }


    fun initIcon() {
        App.log("InitNode init icon")
        // Leaves the background unchanged when icon is null.
        buttonView?.let { view -> icon?.let { view.setBackgroundResource(it) } }
    }


    fun initIconText(s: String?) {
        App.log("InitNode init icon text")
        val v = itemLayout?.findText(R.id.btn_text)
        v?.text = s
    }


    fun initText() {
        App.log("InitNode init text")
        val v = itemLayout?.findText(R.id.text)
        v?.text = name
    }


    fun disableText(){
        val v = itemLayout?.findText(R.id.btn_text)
        v?.visibility = View.GONE
    }

    protected fun <T : JsonPreferences> apiCall(apiBlock: suspend CoroutineScope.() -> T,
                                                onError: ((ApiCallError) -> Unit)? = null,
                                                showProgress: Boolean = false,
                                                notifyError: Boolean = false,
                                                onSuccess: suspend (T) -> Unit){
        val progress: NodeProgress? = if (showProgress) NodeProgress(app) else null
        progress?.let { mgr.adapterBottom.nodes.add(it) }

        // Both outcomes call this, so the progress node is removed whether the request fails or
        // succeeds.
        val removeProgress: () -> Unit = {
            progress?.let { mgr.adapterBottom.nodes.remove(it) }
        }

        super.apiCall(apiBlock,
                {
                    // On failure the progress node is removed first, then the optional message
                    // node with the error text is added, and the caller's onError runs last.
                    removeProgress()
                    if (notifyError) {
                        mgr.adapterBottom.nodes.add(NodeInfoMessage(app, R.drawable.ic_error, it.getMessageOrClassName()))
                    }
                    onError?.invoke(it)
                },
                null,
                onSuccess = {
                    removeProgress()
                    onSuccess(it)
                })
    }
}
