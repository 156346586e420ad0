/*
 * Callback contract: implementers receive the FilterClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.FilterClass

interface OnFilterClickListener {
    fun onClick(filterClass: FilterClass)
}
