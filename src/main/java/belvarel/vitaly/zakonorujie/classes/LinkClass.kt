package belvarel.vitaly.zakonorujie.classes

/**
 * A document or a change of the law; data holds its HTML text when it is loaded by GUID.
 */
class LinkClass {

    var id: Int = 0
    var guid: String = ""
    var name: String = ""
    var data: String = ""
    var doubleNum: Double = 0.0
}
