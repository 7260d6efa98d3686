/*
 * Shows the shared studentsList in a vertical RecyclerView through Students_Adapter, and rebinds
 * all rows whenever the fragment resumes.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.Students_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.studentsList

class StudentsFragment : Fragment() {
    private lateinit var recycler: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view=inflater.inflate(R.layout.class_tabs_layout, container, false)
        recycler = view.findViewById(R.id.ct_recycler)
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = Students_Adapter(studentsList)
        return view
    }
    override fun onResume() {
        super.onResume()
        // recycler is set in onCreateView, which runs before onResume, so the lateinit is ready
        // here. notifyDataSetChanged rebinds every row, so changes to the data the adapter reads
        // show once the fragment is back in view.
        recycler.adapter!!.notifyDataSetChanged()
    }


}
