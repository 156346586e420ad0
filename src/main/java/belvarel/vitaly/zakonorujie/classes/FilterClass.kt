package belvarel.vitaly.zakonorujie.classes

/**
 * A row of the filter dialog. In the fast article list smallName holds the article GUID.
 */
class FilterClass {

    var id: Int = 0
    var ids: Int = 0
    var name: String = ""
    var searchName: String = ""
    var smallName: String = ""
    var doubleNum: Double = 0.0
    var isFavorite: Boolean = false
}
