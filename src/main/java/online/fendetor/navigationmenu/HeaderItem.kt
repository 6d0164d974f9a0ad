/*
 * Carries the user details the drawer header shows; every field is optional, and a null expiry or
 * plate changes what the adapter displays.
 */
package online.fendetor.navigationmenu

class HeaderItem (itemName: String, imgResID: Int,
                  val usrName: String? = null,
                  val usrRole: String? = null,
                  val usrExp: String? = null,
                  val usrPlate: String? = null,
                  onClick: (() -> Unit)? = null)
    : DrawerItem(itemName, imgResID, onClick)
