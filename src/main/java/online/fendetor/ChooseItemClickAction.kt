/*
 * Row-tap callback that closes the chooser dialog, then passes the tapped position to the dialog
 * state.
 */
package online.fendetor

internal class ChooseItemClickAction(
    private val adapter: ChooseItemAdapter,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        adapter.dialog.dismiss()
        adapter.state.onChosen(position)
    }

}
