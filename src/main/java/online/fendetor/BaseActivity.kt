/*
 * Ties coroutine work to the activity lifecycle: each instance owns a Job that serves as the
 * scope's context, and onDestroy cancels it so launched work stops with the activity. Back presses
 * keep a pending delay job as state, so a second press must land within two seconds of the first.
 * apiCall runs a block on IO and catches ApiCallError, then on Main calls onDone before onSuccess
 * or onError.
 */
package online.fendetor

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.fendetor.api.ApiCallError

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {
  companion object {
    private const val DOUBLE_BACK_DELAY = 2_000
  }

  lateinit var app: App
  override val coroutineContext: CompletableJob = Job()
  private var doubleBackDelay: Job? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // app is lateinit, so reading it before this assignment throws; subclasses must call
    // super.onCreate first.
    app = application as App
  }

  override fun onDestroy() {
    super.onDestroy()
    coroutineContext.cancel()
  }

  // First press shows a hint; a second press within the delay exits.
  override fun onBackPressed() {
    if (doubleBackDelay == null) {
      doubleBackDelay = launch(Dispatchers.Main) {
        app.showToast(R.string.double_back_to_exit)
        delay(DOUBLE_BACK_DELAY.toLong())
        // Clearing the job re-arms the hint, so a later press shows the toast again.
        doubleBackDelay = null
      }
    } else {
      super.onBackPressed()
    }
  }


  // Runs apiBlock on the IO dispatcher and reports the result on the main thread.
  fun <T : JsonPreferences> apiCall(
    apiBlock: suspend CoroutineScope.() -> T,
    onError: ((ApiCallError) -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    onSuccess: suspend (T) -> Unit
  ): Job {
    return launch(Dispatchers.Main) {
      // Only ApiCallError is caught; other exceptions escape the launched coroutine, and no
      // callbacks run.
      val (t, ex) = withContext(Dispatchers.IO) {
        try {
          apiBlock() to null
        } catch (e: ApiCallError) {
          null to e
        }
      }
      onDone?.invoke()
      if (t != null) {
        onSuccess(t)
      } else if (ex != null) {
        onError?.invoke(ex)
      }
    }
  }
}
