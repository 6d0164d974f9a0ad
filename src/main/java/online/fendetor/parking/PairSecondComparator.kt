package online.fendetor.parking

import java.util.Comparator

/**
 * Compare two pairs by the value of their second element.
 */
class PairSecondComparator<T> : Comparator<T> {
    /**
     * Throws if either argument is not a Pair whose second element is a Number. Values are
     * compared as doubles, so 2 and 2.0 are equal.
     */
    override fun compare(a: T, b: T): Int =
            compareValues(((a as Pair<*, *>).second as Number).toDouble(), ((b as Pair<*, *>).second as Number).toDouble())
}
