/*
 * Checks that getSearchResult counts every occurrence of the query per article, keeps only
 * articles with at least one, and sorts them from most to fewest; no match and an empty query both
 * give an empty list.
 */
package belvarel.vitaly.zakonorujie

import belvarel.vitaly.zakonorujie.services.getSearchResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataBaseServicesTest {

    @Test
    fun getSearchResultCountsMatchesPerArticleAndOrdersByCount() {
        val context = RuntimeEnvironment.getApplication()
        // "оружием" holds "оружие"; ties keep the table's order
        assertEquals(listOf("3" to 4, "1" to 3, "3.1" to 2, "2" to 1, "6" to 1),
                getSearchResult(context, "оружие").map { it.textNum to it.repeatCount })
        assertEquals(emptyList<Any>(), getSearchResult(context, "танк"))
        assertEquals(emptyList<Any>(), getSearchResult(context, ""))
    }
}
