/*
 * Shared label, image resource id and optional click action for every drawer row.
 */
package online.fendetor.navigationmenu

abstract class DrawerItem (
    var itemName: String,
    var imgResID: Int,
    var onClick: (() -> Unit)? = null
)
