/*
 * Immutable product record with an id, two names, a link and a head flag.
 */
package belvarel.vitaly.zakonorujie.classes

data class ProductClass(
        val id: Int,
        val name: String,
        val smallName: String,
        val link: String,
        val isHead: Boolean
)
