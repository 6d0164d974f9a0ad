/*
 * A title-only drawer row with image id 0 and no click action.
 */
package online.fendetor.navigationmenu

class SectionItem(itemName: String) : DrawerItem(itemName, 0, null)
