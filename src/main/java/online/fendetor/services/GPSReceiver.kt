/*
 * Relays a system broadcast as an in-app local broadcast. It reads whether the GPS provider is
 * enabled and sends an intent with action GPS_PAYLOAD and the boolean extra GPS_STATE. In-process
 * receivers registered for that action learn the current state.
 */
package online.fendetor.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import online.fendetor.App

class GPSReceiver : BroadcastReceiver() {

    companion object {
        const val GPS_PAYLOAD = "gps_payload"
        const val GPS_STATE = "gps_state"
    }

    override fun onReceive(context: Context, intent: Intent) {
        App.log("IsGPSEnabled: callingonReceive")
        try {
            val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val localIntent = Intent(GPS_PAYLOAD)

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                localIntent.putExtra(GPS_STATE, true)
            } else {
                localIntent.putExtra(GPS_STATE, false)
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent)

        } catch (err: Exception) {
            // Failures are only logged, and then no local broadcast is sent.
            App.log("IsGPSEnabled: $err")
        }
    }
}
