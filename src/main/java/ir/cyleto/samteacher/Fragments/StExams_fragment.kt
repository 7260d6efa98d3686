/*
 * Lists the selected student's exams for one lesson. newInstance stores the lesson ID in the
 * arguments bundle, and onCreateView filters selectedStudent.exams by that ID and hands the result
 * to StExam_Adapter in a vertical list.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.StExam_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.selectedStudent

class StExams_fragment: Fragment() {
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: StExam_Adapter

    companion object{
        fun newInstance(LessonID: Int): StExams_fragment{
            val f = StExams_fragment()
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

        // Unlike in the disciplines tab, zero is not a wildcard here, so only entries whose le_ID
        // equals the stored ID appear. arguments!! throws when the fragment was built without
        // newInstance.
        val list = selectedStudent.exams.filter {it.le_ID == this.arguments!!.getInt("LessonID")}
        adapter = StExam_Adapter(list)
        ct_recycler.adapter = adapter
        return view
    }
}
