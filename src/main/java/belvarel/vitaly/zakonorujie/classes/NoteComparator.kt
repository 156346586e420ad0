package belvarel.vitaly.zakonorujie.classes

import belvarel.vitaly.zakonorujie.enums.NoteTypeEnum

/**
 * Order of the notes list: the common notes heading and the common notes, then each article
 * heading followed by its notes, articles by num, and the EMPTY item last. Notes of one group
 * compare equal, so a stable sort keeps their order.
 */
class NoteComparator : Comparator<NoteClass> {
    override fun compare(first: NoteClass, second: NoteClass): Int =
        compareValuesBy(first, second,
            { it.type == NoteTypeEnum.EMPTY }, { !it.isGlobal }, { it.num }, { it.type != NoteTypeEnum.HEAD })
}
