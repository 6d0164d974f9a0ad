/*
 * Function object that cancels the given dialog base when invoked.
 */
package online.fendetor

internal class DialogCancelAction(private val base: RootActivity.DialogBase) : () -> Unit {
    override fun invoke() {
        base.cancel()
    }

}
