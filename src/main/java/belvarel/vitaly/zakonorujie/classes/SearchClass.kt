/*
 * Mutable holder whose six fields start at zero or empty and can be reassigned.
 */
package belvarel.vitaly.zakonorujie.classes

class SearchClass {

    var id: Int = 0
    var repeatCount: Int = 0
    var guid: String = ""
    var textNum: String = ""
    var head: String = ""
    var data: String = ""
}
