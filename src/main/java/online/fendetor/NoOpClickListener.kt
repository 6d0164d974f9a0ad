/*
 * Dialog button listener that ignores every click and keeps no state.
 */
package online.fendetor

import android.content.DialogInterface

private object NoOpClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
    }

}
