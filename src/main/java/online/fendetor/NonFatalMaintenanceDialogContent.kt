/*
 * Builds the content view for a maintenance dialog that the user can get past. It inflates the
 * same layout as the fatal variant and wires the continue button to close the dialog and advance
 * startup. The startup action's message is shown as HTML or as plain text, depending on isHtml.
 */
package online.fendetor

import android.app.AlertDialog
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.text.HtmlCompat

import online.fendetor.api.ApiStartup

/**
 * activity is public so that the continue action can reach the maintenance dialog and the startup
 * flow through this object.
 */
internal class NonFatalMaintenanceDialogContent(
    val activity: RootActivity,
    private val isHtml: Boolean,
    private val action: ApiStartup.Action,
) : (AlertDialog, ViewGroup) -> View {
    override fun invoke(dialog: AlertDialog, container: ViewGroup): View{
        val v = dialog.layoutInflater.inflate(R.layout.layout_fatal_dlg, container, false)

        v.findText(R.id.dlg_text).let { txt ->
            v.findViewById<Button>(R.id.continueButton)?.onClick(NonFatalMaintenanceContinueAction(this))

            if(isHtml){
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
