package belvarel.vitaly.zakonorujie.classes

/**
 * An article without its text.
 */
class ArticleShortClass {

    var id: Int = 0
    var chapterId: Int = 0
    var guid: String = ""
    var textNum: String = ""
    var name: String = ""
}
