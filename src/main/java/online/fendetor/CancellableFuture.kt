package online.fendetor

import java.util.concurrent.ExecutionException

interface CancellableFuture<T> : CancellableTask {
  /**
   * Blocks until the result arrives or the timeout passes (then null); failures come back as
   * ExecutionException.
   */
  @Throws(InterruptedException::class, ExecutionException::class)
  fun await(timeout: Int): T?
}
