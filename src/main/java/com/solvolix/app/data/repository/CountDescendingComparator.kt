/*
 * Orders keys by count, highest first; absent keys count as 1, so with {a=3} key a precedes a
 * missing key b.
 */
package com.solvolix.app.data.repository

import java.util.HashMap

internal class CountDescendingComparator(
    private val counts: HashMap<String, Int>
) : Comparator<String> {
    override fun compare(o1: String?, o2: String?): Int {
        val c1 = counts[o1] ?: 1
        val c2 = counts[o2] ?: 1
        return compareValues(c2, c1) // descending
    }
}
