package belvarel.vitaly.zakonorujie.classes

import java.util.Date

/**
 * A favorite article with the date it was added and whether it has notes.
 */
class FavoriteClass {

    var id: Int = 0
    var ids: Int = 0
    var guid: String = ""
    var textNum: String = ""
    var data: String = ""
    var dateCreate: Date? = null
    var isNoteExist: Boolean = false
}
