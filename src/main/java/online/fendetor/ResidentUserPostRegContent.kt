/*
 * Stateless singleton that inflates the resident layout as dialog content; the container only
 * supplies layout params, and the view is not attached.
 */
package online.fendetor

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup

internal object ResidentUserPostRegContent : (AlertDialog, ViewGroup) -> View {
    override fun invoke(dialog: AlertDialog, container: ViewGroup): View {
        return dialog.layoutInflater.inflate(R.layout.dlg_content_resident, container, false)
    }

}
