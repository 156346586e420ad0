/*
 * Callback contract: implementers receive the NoteClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.NoteClass

interface OnNoteClickListener {
    fun onClick(noteClass: NoteClass)
}
