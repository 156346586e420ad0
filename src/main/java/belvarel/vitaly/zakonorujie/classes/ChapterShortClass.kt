package belvarel.vitaly.zakonorujie.classes

/**
 * A chapter as the article toolbar shows it.
 */
class ChapterShortClass {

    var id: Int = 0
    var guid: String = ""
    var textNum: String = ""
    var name: String = ""
}
