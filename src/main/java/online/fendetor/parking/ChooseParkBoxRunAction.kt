/*
 * Wraps a parking callback as a no-argument action that just runs it.
 */
package online.fendetor.parking

class ChooseParkBoxRunAction(
	private val doPark: () -> Unit
) : () -> Unit {
	override fun invoke() = doPark()
}
