/*
 * Declares three station kinds, first, last and normal, in ordinal order.
 */
package online.fendetor.node.tabs.TabBus

enum class NodeStationType {
    TYPE_FIRST,
    TYPE_LAST,
    TYPE_NORMAL
}
