package belvarel.vitaly.zakonorujie.activities

import com.google.gson.reflect.TypeToken
import belvarel.vitaly.zakonorujie.classes.HistoryClass

/**
 * Subclassing keeps the generic type List<HistoryClass>, which erasure would otherwise hide from
 * Gson.
 */
class GlobalHistoryTypeToken : TypeToken<List<HistoryClass>>()
