// Stand-in for play-services-location's fused location provider and settings client (both need
// the Google Play services app, which isn't here). The device's position and settings come from the
// platform LocationManager (Robolectric feeds it); Task, ApiException, ResolvableApiException and
// Status are the real play-services classes. Only the members the app calls.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    fun getSettingsClient(context: Context) = SettingsClient(context)
}

class LocationRequest private constructor() {
    var priority = PRIORITY_BALANCED_POWER_ACCURACY
    var interval = 3_600_000L
    var fastestInterval = 600_000L

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        private const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        fun create() = LocationRequest()
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult internal constructor(val lastLocation: Location)

class LocationSettingsRequest private constructor(internal val requests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        /** The stand-in keeps no "never ask again" choice, so its dialog always may show. */
        fun setAlwaysShow(show: Boolean) = this

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsStates internal constructor(val isLocationUsable: Boolean)

class LocationSettingsResponse internal constructor(val locationSettingsStates: LocationSettingsStates)

object LocationSettingsStatusCodes {
    const val RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED
    const val SETTINGS_CHANGE_UNAVAILABLE = 8502
}

private fun Context.locationManager() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

private val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

/**
 * Satisfied when a needed provider is on (GPS for high accuracy, else GPS or network). Otherwise
 * fails with a ResolvableApiException (RESOLUTION_REQUIRED) whose resolution opens the location
 * settings, or with an ApiException (SETTINGS_CHANGE_UNAVAILABLE) when the device has no such provider.
 */
class SettingsClient internal constructor(private val context: Context) {
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val lm = context.locationManager()
        val present = lm.allProviders
        val enabled = PROVIDERS.filter { it in present && lm.isProviderEnabled(it) }
        val needed = if (request.requests.any { it.priority == LocationRequest.PRIORITY_HIGH_ACCURACY })
            listOf(LocationManager.GPS_PROVIDER) else PROVIDERS
        return when {
            needed.any { it in enabled } ->
                Tasks.forResult(LocationSettingsResponse(LocationSettingsStates(enabled.isNotEmpty())))
            needed.none { it in present } -> Tasks.forException(ApiException(
                Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, "no location provider")))
            else -> Tasks.forException(ResolvableApiException(Status(
                LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location is off",
                PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    PendingIntent.FLAG_IMMUTABLE))))
        }
    }
}

/**
 * Hands the LocationManager's GPS and network fixes to the callback as LocationResults on the given
 * looper, starting with the newest last known fix, as the fused provider answers from its cache.
 */
class FusedLocationProviderClient internal constructor(context: Context) {
    private val lm = context.locationManager()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        val providers = PROVIDERS.filter { it in lm.allProviders }
        // Priority and fastestInterval are ignored here, unlike the fused provider, which picks
        // its sources by priority and never delivers fixes faster than fastestInterval.
        providers.forEach { lm.requestLocationUpdates(it, request.interval, 0F, listener, looper) }
        listeners[callback] = listener
        providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { last ->
            Handler(looper).post { if (listeners[callback] === listener) listener.onLocationChanged(last) }
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { lm.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private companion object {
        /** One registry for every client, as the fused provider service keeps one. */
        val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
