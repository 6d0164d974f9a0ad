/*
 * Builds and posts one Android notification from constructor arguments. Construction first
 * registers a high-importance channel under channelId on API 26+, then prepares a
 * NotificationCompat builder. fireNotification posts that builder through the app's nManager under
 * an id chosen by the caller. The channel's name and description always come from fixed string
 * resources, whatever channelId is passed.
 */
package online.fendetor.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import online.fendetor.App
import online.fendetor.R

class PushNotification(
    private val app: App,
    private val channelId: String,
    private val icon: Int? = null,
    private val title: String,
    private val text: String,
    private val textLong: String? = null
) {
    companion object {
        const val NOTIFICATION_RESIDENT_PARKING = 100
    }

    /**
     * Set in init, so it is non-null after construction; because it is a public var,
     * fireNotification does nothing if a caller sets it to null.
     */
    var nb: NotificationCompat.Builder? = null

    /**
     * The channel is registered before the builder is made. On API 26+, a notification posted to
     * an unregistered channel id is not shown.
     */
    init {
        createNotificationChannel()
        createNotification()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = app.getString(R.string.notification_channel_parking)
            val description = app.getString(R.string.notification_channel_push)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(channelId, name, importance)
            channel.description = description

            // Register the channel with the system
            app.nManager.createNotificationChannel(channel)
        }
    }

    private fun createNotification() {
        nb = NotificationCompat.Builder(app, channelId)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)

        // A small icon is required to post a notification, so R.drawable.urbi_logo is the fallback
        // when no icon is given.
        if ( null == icon )
            nb?.setSmallIcon(R.drawable.urbi_logo)
        else
            nb?.setSmallIcon(icon)

        // When expanded, the notification shows textLong; collapsed, it shows text.
        if ( null != textLong )
            nb?.setStyle(NotificationCompat.BigTextStyle()
                .bigText(textLong))
    }

    /**
     * Posting again with the same notificationId replaces the earlier notification. Because of
     * setAutoCancel(true), tapping it dismisses it.
     */
    fun fireNotification(notificationId: Int) {
        nb?.let {
            app.nManager.notify(notificationId, it.build())
        }
    }

}
