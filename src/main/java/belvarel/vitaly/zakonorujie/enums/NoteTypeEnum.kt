/*
 * Three note kinds, HEAD, NOTE and EMPTY, made Serializable for Java serialization.
 */
package belvarel.vitaly.zakonorujie.enums

import java.io.Serializable

enum class NoteTypeEnum : Serializable {
    HEAD, NOTE, EMPTY
}
