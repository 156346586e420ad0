/*
 * Callback contract: implementers receive the FavoriteClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.FavoriteClass

interface OnFavoriteClickListener {
    fun onClick(favoriteClass: FavoriteClass)
}
