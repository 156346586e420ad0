/*
 * Shows a searchable list of filter entries in an alert dialog and reports the chosen entry to a
 * listener set by the caller. Instances come from newDialog, which stores the header, content
 * filter type and a flag in the arguments bundle; onCreateDialog reads them back, so a fragment
 * built any other way has null arguments. The flag selects the data source: getFastArticles when
 * true, getContentFilter for the given type otherwise. Typing in the search box passes the trimmed
 * text to the adapter's filterData, and picking an entry forwards it and then dismisses the
 * dialog.
 */
package belvarel.vitaly.zakonorujie.widgets

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.FilterDialogAdapter
import belvarel.vitaly.zakonorujie.classes.FilterClass
import belvarel.vitaly.zakonorujie.enums.ContentFilterEnum
import belvarel.vitaly.zakonorujie.listeners.OnFilterClickListener
import belvarel.vitaly.zakonorujie.services.getContentFilter
import belvarel.vitaly.zakonorujie.services.getFastArticles

class FilterDialog : AppCompatDialogFragment() {
    /**
     * Optional; when it is unset, picking an entry still dismisses the dialog but reports the
     * entry to nobody.
     */
    private var chooseListener : OnFilterClickListener? = null

    fun setOnFilterClickListener(value : OnFilterClickListener) {
        chooseListener = value
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = activity!!.layoutInflater.inflate(R.layout.filter_dialog, null)
        val noType = arguments!!.getBoolean(NO_TYPE)
        val header = arguments!!.getString(HEADER)
        // Read even when NO_TYPE is true, because newDialog always stores a filter type.
        val type = arguments!!.getSerializable(FILTER_TYPE) as ContentFilterEnum
        val filterList = view.findViewById<RecyclerView>(R.id.filterList)
        val search = view.findViewById<EditText>(R.id.editDialogSearch)
        val clearSearch = view.findViewById<ImageButton>(R.id.clearDialog)
        val data : List<FilterClass> =
            if(noType) getFastArticles(context!!)
            else getContentFilter(context!!, type)
        // Wraps the caller's listener so every pick also closes the dialog; the adapter only sees
        // this wrapper.
        val listener = object : OnFilterClickListener {
            override fun onClick(filterClass: FilterClass) {
                    chooseListener?.onClick(filterClass)
                dismiss()
            }
        }
        filterList.setHasFixedSize(true)
        filterList.layoutManager = LinearLayoutManager(context)
        // toMutableList hands the adapter its own copy, so filtering in the adapter does not
        // change the list that the service returned.
        val adapter = FilterDialogAdapter(data.toMutableList(),listener, context!!, noType)
        filterList.adapter = adapter
        search.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(editable: Editable) {

            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // Trimming means leading or trailing spaces never change which entries match.
                adapter.filterData(search.text.toString().trim())
            }

        })
        // Clears the search text if any, otherwise closes the dialog
        clearSearch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!search.text.toString().isBlank()) {
                    search.text.clear()
                } else {
                    dismiss()
                }
            }

        })
        return AlertDialog.Builder(activity!!).apply {
            setView(view)
            setTitle(header)
            // A null listener still closes the dialog, because AlertDialog dismisses on a button
            // press by default.
            setPositiveButton("Закрыть", null)
        }.create()
    }

    override fun onPause() {
        super.onPause()
        // Dismissing on pause means that leaving the screen always closes the dialog.
        dismiss()
    }

    companion object {

        private const val HEADER : String = "HEADER"
        private const val FILTER_TYPE : String = "FILTER_TYPE"
        private const val NO_TYPE : String = "NO_TYPE"

        fun newDialog(header : String, filterType : ContentFilterEnum, emptyType : Boolean = false) : FilterDialog{
            val arg = Bundle()
            return FilterDialog().apply {
                // Keeps this fragment instance, and the listener field it holds, across
                // configuration changes instead of recreating it.
                retainInstance = true
                arg.putString(HEADER, header)
                arg.putSerializable(FILTER_TYPE, filterType)
                arg.putBoolean(NO_TYPE, emptyType)
                arguments = arg
            }
        }

    }

}
