/*
 * Shows the no-connection layout; its retry button asks the App instance whether the network is up
 * and closes this screen only when it is.
 */
package online.fendetor

import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class NoConnectionScreen : AppCompatActivity() {
    private lateinit var app: App
    private lateinit var tryAgainBtn: Button

    override fun onCreate(si: Bundle?) {
        super.onCreate(si)
        setContentView(R.layout.no_conn_layout)

        app = application as App
        tryAgainBtn = findViewById(R.id.tryAgain)

        tryAgainBtn.onClick {
            // Re-enabled below in either outcome, so the button works again when the device is
            // still offline.
            tryAgainBtn.isEnabled = false

            if (app.isNetworkConnected()) {
                finish()
            }

            tryAgainBtn.isEnabled = true
        }
    }
}
