/*
 * Lists the products of one tab in a RecyclerView and, when one is tapped, asks in a dialog
 * whether to open its store page. The tab index comes from arguments set by newFragment and is
 * passed to ProductAdapter along with the context and the click listener. Confirming launches a
 * market: URI, and if that start throws it opens the web store URL instead. The dialog is kept in
 * a field so onDestroy can dismiss it.
 */
package belvarel.vitaly.zakonorujie.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import belvarel.vitaly.zakonorujie.R
import belvarel.vitaly.zakonorujie.adapters.ProductAdapter
import belvarel.vitaly.zakonorujie.classes.ProductClass
import belvarel.vitaly.zakonorujie.listeners.OnProductClickListener
import belvarel.vitaly.zakonorujie.services.productActivityReference

class ProductFragment : Fragment() {

    private var adapter: ProductAdapter? = null
    private var tabIndex: Int = 0

    private var dialog: AlertDialog? = null

    private var privateContext: Context? = null

    /**
     * Same fallback order as in ArticleFragment: attached context, then the activity's application
     * context, then the global reference, which throws if null.
     */
    private val fragmentContext: Context
        get() {
            return privateContext?: activity?.applicationContext?: productActivityReference?.applicationContext!!
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tabIndex = arguments!!.getInt(TAB_INDEX)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_product, container, false)
        val productRecyclerView = v.findViewById<RecyclerView>(R.id.productRecyclerView)

        // A fixed size lets RecyclerView skip relayout of the list view itself when the adapter
        // contents change.
        productRecyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(fragmentContext)
        productRecyclerView.layoutManager = layoutManager

        adapter = ProductAdapter(object: OnProductClickListener{
            override fun onClick(productClass: ProductClass) {
                val builder = AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                builder.setMessage("Открыть страницу приложения в магазине Google Play?")
                builder.setPositiveButton("ДА") { _, _ ->
                    val uri = Uri.parse("market://details?id=" + productClass.link)
                    val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                    // NO_HISTORY keeps the store screen from staying in the back stack once the
                    // user leaves it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
                    try {
                        startActivity(goToMarket)
                    } catch (e: Exception) {
                        startActivity(Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + productClass.link)))
                    }
                }
                builder.setNegativeButton("НЕТ") { _, _ -> }
                dialog = builder.create()
                dialog?.show()
            }
        }, fragmentContext, tabIndex)
        productRecyclerView.adapter = adapter
        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        privateContext = context
    }

    override fun onDetach() {
        super.onDetach()
        privateContext = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a product dialog that is still showing, so it does not outlive the fragment.
        dialog?.dismiss()
    }

    companion object {
        private const val TAB_INDEX = "TAB_INDEX"

        fun newFragment(tabIndex: Int): ProductFragment {
            val NewFrag = ProductFragment()
            val b = Bundle()
            b.putInt(TAB_INDEX, tabIndex)
            NewFrag.arguments = b
            return NewFrag
        }
    }
}
