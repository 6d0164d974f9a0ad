/*
 * Single-method contract for anything whose work can be stopped.
 */
package online.fendetor

interface Cancellable {
  fun cancel()
}
