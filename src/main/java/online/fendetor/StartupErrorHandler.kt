/*
 * Handles a failed startup call. If the failure is not a missing connection and the device reports
 * a network, it schedules an error toast. On an invalid session token it also clears the saved
 * user and session, then starts startup again. Otherwise it shows the offline screen.
 */
package online.fendetor

import online.fendetor.api.ApiCallError
import online.fendetor.api.UrbiApi

internal class StartupErrorHandler(val activity: RootActivity) : (ApiCallError) -> Unit {

    override fun invoke(err: ApiCallError) {
        App.log("Startup Err: " + err.toString())
        App.log("TimeoutHttpCode: " + err.errorCode)
        if (err.httpCode != UrbiApi.errNoInternetConnection && activity.app.isNetworkConnected()) {
            // The toast is posted with a delay. The retry below starts at once without waiting for
            // it.
            post(10_000, StartupErrorToast(this, err))
            if (err.httpCode == UrbiApi.errInvalidSessionToken) {
                App.log("SessionInit: InvalidSessionToken")
                App.log("StartingProces: RootActivity callStartup onError")
                // The user and session are removed before the restart, so the next startup does
                // not reuse the rejected token.
                activity.app.removeLoggedUser()
                activity.app.removeSession()
            }
            activity.startupJob = null;
            activity.initStartup();
        } else {
            activity.showOfflineScreen()
        }
    }

}
