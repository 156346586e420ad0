package belvarel.vitaly.zakonorujie.classes

import java.io.Serializable

/**
 * What DocumentActivity opens: a useful document or a change of the law. Sent as an Intent extra.
 */
enum class DocumentTypeEnum : Serializable {
    DOCUMENT, CHANGE
}
