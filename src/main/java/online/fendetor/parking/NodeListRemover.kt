/*
 * Removes a node from the wrapped list and reports whether it existed.
 */
package online.fendetor.parking

import online.fendetor.node.Node

internal class NodeListRemover(val list: MutableList<Node>) : (Node) -> Boolean {
  override fun invoke(node: Node): Boolean {
    return list.remove(node)
  }
}
