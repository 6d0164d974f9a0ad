/*
 * Receives Firebase Cloud Messaging callbacks. For a message whose notification part has a
 * non-empty title and body, onMessageReceived shows a system notification. It then passes the data
 * map's type, parsed as an Int, to App.sendBroadcastByNotificationType along with a fresh
 * local-broadcast Intent. onNewToken sends each new token to app.regPushNotification and logs what
 * the callback returns. Both callbacks depend on app and pushBroadcaster, which are set in
 * onCreate.
 */
package online.fendetor.services

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import online.fendetor.App
import online.fendetor.api.ApiCallError

class PushNotificationService(): FirebaseMessagingService() {
    companion object {
        /**
         * Keys into RemoteMessage.data. Of these, only PAYLOAD_TYPE is read in this class.
         */
        const val PAYLOAD_TITLE = "push_notification_title"
        const val PAYLOAD_MSG = "push_notification_msg"
        const val PAYLOAD_TYPE = "push_notification_type"
        const val PAYLOAD_ORG_ID = "org_id"
        const val PAYLOAD_ROLE_ID = "role_id"
        const val PAYLOAD_ACC_TICKET_ID = "account_ticket_id"

        const val PUSH_NOTIFICATION_PAYLOAD = "push_notification_payload"

        /**
         * Values that the data entry under PAYLOAD_TYPE is expected to parse to.
         */
        const val PUSH_NOTIFICATION_ROLE_EXPIRED = 1
        const val PUSH_NOTIFICATION_LOGOUT = 2
        const val PUSH_NOTIFICATION_REQUEST_DENIED = 3
        const val PUSH_NOTIFICATION_PAYED_TICKET = 5
        const val PUSH_NOTIFICATION_PARK_OUT = 6
        const val PUSH_NOTIFICATION_BLOCKED = 7
        const val PUSH_NOTIFICATION_UNBLOCKED = 8
    }

    private lateinit var app: App
    lateinit var pushBroadcaster: LocalBroadcastManager

    override fun onCreate() {
        super.onCreate()
        App.log("FireBaseMsg: starting service")
        app = application as App

        pushBroadcaster = LocalBroadcastManager.getInstance(this)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val notification = msg.notification
        val data = msg.data

        // Data-only messages have no notification part. They return here, so neither a
        // notification nor a broadcast is produced for them.
        if ( null == notification ) {
            return
        }

        val title = notification.title
        val body = notification.body

        if ( title.isNullOrEmpty() || body.isNullOrEmpty() ) {
            return
        }

        // Every push uses the same NOTIFICATION_ID_PUSH, so each new message replaces the previous
        // one on screen.
        val notif = PushNotification(app = app, channelId = App.NOTIFICATION_CHANNEL_ID_PUSH, title = title, text = body)

        // System notification
        notif.fireNotification(App.NOTIFICATION_ID_PUSH)

        val broadcast = Intent(PUSH_NOTIFICATION_PAYLOAD)

        // The type arrives as a String. A value that is not numeric makes Integer.parseInt throw
        // NumberFormatException.
        val notificationType = data[PAYLOAD_TYPE]

        if ( null != notificationType ) {
            app.sendBroadcastByNotificationType(
                Integer.parseInt(notificationType),
                data,
                broadcast,
                pushBroadcaster)

        } else {
            App.log("PushPayload: notificationType null")
        }
    }

    override fun onNewToken(token: String) {
        App.log("FireBaseMsg: Received token: $token")
        app.regPushNotification(token, this::onNewTokenCallback)
    }

    /**
     * Logs err as it is, including when it is null.
     */
    fun onNewTokenCallback(err: ApiCallError?) {
        App.log("FireBaseMsg: Err: $err")
    }
}
