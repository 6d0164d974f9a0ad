/*
 * Deferred action that shows the startup error as a toast, using the app's text form of that
 * error.
 */
package online.fendetor

import online.fendetor.api.ApiCallError

internal class StartupErrorToast(
    private val handler: StartupErrorHandler,
    private val err: ApiCallError
) : () -> Unit {

    override fun invoke() {
        handler.activity.app.showToast(
            handler.activity.app.errorAsString(
                err
            )
        )
    }

}
