package online.fendetor.utils

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

/**
 * The RecyclerView that VariableHeightRecyclerView (RootActivity's bottom list over the map)
 * builds on; it is inflated from XML, hence the (context, attrs) constructor.
 */
open class NestedRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs)
