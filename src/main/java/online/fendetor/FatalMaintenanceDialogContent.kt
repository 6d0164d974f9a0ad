/*
 * Builds the content view for a maintenance dialog that offers no way forward. It inflates the
 * maintenance dialog layout, hides its continue button, and fills the text view with the startup
 * action's message, parsed as HTML when isHtml is set and shown as plain text otherwise.
 */
package online.fendetor

import android.app.AlertDialog
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.text.HtmlCompat

import online.fendetor.api.ApiStartup

internal class FatalMaintenanceDialogContent(
    private val isHtml: Boolean,
    private val action: ApiStartup.Action,
) : (AlertDialog, ViewGroup) -> View {
    override fun invoke(dialog: AlertDialog, container: ViewGroup): View{
        // attachToRoot is false, so the container only supplies layout params and the caller
        // decides where the view goes.
        val v = dialog.layoutInflater.inflate(R.layout.layout_fatal_dlg, container, false)
        v.findText(R.id.dlg_text).let { txt ->
            val btn = v.findViewById<Button>(R.id.continueButton)
            // With the continue button hidden, the dialog gives no path onward; the non-fatal
            // variant wires up this same button instead.
            btn.setGone()

            if(isHtml){
                // Both branches parse the same message; only the HtmlCompat mode flag depends on
                // the API level.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    txt.text = HtmlCompat.fromHtml(action.payload.message, HtmlCompat.FROM_HTML_MODE_COMPACT)
                else
                    txt.text = HtmlCompat.fromHtml(action.payload.message, HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            else{
                txt.text = action.payload.message
            }
        }
        return v
    }

}
