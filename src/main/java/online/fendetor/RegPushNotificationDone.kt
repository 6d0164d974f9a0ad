/*
 * Suspend function object that ignores the received ApiPushNotification and reports success by
 * calling the callback with null.
 */
package online.fendetor

import online.fendetor.api.ApiCallError
import online.fendetor.api.ApiPushNotification

class RegPushNotificationDone(private val callback: (ApiCallError?) -> Unit): suspend (ApiPushNotification) -> Unit{
    override suspend fun invoke(notification: ApiPushNotification) {
        callback(null)
    }
}
