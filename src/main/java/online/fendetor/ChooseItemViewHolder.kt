/*
 * Holds one row view of the chooser list.
 */
package online.fendetor

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChooseItemViewHolder(root: View) : RecyclerView.ViewHolder(root) {
    /**
     * The cast needs the row's root view itself to be a TextView, which simple_list_item_1 gives.
     */
    val tv: TextView = root as TextView
}
