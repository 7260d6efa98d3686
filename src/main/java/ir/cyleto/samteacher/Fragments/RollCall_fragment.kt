/*
 * Shows the absent students. When the view is created, it copies every entry of studentsList whose
 * present flag is false into a new list and hands that list to RollCall_Adapter in ABSENTLIST
 * mode. The copy is taken once, so later changes to presence show only after the view is created
 * again.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.RollCall_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.studentsList

class RollCall_fragment : Fragment(){
    private lateinit var adapter:RollCall_Adapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v=inflater.inflate(R.layout.class_tabs_layout,container,false)
        val recycler=v.findViewById<RecyclerView>(R.id.ct_recycler)
        linearLayoutManager= LinearLayoutManager(context,RecyclerView.VERTICAL,false)
        recycler.layoutManager=linearLayoutManager
        val list = arrayListOf<Students>()
        for (student in studentsList){
            // Students are added in the same order they appear in studentsList.
            if(!student.present)    list.add(student)
        }
        // The same layout manager that the recycler uses is also passed to the adapter.
        adapter= RollCall_Adapter(grad= list,mode= RollcallMode.ABSENTLIST,lm = linearLayoutManager)
        recycler.adapter=adapter
        return v
    }
}
