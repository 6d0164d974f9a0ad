/*
 * Job service that watches connectivity while its job runs. onStartJob registers the
 * ConnectivityReceiver created in onCreate, and onStopJob unregisters it. Each change the receiver
 * reports is shown as a toast.
 */
package online.fendetor.services

import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.widget.Toast

class NetworkSchedulerService : JobService(), ConnectivityReceiver.ConnectivityReceiverListener {

    private var mConnectivityReceiver: ConnectivityReceiver? = null

    override fun onCreate() {
        super.onCreate()
        mConnectivityReceiver = ConnectivityReceiver(this)
    }

    override fun onStartJob(params: JobParameters): Boolean {
        registerReceiver(mConnectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Returning true marks the job as still running after this method returns, so the receiver
        // stays registered until the job is stopped.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        unregisterReceiver(mConnectivityReceiver)
        // Returning true asks the scheduler to reschedule the job. onStartJob must have run first,
        // because unregistering a receiver that is not registered throws.
        return true
    }

    override fun onNetworkConnectionChanged(isConnected: Boolean) {
        val message = if (isConnected) {
            "Good! Connected to Internet"
        } else {
            "Sorry! Not connected to internet"
        }

        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return Service.START_NOT_STICKY
    }

    companion object {
        private val TAG = NetworkSchedulerService::class.java.simpleName
    }
}
