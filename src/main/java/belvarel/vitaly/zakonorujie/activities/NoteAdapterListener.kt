package belvarel.vitaly.zakonorujie.activities

/**
 * Handed to the listeners of the notes drawer by the loader that built its adapter; they reach the
 * activity as parent.parent.
 */
class NoteAdapterListener(val parent: NoteAdapterLoader)
