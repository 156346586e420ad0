package belvarel.vitaly.zakonorujie.classes

import java.io.Serializable
import java.util.Date
import belvarel.vitaly.zakonorujie.enums.NoteTypeEnum

/**
 * A note, or a heading or empty row of the notes list. Serializable, because NoteDialog gets it in
 * its arguments. A new note is a NOTE with id 0; isGlobal marks the common notes and their heading.
 */
class NoteClass : Serializable {

    var id: Int = 0
    var ids: Int = 0
    var num: Int = 0
    var guid: String = ""
    var textNum: String = ""
    var data: String = ""
    var searchData: String = ""
    var dateAdd: Date? = null
    var type: NoteTypeEnum = NoteTypeEnum.NOTE
    var isGlobal: Boolean = false
}
