/*
 * Extends Cancellable with a start call and a cancelled-state flag.
 */
package online.fendetor

interface CancellableTask : Cancellable {
  val isCancelled: Boolean
  fun execute()
}
