/*
 * After a permission request, asks the activity again whether to show the location snackbar.
 */
package online.fendetor

internal class LocationSnackbarUpdateRetry(
    private val listener: LocationSnackbarUpdateClickListener,
) : () -> Unit{
    override fun invoke() {
        listener.activity.maybeShowLocationSnackbar()
    }

}
