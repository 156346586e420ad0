/*
 * Callback contract: implementers receive the LinkClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.LinkClass

interface OnLinkClickListener {
    fun onClick(linkClass: LinkClass)
}
