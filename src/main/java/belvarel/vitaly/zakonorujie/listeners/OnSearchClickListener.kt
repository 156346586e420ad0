/*
 * Callback contract: onClick receives a SearchClass item together with a query string.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.SearchClass

interface OnSearchClickListener {
    fun onClick(searchClass: SearchClass, query: String)
}
