/*
 * Reads a push notification's title and body from its JSON as nullable strings.
 */
package online.fendetor.api

import online.fendetor.JsonPreferences
import org.json.JSONObject

class PushNotificationPayload(
        js: JSONObject
) : JsonPreferences(js) {
    val title by JsNullableString("title")
    val body by JsNullableString("body")
}
