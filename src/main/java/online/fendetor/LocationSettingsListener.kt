/*
 * Reacts to the finished location-settings check. If the settings are met, it starts location
 * updates on the main looper and sends them to the retriever. Otherwise it either opens the system
 * dialog that asks the user to change settings, or reports failure. The user's answer to that
 * dialog returns to the retriever's activity with request code REQUEST_LOCATION_SETTINGS. Failures
 * reach callers only through the retriever's optional onFailure callback.
 */
package online.fendetor

import android.annotation.SuppressLint
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class LocationSettingsListener(
    private val retriever: RootActivity.LocationRetriever,
    private val check: Task<LocationSettingsResponse>,
    private val request: LocationRequest
) : OnCompleteListener<LocationSettingsResponse> {
    /**
     * No permission check happens here, so location permission must be granted before this
     * listener runs.
     */
    @SuppressLint("MissingPermission")
    override fun onComplete(it: Task<LocationSettingsResponse>) {
        try {
            @Suppress("UNUSED_VARIABLE")
            val response = check.getResult(ApiException::class.java)
            val lp = retriever.locProvider
            lp.requestLocationUpdates(
                request,
                retriever,
                Looper.getMainLooper()
            ).addOnFailureListener {
                // Runs when the update request fails to register. It does not run for individual
                // location results.
                retriever.onFailure?.invoke()
            }
        } catch (exception: ApiException) {
            // Any other status code does nothing, and onFailure is not called.
            when (exception.statusCode) {
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> try {
                    // Asking users to turn on GPS
                    val resolvable = exception as ResolvableApiException
                    // The request code tags the result delivered back to the activity. The
                    // activity can use it to tell this result apart from other requests.
                    resolvable.startResolutionForResult(
                        retriever.activity,
                        RootActivity.REQUEST_LOCATION_SETTINGS
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                    // Location settings are not satisfied. However we have no way
                    // to fix the settings so we won't show the dialog.
                    App.warn("Location is not available")
                    retriever.onFailure?.invoke()
                }
            }
        }

    }

}
