/*
 * Builds the registration dialog's view: it records the registration teaser in the app's cache,
 * inflates the layout and makes the know-more button open a web page.
 */
package online.fendetor.parking

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup

import online.fendetor.R
import online.fendetor.onViewClick

class RegisterDialogContent(
	private val mode: ParkingMap.UiModeRegisterDialog
) : (AlertDialog, ViewGroup) -> View {
	override fun invoke(dialog: AlertDialog, container: ViewGroup): View {
		mode.parkingMap.app.setCachedRegTeasing()
		val content =
			mode.parkingMap.activity.layoutInflater.inflate(R.layout.dlg_content_register, container, false)
		content.onViewClick(R.id.but_know_more) {
			mode.parkingMap.activity.startActivity(Intent(
				Intent.ACTION_VIEW, Uri.parse("https://vendor.example")))
		}
		return content
	}
}
