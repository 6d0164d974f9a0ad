package online.fendetor

import android.app.AlertDialog
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Builds the list body for a choose-item dialog. The dialog itself is passed to the adapter along
 * with onChosen, so rows can act on it.
 */
class DialogChooseItemLambda(val items: List<*>, val onChosen: (Int) -> Unit) : Function2<AlertDialog, ViewGroup, RecyclerView> {
    override fun invoke(dialog: AlertDialog, parent: ViewGroup): RecyclerView {
        val rv = RecyclerView(parent.context)
        rv.layoutManager = LinearLayoutManager(parent.context)
        rv.adapter = ChooseItemAdapter(items, dialog, onChosen)
        return rv
    }
}
