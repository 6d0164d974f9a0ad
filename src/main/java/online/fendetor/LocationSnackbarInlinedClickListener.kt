/*
 * Snackbar button listener that requests location permission and passes a retry callback that
 * checks the snackbar again.
 */
package online.fendetor

import android.view.View

import androidx.annotation.StringRes

internal class LocationSnackbarInlinedClickListener(
    val activity: RootActivity,
    @StringRes private val actionText: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.requestLocationPermission(LocationSnackbarInlinedRetry(this))
    }

}
