/*
 * Shows the data-usage text as a registration page. getScreen inflates the layout, loads the gdpr
 * raw resource as HTML into a WebView, and wires two buttons. Accept moves the shared ViewPager
 * one page forward through the base class. Cancel ends registration with the GUEST status, which
 * needs the hosting activity to be a RegistrationActivity.
 */
package online.fendetor.registration

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import online.fendetor.App
import online.fendetor.R
import online.fendetor.loadFromAssets

/**
 * Data usage
 */
internal class GDPRScreen(
    private val app: App,
    private val activity: Activity,
    vp: ViewPager,
    @LayoutRes private val layoutRes: Int
) : RegistrationFlowScreen(app, activity, vp) {
    /**
     * MIME type passed to the WebView with the HTML text.
     */
    private val textFormat: String = "text/html"

    override fun getScreen(collection: ViewGroup): View {
        // Inflated without attaching; the caller adds the returned layout to collection.
        val layout: ViewGroup = inflater.inflate(layoutRes, collection, false) as ViewGroup
        val cancelButton: ImageButton? = layout.findViewById<View>(R.id.cancelBtn) as ImageButton?
        val acceptButton: Button? = layout.findViewById<View>(R.id.acceptBtn) as Button?
        val webView: WebView? = layout.findViewById<View>(R.id.webView) as WebView?

        acceptButton?.setOnClickListener {
            switchToNextPage()
        }
        // The cast throws if this screen is hosted by any other activity.
        cancelButton?.setOnClickListener {
            (activity as RegistrationActivity).cancelRegistration(
                RegistrationActivity.UserStatus.GUEST
            )
        }

        // The text is read again each time the page view is built.
        val html = loadFromAssets(app, R.raw.gdpr)
        // The text is passed as HTML with UTF-8 encoding; loadDataWithBaseURL takes it as it is,
        // where loadData would read '#' and '%' in it as URL escapes.
        webView?.loadDataWithBaseURL(null, html, textFormat, "UTF-8", null)
        // Sets the WebView background to the app's text colour resource.
        webView?.setBackgroundColor(ContextCompat.getColor(app, R.color.colorText))

        return layout
    }
}
