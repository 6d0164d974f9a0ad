/*
 * Wraps a background computation in a Future submitted to asyncExec, then routes its outcome
 * through runOnPostExecute, which the worker hands to post when it finishes. That runnable passes
 * the value to onPostExecute, or an exception to onException, or signals onCanceled, then fires
 * onDone and marks the task done. execute may run only once, and await blocks for the value.
 */
package online.fendetor

import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Cancellable task that runs [doInBackground] on a worker thread and posts its result to onPostExecute.
 */
class AsyncFutureTask<T>(
    private val doInBackground: () -> T,
    private val onCanceled: (() -> Unit)? = null,
    private val onException: ((Exception) -> Unit)? = null,
    private var onDone: ((CancellableTask) -> Unit)? = null,
    autoExecute: Boolean = true,
    private val taskName: String? = null,
    onPostExecute: (T) -> Unit
): CancellableFuture<T> {

    private lateinit var f: Future<T>
    /**
     * Set at the end of runOnPostExecute so that a second posting, from both cancel and the
     * worker, runs no callbacks.
     */
    private var done = false
    private var cancelled = false

    override val isCancelled: Boolean
        get() {
            return cancelled
        }

    private val runOnPostExecute: Runnable = Runnable {
        /* If the task has already ended do nothing */
        if (done) return@Runnable

        if (!this.isCancelled) {
            try {
                // A failure in doInBackground reaches here as the ExecutionException thrown by
                // f.get().
                onPostExecute(f.get() )
            }
            catch (e: Exception) {
                if (onException != null) {
                    onException.invoke(e)
                }
                else {
                    throw e;
                }
            }
        }
        else if (onCanceled != null) {
            onCanceled.invoke()
        }

        runOnDone();
        done = true
    }

    init {
        if (autoExecute)
            execute()
    }

    private fun runOnDone(): Unit {
        if (onDone != null) {
            onDone!!.invoke(this)
            // Cleared so onDone fires at most once per task.
            onDone = null
        }
    }

    override fun execute() {
        // A second call fails with IllegalStateException, because f is already assigned.
        check(!::f.isInitialized) { "Already executed" }
        synchronized(this) { f=asyncExec.submit(Callable {
            /* The worker thread carries the task name while the task runs */
            if (taskName != null) {
                Thread.currentThread().name = taskName
            }
            try {
                return@Callable doInBackground()
            }
            finally {
                if (taskName != null) {
                    Thread.currentThread().name = "---"
                }

                // Posted from finally, so a thrown doInBackground still reaches onException.
                synchronized(this) { post(0, runOnPostExecute) }
            }
        }) }
    }

    override fun cancel() {
        if (::f.isInitialized) {
            cancelled = true
            if (!f.isDone) {
                f.cancel(true)
                // Posts only when a cancel or done callback exists to be run.
                if (onCanceled != null || onDone != null)
                    post(0, runOnPostExecute)
            }
        }
    }

    override fun await(timeout: Int) : T? {
        check(::f.isInitialized) { "Task not executed: $taskName" }

        try {
            val o:T = f.get(timeout.toLong(), TimeUnit.MILLISECONDS);
            // The caller took the value directly, so the pending post is removed; a timeout
            // returns null instead.
            removePost(runOnPostExecute)
            return o
        }
        catch (e: TimeoutException) {
            return null
        }
    }

}
