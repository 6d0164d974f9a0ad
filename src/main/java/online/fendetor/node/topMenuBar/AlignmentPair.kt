/*
 * Pairs an alignment parameter with an optional component to align against.
 */
package online.fendetor.node.topMenuBar

data class AlignmentPair(val alignParam: Int, val target: MenuComponentDefinition?)
