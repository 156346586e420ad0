/*
 * Shared helpers: rendering HTML into TextViews, highlighting a search term, typed reads and
 * writes over one private SharedPreferences file named SharedPref, date conversion to and from SQL
 * text literals, a migration of saved history JSON, and a throttle for ads. setSearchText and
 * setStripSearchText trim the text and then call replaceSearchHTML. The preference-backed
 * functions (text size, history migration, ads timing) go through the SharedPref helpers, with
 * keys taken from string resources.
 */
package belvarel.vitaly.zakonorujie.services

import android.content.Context
import android.os.Build
import android.text.Html
import android.widget.TextView

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.classes.HistoryClass
import belvarel.vitaly.zakonorujie.javasupport.JavaHistoryClass

/**
 * Maps the stored choice 1, 2 or 3 to the small, medium or large resource size. Any other value
 * falls back to medium, including -1, which getSharedPrefInt returns when nothing is saved.
 */
fun getTextSizeSetting(context: Context): Float {
    val textSize = getSharedPrefInt(context.getString(R.string.FONT_SIZE_PREF), context)
    return when (textSize) {
        1 -> context.resources.getInteger(R.integer.SMALL_TEXT_SIZE)
        2 -> context.resources.getInteger(R.integer.MEDIUM_TEXT_SIZE)
        3 -> context.resources.getInteger(R.integer.LARGE_TEXT_SIZE)
        else -> context.resources.getInteger(R.integer.MEDIUM_TEXT_SIZE)
    }.toFloat()
}

/**
 * Parses the HTML into styled text for the TextView. From API 24 (N) the legacy mode flag is
 * passed explicitly, and older versions use the deprecated one-argument form.
 */
fun setTextViewHTML(text: TextView, html: String) {
    val sequence: CharSequence = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }
    text.text = sequence
}

/**
 * Wraps each non-overlapping occurrence of findText that lies outside HTML tags in a font colour
 * tag, keeping the letters' original case. For example, ab in xAby yields x, then the wrapped Ab,
 * then y. Matching ignores case unless isCaseInsensitive is false.
 */
fun replaceSearchHTML(findText: String, text: String, isCaseInsensitive: Boolean = true): String {
    var s = text
    // An empty search term, or one longer than the text, returns the text unchanged.
    if (findText.isNotEmpty() && findText.length <= text.length) {
        var i = 0
        // The bound is read from s on every pass because s grows with each inserted tag.
        while (i < s.length) {
            // Если оставшейся длины не хватает для поиска - выходим
            if (s.substring(i).length < findText.length) return s

            // The inside of a tag is left alone, so a link's href keeps its address.
            if (s[i] == '<' && s.indexOf('>', i) > 0) {
                // A '<' with no later '>' is not treated as a tag and is compared as ordinary
                // text.
                i = s.indexOf('>', i) + 1
                continue
            }

            // Выделяем искомый текст
            var subText = s.substring(i, i + findText.length)
            if (isCaseInsensitive) {
                if (subText.equals(findText, true)) {
                    subText = "<font color='#FFB300'>" + subText + "</font>"
                    s = s.substring(0, i) + subText + s.substring(i + findText.length)
                    // Jumping past the whole wrapped string stops the inserted tag and the matched
                    // text from being matched again. So searching aaa for aa highlights only the
                    // first two letters.
                    i += subText.length
                    continue
                }
            } else {
                if (subText == findText) {
                    subText = "<font color='#FFB300'>" + subText + "</font>"
                    s = s.substring(0, i) + subText + s.substring(i + findText.length)
                    i += subText.length
                    continue
                }
            }
            i++
        }
    }
    return s
}

/**
 * With a blank search the text is shown as is. Otherwise, when the first case-insensitive match
 * starts at least 20 characters in, the text is cut to begin 20 characters before it, with a
 * leading ellipsis, and is then highlighted.
 */
fun setSearchText(textView: TextView, text: String, searchString: String) {
    if (searchString.isBlank()) {
        setTextViewHTML(textView, text)
    } else {
        // A match at 50 gives 30, so the shown text starts at character 30. A match at 10 gives
        // -10 and no match gives -21, and both keep the full text.
        val index = text.indexOf(searchString, ignoreCase = true) - 20
        if (index >= 0) {
            var subText = "…" + text.substring(index)
            subText = replaceSearchHTML(searchString, subText)
            setTextViewHTML(textView, subText)
        } else {
            setTextViewHTML(textView, replaceSearchHTML(searchString, text))
        }
    }
}

/**
 * Same trimming and highlighting as setSearchText, but the HTML string is returned instead of
 * rendered. A blank search returns the text unchanged.
 */
fun setStripSearchText(text: String, searchString: String): String {
    var res = text
    if (!searchString.isBlank()) {
        val index = text.indexOf(searchString, ignoreCase = true) - 20
        res = if (index >= 0) {
            var subText = "…" + text.substring(index)
            subText = replaceSearchHTML(searchString, subText)
            subText
        } else {
            replaceSearchHTML(searchString, text)
        }
    }
    return res
}

/**
 * Это нужно, чтобы использовать на сохраненные данные функции, которые хранили историю в старом формате
 */
