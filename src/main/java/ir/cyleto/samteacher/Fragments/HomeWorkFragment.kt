/*
 * Displays the shared homeWorksList through HomeWork_Adapter. Each time the fragment resumes, the
 * list is ordered by HW_VisitDate with the latest first. It also redraws whenever an activity
 * result is delivered to this fragment.
 */
package ir.cyleto.samteacher.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.HomeWork_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.homeWorksList

class HomeWorkFragment : Fragment() {
    private lateinit var ctRecycler: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.class_tabs_layout, container, false)
        ctRecycler=rootView.findViewById(R.id.ct_recycler)
        ctRecycler.layoutManager= LinearLayoutManager(context)
        ctRecycler.adapter=HomeWork_Adapter(homeWorksList)
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This redraw does not sort the list; ordering happens only in onResume.
        ctRecycler.adapter!!.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // The sort runs in place, keeping the adapter's list reference valid. It compares the
        // value returned by toDate() for each item's HW_VisitDate, and a list of one item or none
        // is left as it is.
        if(homeWorksList.size>1){
            homeWorksList.sortByDescending { it.HW_VisitDate.toDate() }
        }
        ctRecycler.adapter!!.notifyDataSetChanged()
    }
}
