package online.fendetor

import android.view.View

import androidx.drawerlayout.widget.DrawerLayout

/**
 * Drawer listener whose overrides all do nothing; add behaviour inside these bodies.
 */
class OnCreateDrawerListener internal constructor() : DrawerLayout.SimpleDrawerListener() {
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }
}
