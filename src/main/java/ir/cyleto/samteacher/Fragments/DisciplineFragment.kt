/*
 * Shows the shared disciplineList in a vertical list through a Discipline_Adapter and redraws it
 * on every resume. It sends no request of its own, so the list must be filled elsewhere, for
 * example by Discipline_Fragment.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.Discipline_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.disciplineList

class DisciplineFragment : Fragment(){
    private lateinit var ctRecycler: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.class_tabs_layout, container, false)
        ctRecycler=rootView.findViewById(R.id.ct_recycler)
        ctRecycler.layoutManager= LinearLayoutManager(context)
        ctRecycler.adapter=Discipline_Adapter(disciplineList)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The adapter holds the same list object, so notifying it is enough to show items that
        // changed while the fragment was away.
        ctRecycler.adapter!!.notifyDataSetChanged()
    }
}
