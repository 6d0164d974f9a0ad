/*
 * Holds the payload value that makes NodeTopMenu's bind reapply only visibility.
 */
@file:JvmName("NodeTopMenuKt")

package online.fendetor.node.topMenuBar

const val UPDATE_VISIBILITY = 100
