package belvarel.vitaly.zakonorujie.services

import belvarel.vitaly.zakonorujie.classes.NoteClass
import belvarel.vitaly.zakonorujie.enums.NoteTypeEnum

/**
 * Predicate for filter calls; true only for notes of type NOTE. Private, so visible in this file
 * only.
 */
private object NoteTypeFilter : (NoteClass) -> Boolean {
    override operator fun invoke(note: NoteClass): Boolean =
        note.type == NoteTypeEnum.NOTE
}
