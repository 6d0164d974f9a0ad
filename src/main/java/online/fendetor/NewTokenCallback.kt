/*
 * Forwards each ApiCallError to the given App's onNewTokenCallback as a function.
 */
package online.fendetor

import online.fendetor.api.ApiCallError

class NewTokenCallback(private val app: App): (ApiCallError) -> Unit{
    override fun invoke(e: ApiCallError) {
        return app.onNewTokenCallback(e)
    }
}
