/*
 * Turns SMS Retriever broadcasts into callbacks. On success it takes the first six-digit run from
 * the message text and passes it to the injected Listener. On timeout it reports that instead.
 * Status codes other than SUCCESS and TIMEOUT are ignored. With no listener injected, both results
 * are dropped.
 */
package online.fendetor.registration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import java.util.regex.Pattern

class SMSBroadcastReceiver : BroadcastReceiver() {

    private var listener: Listener? = null

    fun injectListener(listener: Listener?) {
        this.listener = listener
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == SmsRetriever.SMS_RETRIEVED_ACTION) {
            val extras = intent.extras
            val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String

                    // find() matches the first six digits anywhere in the text, so "Code 1234567"
                    // yields "123456"; a message with no six-digit run produces no callback.
                    val pattern = Pattern.compile("\\d{6}")
                    val matcher = pattern.matcher(message)

                    if (matcher.find()) {
                        listener?.onSMSReceived(matcher.group(0))
                    }
                }
                CommonStatusCodes.TIMEOUT -> {
                    listener?.onTimeOut()
                }
            }
        }
    }

    interface Listener {
        fun onSMSReceived(otp: String)
        fun onTimeOut()
    }
}
