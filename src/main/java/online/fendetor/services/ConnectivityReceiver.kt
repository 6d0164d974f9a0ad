package online.fendetor.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import online.fendetor.App

/**
 * Registered for CONNECTIVITY_ACTION; on every change it asks the App whether a network is
 * connected now and tells the listener.
 */
class ConnectivityReceiver(private val listener: ConnectivityReceiverListener) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The state comes from the App, not from the intent's extras. An application context that
        // is not App fails the cast.
        listener.onNetworkConnectionChanged((context.applicationContext as App).isNetworkConnected())
    }

    interface ConnectivityReceiverListener {
        fun onNetworkConnectionChanged(isConnected: Boolean)
    }
}
