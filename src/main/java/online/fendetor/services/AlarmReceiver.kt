/*
 * Posts the Notification carried in an alarm intent. It uses the id stored under NOTIFICATION_ID
 * and the parcel stored under NOTIFICATION, which the intent's sender fills.
 */
package online.fendetor.services

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import online.fendetor.App

class AlarmReceiver : BroadcastReceiver() {
    companion object {
        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
    }

    override fun onReceive(context: Context?, intent: Intent?) {

        val notificationManager = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        App.log("AlarmNot: RING RING RECEIVE")

        val notification = intent?.getParcelableExtra<Notification>(NOTIFICATION)
        // A missing id extra falls back to 0.
        val id = intent?.getIntExtra(NOTIFICATION_ID, 0)

        id?.let { notificationManager.notify(it, notification) }

    }
}
