/*
 * Declares three search kinds; their ordinals follow declaration order.
 */
package online.fendetor.node.tabs.TabBus

enum class NodeSearchType {
    TYPE_FROM,
    TYPE_TO,
    TYPE_STOP,
}
