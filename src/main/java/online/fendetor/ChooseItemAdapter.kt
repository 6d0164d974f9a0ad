/*
 * Lists the strings in state.items as single-line rows inside an AlertDialog. Tapping a row gives
 * a ChooseItemClickAction its position; the action closes the dialog and reports the choice.
 */
package online.fendetor

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class ChooseItemAdapter(
    val state: ChooseItemDialogState,
    val dialog: AlertDialog,
    private val parent: ViewGroup
) : RecyclerView.Adapter<ChooseItemViewHolder>() {
    override fun getItemCount(): Int {
        return state.items.size
    }
    override fun onCreateViewHolder(parent1: ViewGroup, viewType: Int): ChooseItemViewHolder {
        return ChooseItemViewHolder(
            LayoutInflater.from(parent1.context)
                .inflate(android.R.layout.simple_list_item_1, parent1, false)
        )
    }
    override fun onBindViewHolder(vh: ChooseItemViewHolder, position: Int) {
        // Positions run from 0 to getItemCount() minus 1, so the index is always within
        // state.items.
        vh.tv.text = state.items[position]
        // Each bind attaches a new action holding this position, so a recycled row reports its
        // current index.
        vh.itemView.onClick(ChooseItemClickAction(this, position))
    }

}
