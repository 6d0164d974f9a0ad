/*
 * Gives subclasses a coroutine scope whose context is one lazily created Job, so everything they
 * launch can be cancelled together through cancelJob. apiCall runs a block on the IO dispatcher
 * and reports its outcome back on the Main dispatcher.
 */
package online.fendetor.node

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.fendetor.JsonPreferences
import online.fendetor.api.ApiCallError

abstract class ApiLifecycle : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() {
            var job = job

            // After cancelJob drops the cancelled job, the next launch gets a fresh Job here.
            if (job == null) {
                job = Job()
                this.job = job
            }

            return job
        }

    private var job: Job? = null

    protected fun cancelJob() {
        job?.cancel()
        job = null
    }

    fun <T : JsonPreferences> apiCall(
        apiBlock: suspend CoroutineScope.() -> T?,
        onError: ((ApiCallError) -> Unit)? = null,
        onDone: (() -> Unit)? = null,
        onSuccess: suspend (T) -> Unit
    ) = launch(Dispatchers.Main) {
        var data: T? = null
        var error: ApiCallError? = null

        try {
            data = withContext(Dispatchers.IO) { apiBlock() }
        } catch(e: ApiCallError) {
            error = e
        }
        // Runs before either callback; a null result with no error calls neither.
        onDone?.invoke()

        if (data != null) onSuccess.invoke(data)
        else if (error != null) {
            // If the job is cancelled during this pause, onError is skipped.
            delay(2_000L)
            onError?.invoke(error)
        }
    }
}
