/*
 * Immutable revision record whose change and entry dates may each be null.
 */
package belvarel.vitaly.zakonorujie.classes

import java.util.Date

data class RevisionClass(
        val name: String,
        val shortName: String,
        val dateChange: Date?,
        val dateEnter: Date?)
