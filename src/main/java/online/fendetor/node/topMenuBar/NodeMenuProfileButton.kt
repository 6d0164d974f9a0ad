/*
 * A profile button of the top menu bar, shown as an icon with its text disabled. Setup builds the
 * layout and sets icon and text. It then wires a click listener that copies the view's selection
 * state and shows a toast, plus a touch listener that tints the button while pressed.
 */
package online.fendetor.node.topMenuBar

import android.graphics.PorterDuff
import android.view.MotionEvent

import androidx.core.content.ContextCompat

import online.fendetor.App
import online.fendetor.R
import online.fendetor.node.NodeManagement
import online.fendetor.node.TabDefinition

class NodeMenuProfileButton(
    private val tab: TabDefinition,
    icon: Int,
    text: String?,
    mgr: NodeManagement,
    alignParams: List<AlignmentPair>,
    padding: MenuButtonPadding
) : MenuComponentDefinition(mgr, icon, text, alignParams, padding) {
    init {
        App.log("initBtn init layout: ${this::class.java}")
        this.initLayout(R.layout.node_top_menu_btn)
        this.setIcon(icon)
        this.initIconText(text)
        this.disableText()
        // If buttonView is null, neither listener is attached and the button reacts to nothing.
        this.buttonView?.apply {
            this.setOnClickListener { b ->
                this@NodeMenuProfileButton.isSelected = b.isSelected
                App.log("onClickmenu clicked btn")
                updateData()
            }
            // A press tints the background light grey and the release clears the tint. Returning
            // false leaves the touch to the view, so the release still performs the click.
            this.setOnTouchListener { menuBtn, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // SRC_ATOP draws the grey only over the background's own pixels, so its shape
                    // is kept.
                    menuBtn.background.setColorFilter(
                        ContextCompat.getColor(
                            this@NodeMenuProfileButton.app,
                            R.color.colorTextLightGrey
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                } else if (event.action == MotionEvent.ACTION_UP) {
                    menuBtn.background.clearColorFilter()
                }
                false
            }
        }
    }

    /**
     * Only shows a toast; no node data is touched.
     */
    private fun updateData() {
        this.app.showToast("Updating nodes (profile)")
    }
}
