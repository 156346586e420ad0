/*
 * Reads and writes the app's two SQLite stores through top-level functions: the law text store
 * opened through DataSqlite (revision, parts, chapters, articles, change links, reference
 * documents) and the user store opened through UserSqlite (favorites and notes). Each function
 * opens its own handle and runs one or two raw queries. It copies rows into plain holder objects
 * and closes the cursor and handle in a finally block through perfectCloseDb. Exceptions inside
 * the query blocks are logged under one tag with a numbered code, so callers get an empty or
 * partial list, null, a default string or false instead of a throw. Several readers first load
 * GUIDs from the user store and then match them against article rows, as in getFastArticles,
 * getAllFavorites and getAllNotes.
 */
package belvarel.vitaly.zakonorujie.services

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.apache.commons.lang3.StringUtils
import org.jsoup.Jsoup
import org.jsoup.safety.Whitelist
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.ArticleShortClass
import belvarel.vitaly.zakonorujie.classes.ChapterShortClass
import belvarel.vitaly.zakonorujie.classes.ContentClass
import belvarel.vitaly.zakonorujie.classes.FavoriteClass
import belvarel.vitaly.zakonorujie.classes.FilterClass
import belvarel.vitaly.zakonorujie.classes.LinkClass
import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.classes.NoteComparator
import belvarel.vitaly.zakonorujie.classes.RevisionClass
import belvarel.vitaly.zakonorujie.classes.SearchClass
import belvarel.vitaly.zakonorujie.database.DataSqlite
import belvarel.vitaly.zakonorujie.database.UserSqlite
import belvarel.vitaly.zakonorujie.enums.ContentEnum
import belvarel.vitaly.zakonorujie.enums.ContentFilterEnum
import belvarel.vitaly.zakonorujie.enums.NoteTypeEnum

// Close the database, logging any failure instead of throwing
private fun perfectCloseDb(db: SQLiteDatabase) {
    // This runs from every finally block, so a throwing close cannot escape the finally and
    // replace the value the caller was about to receive.
    try {
        db.close()
    } catch (e: Exception) {
        Log.e("TISOHRANA", "Ошибка закрытия базы данных", e)
    }
}

// Get current database revision
fun getDatabaseActual(context: Context): RevisionClass? {
    // A fresh helper and handle are made on every call and closed before returning; nothing is
    // cached between calls.
    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Only the row with _ID 1 is read, so the revision table is treated as holding a single
        // record.
        val query = "SELECT * FROM REVISION WHERE _ID = 1"
        cursor = db.rawQuery(query, emptyArray())
        // With no row, control falls through to return null. The return inside try still runs
        // finally, so the cursor and handle are closed on success as well.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            // Arguments are name, short name, change date and entry date, with both dates parsed
            // from their stored text by getDateFromSQLite.
            return RevisionClass(
                cursor.getString(cursor.getColumnIndexOrThrow("NAME")),
                cursor.getString(cursor.getColumnIndexOrThrow("SHORT_NAME")),
                getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CHANGE"))),
                getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_ENTER")))
            )
        }
    } catch (ex: Exception) {
        // Any read or parse failure ends here, and the function then returns null.
        Log.e("TISOHRANA", "#error 102", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return null
}

// Get table of contents: each chapter followed by its articles
fun getContents(context: Context): List<ContentClass> {
    // A flat list that mixes chapter headers and article entries in display order, each header
    // placed before its articles.
    val contents = ArrayList<ContentClass>()
    // This position counter is shared by headers and articles and starts at 1. For example,
    // chapter A gets 1, its two articles get 2 and 3, and the next chapter gets 4.
    var articleIds = 1

    // Chapter headers are loaded first through a separate handle, because each chapter met in the
    // article rows is looked up in this list by id.
    val contentsWithNumber = getChapterContents(context)

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Rows come sorted by REAL_NUM. The grouping below starts a header whenever the chapter id
        // changes, so it expects the articles of one chapter to be contiguous in that order. If a
        // chapter reappears later, the same header object is added again and its ids is
        // overwritten.
        val query = "SELECT ARTICLES._ID AS ARTICLE_ID, ARTICLES.GUID, ARTICLES.NAME, ARTICLES.TEXT_NUM," +
                "ARTICLES.REAL_NUM, CHAPTERS._ID AS CHAPTER_ID, CHAPTERS.NAME AS CHAPTER_NAME, " +
                "PARTS._ID AS PART_ID, PARTS.fk_GLOBAL_PARTS_ID AS GLOBAL_PART_ID FROM ARTICLES" +
                " INNER JOIN CHAPTERS ON (ARTICLES.fk_CHAPTERS_ID = CHAPTERS._ID)" +
                " INNER JOIN PARTS ON (CHAPTERS.fk_PARTS_ID = PARTS._ID) ORDER BY ARTICLES.REAL_NUM"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            // The start value 0 makes the first row always open a chapter, as long as no chapter
            // id is 0.
            var chapterId = 0
            do {
                val newChapterId = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))
                if (chapterId != newChapterId) {
                    chapterId = newChapterId
                    // first throws NoSuchElementException when the chapter is missing from the
                    // header list, for example when its part has no global part row. The catch
                    // below logs it, and the entries gathered so far are returned.
                    val currentCC = contentsWithNumber.first { it.id == newChapterId }
                    // A header named EMPTY still takes a counter value but is not added, so its
                    // articles appear without a header and the numbering skips one value.
                    currentCC.ids = articleIds;
                    articleIds++
                    if (cursor.getString(cursor.getColumnIndexOrThrow("CHAPTER_NAME")) != "EMPTY") {
                        contents.add(currentCC)
                    }
                }
                // Each article row becomes its own entry after any header, carrying its chapter,
                // part and global part ids for later filtering.
                val cc = ContentClass()
                cc.id = cursor.getInt(cursor.getColumnIndexOrThrow("ARTICLE_ID"))
                cc.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                cc.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                cc.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                // searchName starts as a copy of the display name so that text lookups have their
                // own field.
                cc.searchName = cc.name
                cc.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("REAL_NUM"))
                cc.chapterId = newChapterId
                cc.partId = cursor.getInt(cursor.getColumnIndexOrThrow("PART_ID"))
                cc.globalPartId = cursor.getInt(cursor.getColumnIndexOrThrow("GLOBAL_PART_ID"))
                // Articles take the next counter value after their header, so ids stays unique and
                // rising across the whole mixed list.
                cc.ids = articleIds
                articleIds++
                contents.add(cc)
            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 103", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return contents
}

