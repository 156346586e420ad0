/*
 * Callback contract: implementers receive the ContentClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.ContentClass

interface OnContentClickListener {
    fun onClick(contentClass: ContentClass)
}
