/*
 * Tests service functions directly against the bundled law database and shared preferences. The
 * checks cover search highlighting and snippet cutting, the order of the contents and fast article
 * lists, and when getDatabaseActual copies the law database again. The favourites test calls
 * phantomCreateDb first, as app start does. The last test deletes or replaces the database file
 * between calls to show which stale states lead to a fresh copy.
 */
package belvarel.vitaly.zakonorujie

import android.database.sqlite.SQLiteDatabase
import belvarel.vitaly.zakonorujie.enums.ContentEnum
import belvarel.vitaly.zakonorujie.services.addFavorite
import belvarel.vitaly.zakonorujie.services.getContents
import belvarel.vitaly.zakonorujie.services.getDatabaseActual
import belvarel.vitaly.zakonorujie.services.getFastArticles
import belvarel.vitaly.zakonorujie.services.phantomCreateDb
import belvarel.vitaly.zakonorujie.services.replaceSearchHTML
import belvarel.vitaly.zakonorujie.services.setSharedPrefBoolean
import belvarel.vitaly.zakonorujie.services.setStripSearchText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * The markup replaceSearchHTML wraps around each match.
     */
    private fun mark(s: String) = "<font color='#FFB300'>$s</font>"

    @Test
    fun replaceSearchHTMLWrapsEachMatchOnceAndSnippetStartsTwentyBefore() {
        // Matching ignores case, and each match keeps its own letters inside the markup.
        assertEquals("x${mark("AB")}y ${mark("ab")}", replaceSearchHTML("ab", "xABy ab"))
        // With the third argument false, only the exact-case match is wrapped.
        assertEquals("AB ${mark("ab")}", replaceSearchHTML("ab", "AB ab", false))
        // The query also occurs in the inserted markup, yet each match is wrapped once and nothing
        // inside the tags is touched.
        assertEquals("${mark("font")} ${mark("FONT")}", replaceSearchHTML("font", "font FONT"))
        // A query longer than the text, or an empty one, leaves the text as it is.
        assertEquals("ab", replaceSearchHTML("abc", "ab"))
        assertEquals("ab", replaceSearchHTML("", "ab"))
        // Digits inside href are left alone; only the 1 of the shown text 3.1 is marked.
        assertEquals("<a href=\"x;1;g\">3.${mark("1")}</a>", replaceSearchHTML("1", "<a href=\"x;1;g\">3.1</a>"))

        val text = "0123456789".repeat(5) + "Цель"
        // With 50 characters before the match, the snippet keeps the 20 before it, positions 30 to
        // 49, and starts with an ellipsis.
        assertEquals("…" + text.substring(30, 50) + mark("Цель"), setStripSearchText(text, "цель"))
        // With fewer than 20 characters before the match, nothing is cut and no ellipsis is added.
        assertEquals("ab${mark("Цель")}", setStripSearchText("abЦель", "цель"))
        // No match, or a blank query, returns the text unmarked and uncut.
        assertEquals(text, setStripSearchText(text, "нет"))
        assertEquals(text, setStripSearchText(text, "  "))
    }

    @Test
    fun getContentsNumbersHeadersAndArticlesInOrder() {
        val contents = getContents(context)
        // Chapters appear as # plus their id and articles by their number, sub-article 3.1
        // included.
        assertEquals(listOf("#1", "1", "2", "#2", "3", "3.1", "#3", "4", "5", "6", "#4", "7", "#5", "8"),
            contents.map { if (it.type == ContentEnum.CHAPTER) "#${it.id}" else it.textNum })
        // ids runs from 1 to 14 over the combined list, counting chapters and articles alike.
        assertEquals((1..14).toList(), contents.map { it.ids })
    }

    @Test
    fun fastArticlesPutFavoritesFirstOnlyWhenTheSettingIsOn() {
        phantomCreateDb(context) // as MainActivity does on start, before any user database write
        addFavorite(context, "a0000000-0000-4000-8000-000000000005")
        addFavorite(context, "a0000000-0000-4000-8000-000000000002")
        val on = getFastArticles(context)
        // Favourites 2 and 4 come first in number order, not in the order they were added, and the
        // rest follow in number order.
        assertEquals(listOf("2", "4", "1", "3", "3.1", "5", "6", "7", "8"), on.map { it.name })
        assertEquals(listOf(true, true, false), on.take(3).map { it.isFavorite })
        // ids is the position in the returned list, counting from 0.
        assertEquals((0..8).toList(), on.map { it.ids })

        // The favourites-first setting is on by default, as the first half shows without setting
        // it.
        setSharedPrefBoolean(context.getString(R.string.TOP_FAST_FAVORITE), false, context)
        val off = getFastArticles(context)
        assertEquals(listOf("1", "2", "3", "3.1", "4", "5", "6", "7", "8"), off.map { it.name })
        // Favourites stay marked even when they are not moved up.
        assertEquals(listOf("2", "4"), off.filter { it.isFavorite }.map { it.name })
    }

    @Test
    fun lawDatabaseIsCopiedWhenMissingOlderOrWithoutRevision() {
        val file = context.getDatabasePath("zakon_orujie.db")
        // The test starts with no copied database, so the first call has to copy it.
        assertFalse(file.exists())
        assertEquals("Закон об оружии", getDatabaseActual(context)!!.shortName)

        // Replaces the file with a database of the given user version that holds only the given
        // table.
        fun stale(version: Int, sql: String) {
            file.delete()
            SQLiteDatabase.openOrCreateDatabase(file, null).apply { execSQL(sql); this.version = version; close() }
        }
        // An older version 3 file, even with a REVISION table, is copied over, since the bundled
        // name comes back.
        stale(3, "CREATE TABLE REVISION (_ID INTEGER PRIMARY KEY, NAME TEXT, SHORT_NAME TEXT, DATE_CHANGE TEXT, DATE_ENTER TEXT)")
        assertEquals("Закон об оружии", getDatabaseActual(context)!!.shortName)
        // A version 4 file without a REVISION table is replaced as well.
        stale(4, "CREATE TABLE OTHER (_ID INTEGER)")
        assertEquals("Закон об оружии", getDatabaseActual(context)!!.shortName)
    }
}
