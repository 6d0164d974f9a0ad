/*
 * Adds a node to the wrapped list and returns the add result.
 */
package online.fendetor.parking

import online.fendetor.node.Node

internal class NodeListAdder(val list: MutableList<Node>) : (Node) -> Boolean {
  override fun invoke(node: Node): Boolean {
    return list.add(node)
  }
}
