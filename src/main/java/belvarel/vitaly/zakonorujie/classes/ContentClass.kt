package belvarel.vitaly.zakonorujie.classes

import belvarel.vitaly.zakonorujie.enums.ContentEnum

/**
 * A chapter or an article of the contents. Every field is mutable; type starts as ARTICLE.
 */
class ContentClass {

    var id: Int = 0
    var ids: Int = 0
    var guid: String = ""
    var name: String = ""
    var searchName: String = ""
    var textNum: String = ""
    var smallText: String = ""
    var doubleNum: Double = 0.0
    var chapterId: Int = 0
    var partId: Int = 0
    var globalPartId: Int = 0
    var type: ContentEnum = ContentEnum.ARTICLE
}
