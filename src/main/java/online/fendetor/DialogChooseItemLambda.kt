package online.fendetor

import android.app.AlertDialog
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** The state the choose-item adapter reads (items, onChosen) is this dialog body. */
typealias ChooseItemDialogState = DialogChooseItemLambda

/**
 * Builds the list body for a choose-item dialog. The dialog itself is passed to the adapter along
 * with this state (items, onChosen), so rows can act on it.
 */
class DialogChooseItemLambda(val items: List<String>, val onChosen: (Int) -> Unit) : Function2<AlertDialog, ViewGroup, RecyclerView> {
    override fun invoke(dialog: AlertDialog, parent: ViewGroup): RecyclerView {
        val rv = RecyclerView(parent.context)
        rv.layoutManager = LinearLayoutManager(parent.context)
        rv.adapter = ChooseItemAdapter(this, dialog, parent)
        return rv
    }
}