/**
 * Loads every chapter as a CHAPTER-type entry ordered by DOUBLE_NUM, with its label built in SQL
 * as 'Глава <TEXT_NUM>. <NAME>'. The inner join to GLOBAL_PARTS drops chapters whose part lacks a
 * global part row. getContents calls it to find chapter headers by id, and those header objects
 * then go straight into its result.
 */
fun getChapterContents(context: Context): List<ContentClass> {
    val contents = ArrayList<ContentClass>()

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        val query =
            "SELECT CHAPTERS._ID AS CHAPTER_ID, CHAPTERS.GUID, 'Глава ' || CHAPTERS.TEXT_NUM || '. ' ||" +
                    " CHAPTERS.NAME AS NAME, CHAPTERS.DOUBLE_NUM, CHAPTERS.INFO, CHAPTERS.fk_PARTS_ID AS PART_ID," +
                    " PARTS.fk_GLOBAL_PARTS_ID as GLOBAL_PART_ID FROM CHAPTERS" +
                    " INNER JOIN PARTS ON (CHAPTERS.fk_PARTS_ID = PARTS._ID)" +
                    " INNER JOIN GLOBAL_PARTS ON (PARTS.fk_GLOBAL_PARTS_ID = GLOBAL_PARTS._ID)" +
                    " ORDER BY CHAPTERS.DOUBLE_NUM"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val cc = ContentClass()
                cc.id = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))
                cc.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                cc.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                cc.searchName = cc.name
                cc.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                cc.type = ContentEnum.CHAPTER
                // INFO becomes the small text. null gives an empty string and "~" gives "Утратила
                // силу". A value with a hyphen such as "5-7" gives "(Статьи 5-7)", and any other
                // value such as "5" gives "(Статья 5)".
                cc.smallText =
                    when (val info = cursor.getString(cursor.getColumnIndexOrThrow("INFO"))) {
                        null -> ""
                        "~" -> "Утратила силу"
                        else -> "(" + (if (info.contains("-")) "Статьи" else "Статья") + " $info)"
                    }
                // A header's chapterId equals its own id, so filtering by chapter keeps the header
                // together with its articles.
                cc.chapterId = cc.id
                cc.partId = cursor.getInt(cursor.getColumnIndexOrThrow("PART_ID"))
                cc.globalPartId = cursor.getInt(cursor.getColumnIndexOrThrow("GLOBAL_PART_ID"))

                contents.add(cc)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 104", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return contents
}

