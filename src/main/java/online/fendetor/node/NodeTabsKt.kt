/*
 * Payload marker that asks a NodeTabs bind to reapply only visibility.
 */
@file:JvmName("NodeTabsKt")

package online.fendetor.node

const val UPDATE_VISIBILITY = 100
