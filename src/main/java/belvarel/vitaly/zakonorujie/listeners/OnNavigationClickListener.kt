/*
 * Callback contract: implementers receive the NavigationClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.NavigationClass

interface OnNavigationClickListener {
    fun onClick(navigationClass: NavigationClass)
}
