package online.fendetor

internal class LocationSnackbarRetry3(
    private val listener: LocationSnackbarClickListener3,
) : () -> Unit{
    /**
     * Re-checks through the activity, so the snackbar reappears only if still needed.
     */
    override fun invoke() {
        listener.activity.maybeShowLocationSnackbar()
    }

}
