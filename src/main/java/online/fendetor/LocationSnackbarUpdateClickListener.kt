/*
 * Snackbar click listener that requests location permission with a retry that checks the snackbar
 * again.
 */
package online.fendetor

import android.view.View

internal class LocationSnackbarUpdateClickListener(val activity: RootActivity): View.OnClickListener{
    override fun onClick(v: View?) {
        activity.requestLocationPermission(LocationSnackbarUpdateRetry(this))
    }

}
