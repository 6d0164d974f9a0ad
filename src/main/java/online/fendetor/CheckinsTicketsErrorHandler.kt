/*
 * Wraps a callback as a function object that forwards each ApiCallError unchanged.
 */
package online.fendetor

import online.fendetor.api.ApiCallError

class CheckinsTicketsErrorHandler(private val callback: (ApiCallError) -> Unit): (ApiCallError) -> Unit{
    override fun invoke(it: ApiCallError) {
        callback(it)
    }
}
