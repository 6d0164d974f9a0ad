/*
 * Schedules a parking reminder for a ticket as soon as the object is constructed. It registers a
 * notification channel, builds the notification, and sets a wake-up alarm delta minutes before
 * futureDate. The App supplies the notification and alarm managers and wraps the builder in a
 * PendingIntent, which is then passed to the ticket. init runs the steps in this order because the
 * alarm needs the builder already built.
 */
package online.fendetor.services

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

import androidx.core.app.NotificationCompat

import java.util.Calendar
import java.util.Date

import online.fendetor.App
import online.fendetor.R
import online.fendetor.parking.NodeParkingTicket

class AlarmNotification(
    private val app: App,
    private val activity: Activity,
    private val ticket: NodeParkingTicket,
    private val channelId: String,
    private val icon: Int,
    private val title: Int,
    private val text: Int,
    private val textLong: Int,
    private val futureDate: Date?,
    private val delta: Int
) {

    private var notificationBuilder: NotificationCompat.Builder? = null

    companion object {
        const val NOTIFICATION_RESIDENT_PARKING = 100
    }

    init {
        createNotificationChannel()
        createNotification()
        createAlarm()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 on, so older versions use the builder
        // alone; high importance lets the reminder make sound and pop up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create a NotificationChannel
            val notificationChannel =
                NotificationChannel(channelId,
                    activity.getString(R.string.notification_channel_parking),
                    NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.description = activity.getString(R.string.notification_channel_parking_info)
            app.nManager.createNotificationChannel(notificationChannel)
        }
    }

    // builds the notification that is shown when the alarm goes off
    private fun createNotification() {
        // The vibration pattern has five 1000 ms entries, alternating wait and vibrate.
        // Auto-cancel removes the notification once it is tapped.
        notificationBuilder =
            NotificationCompat.Builder(activity, channelId)
            .setSmallIcon(icon)
            .setContentTitle(activity.getString(title))
            .setContentText(activity.getString(text))
            .setVibrate(LongArray(5) { 1000 })
            .setStyle(NotificationCompat.BigTextStyle().bigText(activity.getString(textLong)))
            .setAutoCancel(true)
    }

    // cancels the shown parking notification
    fun dismissNotification() {
        notificationBuilder ?: return
        // Cancels whatever notification is shown under the fixed id NOTIFICATION_RESIDENT_PARKING.
        app.nManager.cancel(NOTIFICATION_RESIDENT_PARKING)
    }

    // wraps the notification in a pending intent and schedules it delta minutes before futureDate
    private fun createAlarm() {
        val notificationIntent = app.createParkingAlarmPendingIntent(activity, notificationBuilder, delta)
        // Example: a futureDate of 14:00 with delta 15 gives 13:45. RTC_WAKEUP reads this as
        // wall-clock time and wakes the device to fire.
        val futureInMillis = Calendar.getInstance().run {
            time = futureDate
            add(Calendar.MINUTE, -delta)
            timeInMillis
        }
        app.aManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, notificationIntent)
        ticket.savePendingIntent(notificationIntent)
    }
}
