@file:JvmName("NodeStationKt")

package online.fendetor.node.searchView

/**
 * Payload that makes the payload bind start the disappear animation, then remove the node.
 */
const val REMOVE_NODE = 100
/**
 * Start offset of the disappear animation, in milliseconds.
 */
const val ANIM_OFFSET = 50L
const val LAST_VISIBLE_CHILD = 10   //after this -- no anim
const val ANIM_DELAY = 250          //delay between station appear animations