// Get content for filtering (parts, chapters, etc.)
fun getContentFilter(context: Context, type: ContentFilterEnum): List<FilterClass> {
    val result = ArrayList<FilterClass>()

    // The reset entry has id 0 and ids 0. It is added before the query, so the result holds it
    // even when the query fails or finds nothing.
    val clearFc = FilterClass()
    clearFc.ids = 0
    clearFc.id = 0
    clearFc.name = type.firstPositionTag
    clearFc.searchName = clearFc.name
    clearFc.smallName = "(Очистить фильтр)"
    result.add(clearFc)

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Types other than the three listed produce an empty SQL string. In that case the result
        // holds only the reset entry, either because no rows come back or because the error is
        // logged below.
        val query = when (type) {
            ContentFilterEnum.CHAPTER ->
                "SELECT CHAPTERS._ID AS ID, 'Глава ' || CHAPTERS.TEXT_NUM || '. ' || CHAPTERS.NAME AS NAME," +
                        " CHAPTERS.INFO FROM CHAPTERS ORDER BY CHAPTERS.DOUBLE_NUM"

            ContentFilterEnum.PART ->
                "SELECT PARTS._ID AS ID, PARTS.NAME, PARTS.INFO FROM PARTS ORDER BY PARTS.DOUBLE_NUM"

            ContentFilterEnum.GLOBAL_PART ->
                "SELECT GLOBAL_PARTS._ID AS ID, GLOBAL_PARTS.NAME, GLOBAL_PARTS.INFO FROM GLOBAL_PARTS ORDER BY GLOBAL_PARTS.DOUBLE_NUM"

            else -> ""
        }
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            // Numbering starts at 1 because 0 belongs to the reset entry.
            var ids = 1
            do {
                val current = FilterClass()
                current.ids = ids
                ids++
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("ID"))
                current.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                current.searchName = current.name
                // This is the same INFO mapping as for chapter contents, but the words come from
                // the enum: a hyphenated range uses smallNameTag and a single value uses
                // smallOneNameTag.
                current.smallName =
                    when (val info = cursor.getString(cursor.getColumnIndexOrThrow("INFO"))) {
                        null -> ""
                        "~" -> "Утратила силу"
                        else -> "(" + (if (info.contains("-")) type.smallNameTag else type.smallOneNameTag) + " $info)"
                    }
                result.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 105", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

// Get filter element name (for display)
fun getFilterName(context: Context, id: Int, type: ContentFilterEnum): String {
    // The result stays empty when no row has this id, when the type is not one of the three, or
    // when the query fails.
    var result = ""

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        val query = when (type) {
            // The chapter label is built the same way as in getContentFilter, so the name shown
            // for an active filter matches its entry in the list.
            ContentFilterEnum.CHAPTER ->
                "SELECT 'Глава ' || CHAPTERS.TEXT_NUM || '. ' || CHAPTERS.NAME AS NAME FROM CHAPTERS WHERE _ID = $id"

            ContentFilterEnum.PART ->
                "SELECT PARTS.NAME FROM PARTS WHERE _ID = $id"

            ContentFilterEnum.GLOBAL_PART ->
                "SELECT GLOBAL_PARTS.NAME FROM GLOBAL_PARTS WHERE _ID = $id"

            else -> ""
        }
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            result = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 106", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

// Get articles for fast access (sorted by real_num, optionally favorites first)
fun getFastArticles(context: Context): List<FilterClass> {
    val result = ArrayList<FilterClass>()
    // Numbering here starts at 0, unlike getContentFilter.
    var ids = 0

    // Favorite GUIDs are read from the user store before the data store is opened, so the two
    // handles are never open at once.
    val favorites = getAllFavoriteArticleGuids(context)

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        val query = "SELECT ARTICLES._ID AS ARTICLE_ID, ARTICLES.GUID, ARTICLES.TEXT_NUM," +
                " ARTICLES.REAL_NUM FROM ARTICLES ORDER BY ARTICLES.REAL_NUM"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = FilterClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("ARTICLE_ID"))
                current.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("REAL_NUM"))
                // In this holder smallName carries the article GUID and name carries TEXT_NUM, so
                // lookups by searchName match on article numbers.
                current.smallName = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.name = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                current.searchName = current.name
                // This is a linear scan of the favorites list for each article.
                current.isFavorite = favorites.contains(current.smallName)
                current.ids = ids
                ids++
                result.add(current)

            } while (cursor.moveToNext())
        }
        // The preference is read only after all rows are built. When it returns true, the list is
        // reordered below.
        val favFirst = getSharedPrefBooleanInvertDefault(
            context.getString(R.string.TOP_FAST_FAVORITE), context
        )
        if (favFirst) {
            var counter = 0
            // The descending key puts true before false, and REAL_NUM orders the entries within
            // each group. For example, articles 1, 2 and 3 with 3 marked favorite become 3, 1, 2.
            result.sortWith(compareByDescending<FilterClass> { it.isFavorite }.thenBy { it.doubleNum })
            // ids is renumbered from 0 so that it follows the new order; otherwise it would keep
            // the REAL_NUM positions.
            result.forEach { current ->
                current.ids = counter
                counter++
            }
        }

    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 107", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

