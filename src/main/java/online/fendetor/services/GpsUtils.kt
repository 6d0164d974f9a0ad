/*
 * Asks for GPS to be switched on and reports the outcome through onGpsListener. The constructor
 * prepares a single high-accuracy location settings request. turnGPSOn answers true at once if the
 * GPS provider is already on; otherwise it checks the settings through Play services. Success
 * reports true. A resolvable failure opens the system dialog, and a settings change that is
 * unavailable shows a toast. Neither failure path calls the listener.
 */
package online.fendetor.services

import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.location.LocationManager

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener

import online.fendetor.App
import online.fendetor.R
import online.fendetor.RootActivity

class GpsUtils(
    private val app: App,
    private val activity: Activity
) {

    private val mSettingsClient: SettingsClient = LocationServices.getSettingsClient(app)
    private val locationManager: LocationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationRequest: LocationRequest = LocationRequest.create()
    private val mLocationSettingsRequest: LocationSettingsRequest

    init {
        // Intervals are in milliseconds: updates every 10 s, never faster than every 2 s. These
        // values feed only the settings check; no location updates are requested here.
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = 10000
        locationRequest.fastestInterval = 2000
        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        builder.setAlwaysShow(true) //this is the key ingredient
        mLocationSettingsRequest = builder.build()
    }

    fun turnGPSOn(listener: onGpsListener?) {
        val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (isGPSEnabled) {
            listener?.gpsStatus(true)
        } else {
            // Listeners bound to the activity are removed when it stops, so a result arriving
            // after onStop is lost.
            mSettingsClient
                .checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(activity, object : OnSuccessListener<LocationSettingsResponse?> {
                    /**
                     * reports the GPS as enabled once the location settings are satisfied
                     */
                    override fun onSuccess(aVoid: LocationSettingsResponse?) {
                        listener?.gpsStatus(true)
                    }
                })
                .addOnFailureListener(activity, object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        val statusCode = (e as ApiException).statusCode
                        // Status codes other than these two fall through with no callback and no
                        // message.
                        when (statusCode) {
                            LocationSettingsStatusCodes.RESOLUTION_REQUIRED ->                                     // Show the dialog by calling startResolutionForResult(), and check the
                                // result in onActivityResult().
                                try {
                                    val rae = e as ResolvableApiException
                                    // Only the dialog is started here. The user's answer arrives
                                    // in the activity's onActivityResult with
                                    // RootActivity.GPS_REQUEST as the request code, not through
                                    // the listener.
                                    rae.startResolutionForResult(
                                        activity,
                                        RootActivity.GPS_REQUEST
                                    )
                                } catch (sie: IntentSender.SendIntentException) {
                                }
                            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                                app.showToast(R.string.location_settings_error)
                            }
                        }
                    }
                })
        }
    }

    interface onGpsListener {
        fun gpsStatus(isGPSEnable: Boolean)
    }
}
