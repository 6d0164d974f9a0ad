package online.fendetor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import online.fendetor.api.ApiCallError

/**
 * Run the given [apiBlock] and call either [onSuccess] or [onError] with the returned result or the thrown exception.
 * [onDone] is called first in both cases.
 */
suspend fun apiCall(
    apiBlock: suspend CoroutineScope.() -> JsonPreferences,
    onDone: (() -> Unit)?,
    onSuccess: suspend (JsonPreferences) -> Unit,
    onError: ((ApiCallError) -> Unit)?
) {
    var preferences: JsonPreferences? = null
    var error: ApiCallError? = null
    try {
        withContext(Dispatchers.IO) {
            // The result is assigned inside the IO context but read back on the caller's context
            // after withContext returns.
            preferences = apiBlock()
        }
    } catch (err: ApiCallError) {
        error = err
    }
    // onDone runs before either result callback, even when the block threw.
    onDone?.invoke()
    if (preferences != null) {
        onSuccess(preferences!!)
    }
    else if (error != null) {
        onError?.invoke(error!!)
    }
}
