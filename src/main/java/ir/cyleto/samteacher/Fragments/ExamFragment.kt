/*
 * Lists the shared examList with Exam_Adapter. On each resume it orders the list by exam date,
 * newest first, then redraws it, so that entries added elsewhere show in date order.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.Exam_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.examList

class ExamFragment : Fragment() {
    private lateinit var ctRecycler: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.class_tabs_layout, container, false)
        ctRecycler=rootView.findViewById(R.id.ct_recycler)
        ctRecycler.layoutManager= LinearLayoutManager(context)
        ctRecycler.adapter=Exam_Adapter(examList)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // A list with zero or one item needs no ordering. sortByDescending reorders the list in
        // place, and the adapter sees the change because it holds that same list.
        if(examList.size>1){
            examList.sortByDescending{  (it.ex_examDate.toDate()) }
        }
        ctRecycler.adapter!!.notifyDataSetChanged()
    }
}
