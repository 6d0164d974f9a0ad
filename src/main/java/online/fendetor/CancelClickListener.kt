/*
 * Adapts a dialog button click into cancelling the given DialogBase, whichever button was pressed.
 */
package online.fendetor

import android.content.DialogInterface

internal class CancelClickListener(
    private val dialog: RootActivity.DialogBase
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        dialog.cancel()
    }
}
