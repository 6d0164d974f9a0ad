/*
 * Holds the padding of a menu button in the order left, top, right, bottom.
 */
package online.fendetor.node.topMenuBar

data class MenuButtonPadding(val left: Int, val top: Int, val right: Int, val bottom: Int)