// Get short article info (without full text)
fun getShortArticles(context: Context): List<ArticleShortClass> {
    val result = ArrayList<ArticleShortClass>()

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // The article text column is not selected, so these holders stay light and carry only
        // identity, number, chapter and name.
        val query = "SELECT ARTICLES._ID AS ARTICLE_ID, ARTICLES.GUID, ARTICLES.TEXT_NUM, " +
                "ARTICLES.fk_CHAPTERS_ID AS CHAPTER_ID, ARTICLES.NAME FROM ARTICLES ORDER BY ARTICLES.REAL_NUM"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = ArticleShortClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("ARTICLE_ID"))
                current.chapterId = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                current.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))

                result.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 108", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

// Get article HTML text by GUID
fun getArticleData(context: Context, guid: String): String {
    // This placeholder is returned when no article has this GUID or the query fails before
    // assignment.
    var text = "ошибка загрузки"

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        val query = "SELECT DATA FROM ARTICLES WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            text = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
        }
        // This check runs even when no row was found, in which case the cleaning below is applied
        // to the placeholder text.
        val is_new =
            getSharedPrefBooleanInvertDefault(context.getString(R.string.LINK_VIEW_PREF), context)
        if (!is_new) {
            // Jsoup.clean keeps only p and b elements, drops their attributes, and unwraps every
            // other tag while keeping its text. For example, '<p>see <a href="x">art. 5</a></p>'
            // keeps "see art. 5" inside the paragraph.
            text = Jsoup.clean(text, Whitelist().addTags("p", "b"))
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 109", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return text
}

// Get short chapter info
fun getShortChapters(context: Context): List<ChapterShortClass> {
    val chapters = ArrayList<ChapterShortClass>()

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // NAME here is the raw chapter name, not the 'Глава' label built in the contents and
        // filter queries.
        val query = "SELECT CHAPTERS._ID AS CHAPTER_ID, CHAPTERS.GUID, CHAPTERS.TEXT_NUM, " +
                "CHAPTERS.NAME FROM CHAPTERS ORDER BY CHAPTERS.DOUBLE_NUM"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = ChapterShortClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("CHAPTER_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                current.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                chapters.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 110", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return chapters
}

// Get all favorites (only IDs and GUIDs)
fun getAllFavoriteArticles(context: Context): List<ArticleShortClass> {
    val articles = ArrayList<ArticleShortClass>()

    val database = UserSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // _ID is the favorites row id, not the article id, even though it is stored in
        // ArticleShortClass.id.
        val query = "SELECT _ID, ARTICLE_GUID FROM FAVORITES"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val article = ArticleShortClass()
                article.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                article.guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))

                articles.add(article)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 111", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return articles
}

