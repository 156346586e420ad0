/*
 * Callback contract: implementers receive the HistoryClass item passed to onClick.
 */
package belvarel.vitaly.zakonorujie.listeners

import belvarel.vitaly.zakonorujie.classes.HistoryClass

interface OnHistoryClickListener {
    fun onClick(historyClass: HistoryClass)
}
