/*
 * Lists the selected student's homework for one lesson in a vertical RecyclerView, with the same
 * layout and structure as the exams tab. The lesson ID reaches onCreateView only through the
 * arguments bundle written by newInstance.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.StHomeWork_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.selectedStudent

class StHomeWork_Fragment: Fragment (){
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: StHomeWork_Adapter

    companion object{
        fun newInstance(LessonID: Int):StHomeWork_Fragment{
            val f = StHomeWork_Fragment()
            val args = Bundle()
            args.putInt("LessonID", LessonID)
            f.arguments = args
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view= inflater.inflate(R.layout.st_lesson_tabs_layout, container, false)

        linearLayoutManager = LinearLayoutManager(context)
        val ct_recycler = view.findViewById<RecyclerView>(R.id.st_ct_recycler)
        ct_recycler.layoutManager = linearLayoutManager

        // The arguments bundle is read once per homework entry inside the filter. An ID that
        // matches no le_ID gives StHomeWork_Adapter an empty list, so no rows are shown.
        val LessonHW = selectedStudent.homeWorks.filter {it.le_ID == this.arguments!!.getInt("LessonID")}

        adapter = StHomeWork_Adapter(LessonHW)
        ct_recycler.adapter = adapter
        return view
    }
}