// Remove favorite by GUID
fun removeFavorite(context: Context, guid: String): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase

    try {
        // Every favorites row with this GUID is removed, so repeated rows go in one call.
        db.execSQL("DELETE FROM FAVORITES WHERE ARTICLE_GUID = ?", arrayOf(guid))

        // true means only that no exception occurred; it is also returned when no row matched.
        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 112", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Add favorite by GUID
fun addFavorite(context: Context, guid: String): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase

    try {
        val cal = Calendar.getInstance()
        // The date is converted once and placed into the SQL text without quotes, while the GUID
        // is bound as a parameter.
        val date = convertDateForSQLite(cal.time)
        // Nothing here checks for an existing row with the same GUID before inserting.
        db.execSQL(
            "INSERT INTO FAVORITES (ARTICLE_GUID,DATE_CREATE) VALUES (?,$date)",
            arrayOf(guid)
        )

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 113", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Get list of GUIDs for which there are notes
fun getArticleGuidsWithNote(context: Context): List<String> {
    val guids = ArrayList<String>()

    val database = UserSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // DISTINCT returns each article GUID once, and rows carrying the global-note marker are
        // excluded, so only article notes count.
        val query =
            "SELECT DISTINCT(ARTICLE_GUID) as GUID FROM NOTES WHERE ARTICLE_GUID <> '" + context.getString(
                R.string.GLOBAL_NOTE
            ) + "'"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                guids.add(guid)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 114", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return guids
}

// Save global note (not tied to an article)
fun saveGlobalNote(context: Context, text: String, date: Date?): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase
    // A null date means now. It is computed before try, so a conversion failure here is not caught
    // by the block below.
    val dateForSQLite = convertDateForSQLite(date ?: Calendar.getInstance().time)

    try {
        // Single quotes in the text are doubled to keep the SQL string literal intact, for example
        // "it's" becomes 'it''s'. The resource marker stored as ARTICLE_GUID is what later
        // separates global notes from article notes.
        db.execSQL(
            "INSERT INTO NOTES (ARTICLE_GUID,DATA,DATE_CREATE) VALUES ('${context.getString(R.string.GLOBAL_NOTE)}','${
                text.replace("'", "''")
            }',$dateForSQLite)",
            arrayOf()
        )

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 115", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Save article note
fun saveNote(context: Context, text: String, guid: String, date: Date? = null): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase
    val dateForSQLite = convertDateForSQLite(date ?: Calendar.getInstance().time)

    try {
        // The article GUID is bound as a parameter, while the text is inlined with its quotes
        // doubled, as in saveGlobalNote.
        db.execSQL(
            "INSERT INTO NOTES (ARTICLE_GUID,DATA,DATE_CREATE) VALUES (?,'${
                text.replace("'", "''")
            }',$dateForSQLite)", arrayOf(guid)
        )

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 116", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Update existing note
fun updateNote(context: Context, id: Int, text: String, date: Date?): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase
    val dateForSQLite = convertDateForSQLite(date ?: Calendar.getInstance().time)

    try {
        // Both the text and DATE_CREATE are replaced, so an edited note moves within the lists
        // that sort by DATE_CREATE descending. A null date again means now.
        db.execSQL(
            "UPDATE NOTES SET DATA = '${
                text.replace("'", "''")
            }', DATE_CREATE = $dateForSQLite WHERE _ID = $id", arrayOf()
        )

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 117", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Delete all notes for an article or globally (guid)
fun deleteNotes(context: Context, guid: String): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase

    try {
        // Passing the global-note marker as the GUID removes all global notes at once.
        db.execSQL("DELETE FROM NOTES WHERE ARTICLE_GUID = ?", arrayOf(guid))

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 118", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Delete note by ID
fun deleteNote(context: Context, id: Int): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase

    try {
        db.execSQL("DELETE FROM NOTES WHERE _ID = '$id'", arrayOf())

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 119", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Get notes by article GUID
fun getNotesByArticleGuid(context: Context, guidArticle: String): List<NoteClass> {
    val notes = ArrayList<NoteClass>()

    val database = UserSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Newest notes come first. The same query also serves global notes when the marker is
        // passed as the GUID.
        val query = "SELECT * FROM NOTES WHERE ARTICLE_GUID = ? ORDER BY DATE_CREATE DESC"
        cursor = db.rawQuery(query, arrayOf(guidArticle))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = NoteClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                current.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                current.dateAdd =
                    getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE")))
                notes.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 120", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return notes
}

// Get all favorite article GUIDs (only GUIDs)
fun getAllFavoriteArticleGuids(context: Context): List<String> {
    val list = ArrayList<String>()

    val database = UserSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // One string per favorites row, so a GUID stored twice appears twice.
        cursor = db.rawQuery("SELECT ARTICLE_GUID FROM FAVORITES", emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                list.add(guid)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 121", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return list
}

// Get all favorites (full content + date)
fun getAllFavorites(context: Context): List<FavoriteClass> {
    val favorites = ArrayList<FavoriteClass>()

    // Favorite GUIDs with their dates, and the GUIDs of articles that have notes, are both loaded
    // from the user store before the data store is opened.
    val favoritesGuid = getAllFavoriteArticleGuidsWithDate(context)
    val notesGuid = getArticleGuidsWithNote(context) //for check if note exist for favorite

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // GUIDs become a quoted SQL list, for example [a, b] gives 'a','b', ready to be placed
        // inside IN (...).
        val guidsStr = favoritesGuid.map { it.first }.joinToString("','", prefix = "'", postfix = "'")
        // Results follow article order by REAL_NUM, not the date the favorite was added. A
        // favorite whose GUID matches no article is left out.
        cursor = db.rawQuery("SELECT * FROM ARTICLES WHERE GUID IN ($guidsStr) ORDER BY REAL_NUM", emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            var ids = 0
            do {
                val current = FavoriteClass()
                current.ids = ids
                ids++
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                current.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                // Each returned row was selected by one of these GUIDs, so first finds a match.
                // When a GUID was saved twice, the date of its first row is used.
                current.dateCreate = favoritesGuid.first { it.first == current.guid }.second
                current.isNoteExist = notesGuid.contains(current.guid)
                favorites.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 122", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return favorites
}

// Get all favorite GUIDs with creation date
fun getAllFavoriteArticleGuidsWithDate(context: Context): List<Pair<String, Date>> {
    val list = ArrayList<Pair<String, Date>>()

    val database = UserSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        cursor = db.rawQuery("SELECT ARTICLE_GUID, DATE_CREATE FROM FAVORITES", emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                val date = getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE")))
                // The casts make the pair non-null. If the date parses to null, the cast throws,
                // the catch logs it, and only the pairs read before that row are returned.
                list.add(Pair(guid as String, date as Date))

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 123", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return list
}

// Delete all favorites
fun deleteFavorites(context: Context): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase

    try {
        // Removes every favorites row; notes are kept.
        db.execSQL("DELETE FROM FAVORITES", arrayOf())

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 124", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Delete single favorite by GUID
fun deleteFavoriteByGuid(context: Context, guid: String): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase

    try {
        // This runs the same delete as removeFavorite and gives the same true-on-no-exception
        // result.
        db.execSQL("DELETE FROM FAVORITES WHERE ARTICLE_GUID = ?", arrayOf(guid))

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 125", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Get article title by GUID
fun getArticleName(context: Context, guid: String): String {
    // This placeholder is returned when no article has this GUID or the query fails.
    var text = "ошибка загрузки"

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        val query = "SELECT NAME FROM ARTICLES WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            text = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 126", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return text
}

// Get all notes for display in Notes list
fun getAllNotes(context: Context): List<NoteClass> {
    val notes = ArrayList<NoteClass>()

    val database = UserSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Global notes are read first. Their header is added only when at least one global note
        // exists.
        val queryGlobal =
            "SELECT * FROM NOTES WHERE ARTICLE_GUID = '" + context.getString(R.string.GLOBAL_NOTE) + "'" +
                    " ORDER BY DATE_CREATE DESC"
        // Counter for the final ids, which is assigned only after sorting.
        var ids = 0
        cursor = db.rawQuery(queryGlobal, emptyArray())
        if (cursor != null && cursor.count > 0) {
            // The global header carries isGlobal true so that the article-header filtering below
            // skips it. Its data holds the section title shown to the user.
            val head = NoteClass()
            head.type = NoteTypeEnum.HEAD
            head.isGlobal = true
            head.data = "Общие заметки"
            notes.add(head)

            cursor.moveToFirst()
            do {
                val current = NoteClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                current.dateAdd =
                    getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE")))
                current.searchData = current.data
                current.isGlobal = true
                notes.add(current)

            } while (cursor.moveToNext())
        }
        val queryLocal =
            "SELECT * FROM NOTES WHERE ARTICLE_GUID <> '" + context.getString(R.string.GLOBAL_NOTE) + "'" +
                    " ORDER BY DATE_CREATE DESC"
        // The first cursor must be closed before the variable is reused, because finally closes
        // only the last cursor assigned.
        cursor?.close()
        cursor = db.rawQuery(queryLocal, emptyArray())
        // Article notes keep their GUID, which later links each note to its article header.
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = NoteClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("ARTICLE_GUID"))
                current.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                current.dateAdd =
                    getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_CREATE")))
                current.searchData = current.data
                notes.add(current)

            } while (cursor.moveToNext())
        }
        // GUIDs of the articles that have notes attached
        val localGuids: Set<String> = notes.asSequence().filter { !it.isGlobal }
            .map { it.guid }.toSet()
        // The header lookup is skipped when there are no article notes, so no query is built on an
        // empty GUID list.
        if (localGuids.isNotEmpty()) {
            // For example, GUIDs g1 and g2 become 'g1','g2'.
            val guids = "'" + localGuids.joinToString("','") + "'"
            // Headers come from the data store through a separate handle while this user store
            // handle stays open.
            notes.addAll(getAllNotesHeadByGuid(context, guids))
        }
        // Only article headers are kept; the global header is left out.
        val filterHead = notes.filter { it.type == NoteTypeEnum.HEAD && !it.isGlobal }
        notes.forEach { note ->
            if (note.type == NoteTypeEnum.NOTE && !note.isGlobal) {
                // Each article note copies num from its article's header, which is the article
                // _ID. If an article is missing from ARTICLES, !! throws, and the notes gathered
                // so far are returned unsorted and without ids.
                note.num = filterHead.firstOrNull { note.guid == it.guid }!!.num
            }
        }
        // A single EMPTY entry is appended whenever the list has anything; its place after sorting
        // is decided by NoteComparator.
        if (notes.isNotEmpty()) {
            val empty = NoteClass()
            empty.type = NoteTypeEnum.EMPTY
            notes.add(empty)
        }
        // NoteComparator decides the final order of headers, notes and the EMPTY entry.
        notes.sortWith(NoteComparator())
        // ids is assigned after sorting, starting at 0, so it matches display positions.
        notes.forEach { note ->
            note.ids = ids
            ids++
        }

    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 127", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return notes
}

// Get article headers (name, num) for notes
private fun getAllNotesHeadByGuid(context: Context, arrayString: String): List<NoteClass> {
    // Each header's num and textNum come from the article _ID, not TEXT_NUM. For example, _ID 42
    // gives num 42 and textNum "42".
    val list = ArrayList<NoteClass>()

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        cursor = db.rawQuery("SELECT * FROM ARTICLES WHERE GUID IN ($arrayString)", emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = NoteClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.num = current.id
                current.type = NoteTypeEnum.HEAD
                current.textNum = "" + current.num
                current.data = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                list.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 128", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return list
}

// Delete all notes
fun deleteAllNotes(context: Context): Boolean {
    var result = false

    val database = UserSqlite(context)
    val db = database.writableDatabase

    try {
        // Global and article notes are removed alike.
        db.execSQL("DELETE FROM NOTES", arrayOf())

        result = true
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 129", ex)
    } finally {
        perfectCloseDb(db)
    }

    return result
}

// Get article number (TEXT_NUM) by GUID
fun getArticleTextNum(context: Context, guid: String): String {
    // The default is an empty string here, unlike the placeholder used by getArticleName.
    var text = ""

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        val query = "SELECT TEXT_NUM FROM ARTICLES WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(guid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            text = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 130", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return text
}

// Full-text search across all articles
fun getSearchResult(context: Context, query: String): List<SearchClass> {
    val results = ArrayList<SearchClass>()
    // results holds every article, and searchResult keeps only those with at least one hit.
    val searchResult = ArrayList<SearchClass>()

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // SQL removes only the b and p tags and turns each closing p into a space so paragraphs do
        // not run together. For example, '<p>a</p><p>b</p>' becomes 'a b '.
        val queryText =
            "SELECT REPLACE(REPLACE(REPLACE(REPLACE(DATA,'</b>',''),'<b>',''),'</p>',' '),'<p>','') as DATA," +
                    " _ID, GUID, TEXT_NUM, NAME FROM ARTICLES"
        // Every article's text is loaded into memory before matching.
        cursor = db.rawQuery(queryText, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = SearchClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.textNum = cursor.getString(cursor.getColumnIndexOrThrow("TEXT_NUM"))
                current.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
                current.head = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
                results.add(current)

            } while (cursor.moveToNext())
        }
        for (found in results) {
            // Only the article text, with its tags removed, is lowercased. The query is used as
            // given, so an uppercase letter in it never matches. countMatches counts non-overlapping
            // hits and gives 0 for an empty query, so that returns nothing.
            val lowerString = stripHTML(found.data).lowercase(Locale.ROOT)
            val repeats = StringUtils.countMatches(lowerString, query)
            if (repeats > 0) {
                found.repeatCount = repeats
                searchResult.add(found)
            }
        }
        // Hits are sorted by count, highest first. For example, counts 2, 5, 1 become 5, 2, 1, and
        // ties keep the order in which rows were read, because the sort is stable.
        if (searchResult.size > 1) {
            searchResult.sortWith { first, second -> compareValues(second.repeatCount, first.repeatCount) }
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 131", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return searchResult
}

// Get all law changes (LINKS table)
fun getAllChanges(context: Context): List<LinkClass> {
    val changes = ArrayList<LinkClass>()

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Highest DOUBLE_NUM comes first. DATA is not read into these holders; getLinkClass loads
        // it for a single change.
        val query = "SELECT * FROM LINKS ORDER BY DOUBLE_NUM DESC"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = LinkClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                current.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))

                changes.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 132", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return changes
}

// Get last update date
fun getDateUpdate(context: Context): Date? {
    var date: Date? = null

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // At most one row can match _ID 1. The loop assigns once per row, so with several rows the
        // last would win.
        val query = "SELECT DATE_ENTER FROM REVISION WHERE _ID = 1"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                date =
                    getDateFromSQLite(cursor.getString(cursor.getColumnIndexOrThrow("DATE_ENTER")))
            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 133", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return date
}

// Get change details by link GUID
fun getLinkClass(context: Context, linkGuid: String): LinkClass? {
    var result: LinkClass? = null

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Unlike the list reader, this also fills DATA. It returns null when no row matches or the
        // query fails.
        val query = "SELECT * FROM LINKS WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(linkGuid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val current = LinkClass()
            current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
            current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
            current.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
            current.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
            current.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
            result = current
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 134", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

// Get all reference documents
fun getAllGoodDocuments(context: Context): List<LinkClass> {
    val changes = ArrayList<LinkClass>()

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        // Uses the same mapping as getAllChanges but reads the DOCUMENTS table, again without
        // DATA.
        val query = "SELECT * FROM DOCUMENTS ORDER BY DOUBLE_NUM DESC"
        cursor = db.rawQuery(query, emptyArray())
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            do {
                val current = LinkClass()
                current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
                current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
                current.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
                current.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))

                changes.add(current)

            } while (cursor.moveToNext())
        }
    } catch (ex: Exception) {
        Log.e("TISOHRANA", "#error 135", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return changes
}

// Get reference document by GUID
fun getLinkClassDocument(context: Context, linkGuid: String): LinkClass? {
    var result: LinkClass? = null

    val database = DataSqlite(context)
    val db = database.readableDatabase
    var cursor: Cursor? = null

    try {
        val query = "SELECT * FROM DOCUMENTS WHERE GUID = ?"
        cursor = db.rawQuery(query, arrayOf(linkGuid))
        if (cursor != null && cursor.count > 0) {
            cursor.moveToFirst()
            val current = LinkClass()
            current.id = cursor.getInt(cursor.getColumnIndexOrThrow("_ID"))
            current.guid = cursor.getString(cursor.getColumnIndexOrThrow("GUID"))
            current.doubleNum = cursor.getDouble(cursor.getColumnIndexOrThrow("DOUBLE_NUM"))
            current.name = cursor.getString(cursor.getColumnIndexOrThrow("NAME"))
            current.data = cursor.getString(cursor.getColumnIndexOrThrow("DATA"))
            result = current
        }
    } catch (ex: Exception) {
        // This logs the same code as getLinkClass, so the stack trace is what tells the two apart.
        Log.e("TISOHRANA", "#error 134", ex)
    } finally {
        cursor?.close()
        perfectCloseDb(db)
    }

    return result
}

/**
 * Opens and closes the readable database of each store twice without running any query, so that
 * any work the helpers do on open happens here rather than in a later query. Unlike the other
 * functions it catches nothing, so a failure to open reaches the caller.
 */
fun phantomCreateDb(context: Context) {
    var db = DataSqlite(context).readableDatabase
    perfectCloseDb(db)
    db = DataSqlite(context).readableDatabase
    perfectCloseDb(db)
    db = UserSqlite(context).readableDatabase
    perfectCloseDb(db)
    db = UserSqlite(context).readableDatabase
    perfectCloseDb(db)
}
