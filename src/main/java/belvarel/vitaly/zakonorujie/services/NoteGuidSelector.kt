package belvarel.vitaly.zakonorujie.services

import belvarel.vitaly.zakonorujie.classes.NoteClass

/**
 * Maps a note to its guid, for use with map or associateBy.
 */
private object NoteGuidSelector : (NoteClass) -> String {
    override operator fun invoke(note: NoteClass): String =
        note.guid
}
