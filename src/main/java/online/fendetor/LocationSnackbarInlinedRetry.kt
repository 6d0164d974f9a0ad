/*
 * Retry callback for the permission request; it re-runs the activity's location snackbar check.
 */
package online.fendetor

internal class LocationSnackbarInlinedRetry(private val listener: LocationSnackbarInlinedClickListener) : () -> Unit {
    override fun invoke() {
        listener.activity.maybeShowLocationSnackbar()
    }

}
