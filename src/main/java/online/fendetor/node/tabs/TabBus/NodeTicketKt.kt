/*
 * Holds the shared marker for an absent integer and the text shown in its place.
 */
@file:JvmName("NodeTicketKt")

package online.fendetor.node.tabs.TabBus

const val NULLABLE_INT = -1

const val NOT_FOUND = "--"
