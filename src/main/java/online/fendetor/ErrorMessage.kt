/*
 * Holds a fixed string and returns it each time it is invoked.
 */
package online.fendetor

class ErrorMessage(val s: String): () -> String {
    override fun invoke(): String {
        return s
    }
}
