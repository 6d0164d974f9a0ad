/*
 * Drawer listener that hides the soft keyboard once the drawer has fully opened. The other drawer
 * callbacks are empty overrides.
 */
package online.fendetor

import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

/**
 * The main screen's drawer listener: opening the drawer hides the keyboard.
 */
class OnCreateDrawerListener internal constructor(private val activity: RootActivity) : DrawerLayout.SimpleDrawerListener() {
    /**
     * This override is empty, so the keyboard stays visible while the drawer slides and is hidden
     * only when it is fully open.
     */
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        activity.app.hideKeyboard(drawerView)
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }
}
