/*
 * Top-level string constants for short unit labels, inlined as literals.
 */
package online.fendetor

const val MINS = "mins"
const val HRS = "hrs"
const val DAY = "day"
