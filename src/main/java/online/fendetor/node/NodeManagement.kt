/*
 * Holds two node adapters and the App, plus a default helper that asks for permissions.
 */
package online.fendetor.node

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import online.fendetor.App

interface NodeManagement {
    val adapterTop: NodeAdapter
    val adapterBottom: NodeAdapter
    /**
     * When any one permission is not granted, the whole array is requested in one call and the
     * loop stops; when all are granted, nothing is requested.
     */
    fun askPermissions(a: Activity, requestCode: Int, permissions: Array<String>) {
        permissions.forEach {
            if (ContextCompat.checkSelfPermission(app, it) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(a, permissions, requestCode)
                return
            }
        }
    }
    val app: App
}