fun checkOldHistory(applicationContext: Context) {
    // If the old key is absent or blank, there is nothing to migrate and nothing is cleared.
    val oldHistoryStringJson = getSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY), applicationContext)
    if (!oldHistoryStringJson.isNullOrBlank()) {
        // Whether or not migration succeeds, any exception is swallowed and the old key is cleared
        // after this block, so a given old value is processed only once.
        try {
            val oldHistoryList: ArrayList<JavaHistoryClass> = if (oldHistoryStringJson.isNullOrBlank()) {
                arrayListOf()
            } else {
                val gson = GsonBuilder().create()
                // The TypeToken carries the generic list type, which Gson needs in order to build
                // JavaHistoryClass elements rather than generic maps.
                val type = object : TypeToken<ArrayList<JavaHistoryClass?>?>() {}.type
                gson.fromJson(oldHistoryStringJson, type)
            }

            // Only guid and dateView are copied into each HistoryClass, and an empty old list
            // writes nothing to the new key.
            if (oldHistoryList.isNotEmpty()) {
                val historyList = mutableListOf<HistoryClass>()
                oldHistoryList.forEach { oldHistoryClass ->
                    val historyClass = HistoryClass()
                    historyClass.guid = oldHistoryClass.guid
                    historyClass.dateView = oldHistoryClass.dateView
                    historyList.add(historyClass)
                }
                // Dates are serialised with the standart_date_format resource pattern, so readers
                // of SAVE_HISTORY_MODERN need that same pattern to parse them.
                val newStringJson = GsonBuilder().setDateFormat(applicationContext.getString(R.string.standart_date_format)).create().toJson(historyList)
                setSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY_MODERN), newStringJson, applicationContext)
            }
        } catch (ignored: Exception) {
        }

        // Старая версия больше не нужна
        setSharedPrefString(applicationContext.getString(R.string.SAVE_HISTORY), null, applicationContext)
    }
}

/**
 * Builds a literal for direct use in SQL text: null becomes the bare word null, and any date
 * becomes the yyyy-MM-dd HH:mm:ss form wrapped in single quotes.
 */
fun convertDateForSQLite(_date: Date?): String {
    if (_date == null) {
        return "null"
    }
    // Locale.US keeps digits and separators the same whatever the device locale.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    return "'" + dateFormat.format(_date) + "'"
}

/**
 * Null or whitespace-only input gives null. Parsing with a ParsePosition returns null instead of
 * throwing when the text does not fit the pattern.
 */
fun getDateFromSQLite(_value: String?): Date? {
    if (_value == null) return null
    if (_value.trim() == "") return null
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    return dateFormat.parse(_value, ParsePosition(0))
}

/**
 * Each preference helper uses the same private file named SharedPref. A missing key reads as false
 * here, true in the Invert variant, -1 for Int, null for String and 0 for Long.
 */
fun getSharedPrefBoolean(_tag: String, _context: Context): Boolean {
    val sp = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sp.getBoolean(_tag, false)
}

fun getSharedPrefBooleanInvertDefault(_tag: String, _context: Context): Boolean {
    val sp = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sp.getBoolean(_tag, true)
}

fun getSharedPrefInt(_tag: String, _context: Context): Int {
    val sp = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sp.getInt(_tag, -1)
}

/**
 * apply updates the in-memory values at once and writes to disk in the background, so a read right
 * after sees the new value.
 */
fun setSharedPrefBoolean(_tag: String, _value: Boolean, _context: Context) {
    val sharedPref = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    val editor = sharedPref.edit()
    editor.putBoolean(_tag, _value)
    editor.apply()
}

fun setSharedPrefInt(_tag: String, _value: Int, _context: Context) {
    val sharedPref = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    val editor = sharedPref.edit()
    editor.putInt(_tag, _value)
    editor.apply()
}

/**
 * Passing null removes the key, which is how checkOldHistory drops the old history.
 */
fun setSharedPrefString(_tag: String, _value: String?, _context: Context) {
    val sharedPref = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    val editor = sharedPref.edit()
    editor.putString(_tag, _value)
    editor.apply()
}

fun getSharedPrefString(_tag: String, _context: Context): String? {
    val sharedPref = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sharedPref.getString(_tag, null)
}

fun getSharedPrefLong(_tag: String, _context: Context): Long {
    val sp = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    return sp.getLong(_tag, 0)
}

fun setSharedPrefLong(_tag: String, _value: Long, _context: Context) {
    val sharedPref = _context.getSharedPreferences("SharedPref", Context.MODE_PRIVATE)
    val editor = sharedPref.edit()
    editor.putLong(_tag, _value)
    editor.apply()
}

/**
 * Метод очистки текста (удаляет все теги Html)
 */
fun stripHTML(html: String): String {
    // toString discards the styling spans, leaving only the visible text with entities decoded.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }.toString()
}

/**
 * Returns true when no time has been stored (the 0 default) or more than 60 seconds have passed,
 * and in that case also stores the current time, so each true result restarts the interval. For
 * example, 90000 ms since the stored time gives 90 s and true, while exactly 60 s gives false.
 */
fun isAdsTime(context: Context): Boolean {
    val lastShow = getSharedPrefLong(context.getString(R.string.SAVE_ADS_INTERVAL), context)
    val currentShow = Date().time
    // toSeconds truncates, so 60999 ms counts as 60 seconds and does not yet pass the check.
    val diffInSec = TimeUnit.MILLISECONDS.toSeconds(currentShow - lastShow)

    // Если 0 или более указанного интервала, значит можно показать
    if (lastShow == 0L || diffInSec > 60) {
        // Дополнительно, чтобы фильтровать, желательно обновить время
        setSharedPrefLong(context.getString(R.string.SAVE_ADS_INTERVAL), currentShow, context)
        return true
    }
    return false
}
