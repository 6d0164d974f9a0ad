/*
 * A standard drawer entry whose text color resource and separator both have defaults, so most
 * entries need only a name, an icon and an action.
 */
package online.fendetor.navigationmenu

import online.fendetor.R

class DefaultItem(
    itemName: String, imgResID: Int,
    val showColor: Int = R.color.colorTextDarkGrey,
    val showSeparator: Boolean = true,
    onClick: (() -> Unit)? = null)
    : DrawerItem(itemName, imgResID, onClick)
