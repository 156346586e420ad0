/*
 * Callback contract: implementers receive the ProductClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.ProductClass

interface OnProductClickListener {
    fun onClick(productClass: ProductClass)
}
