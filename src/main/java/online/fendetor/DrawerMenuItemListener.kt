/*
 * Adapts a Kotlin lambda to the navigation drawer's item-selected listener.
 */
package online.fendetor

import android.view.MenuItem

import com.google.android.material.navigation.NavigationView

internal class DrawerMenuItemListener(
    private val onItemSelected: (MenuItem) -> Unit
) : NavigationView.OnNavigationItemSelectedListener {

    override fun onNavigationItemSelected(it: MenuItem): Boolean {
        onItemSelected(it)
        // Returning true shows the tapped item as selected, whatever the callback did.
        return true
    }
}
