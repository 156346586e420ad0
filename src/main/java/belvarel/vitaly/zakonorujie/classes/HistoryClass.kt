package belvarel.vitaly.zakonorujie.classes

import java.util.Date

/**
 * A viewed article and the time it was viewed. Gson stores the list in preferences under these
 * field names; isHead marks the day headings that HistoryActivity inserts and never stores.
 */
class HistoryClass {

    var guid: String = ""
    var dateView: Date? = null
    var isHead: Boolean = false
}
