/*
 * Lets the user pick a lesson from a two-column grid and opens `QuestionsActivity` for it.
 * `onCreateView` reduces the shared `scheduleList` to one schedule per `le_ID` and passes that
 * list to `LessonsAdapter`. When the adapter reports a tap, the shared
 * `questionsList.selectedChain` is reset to a new `Chain`. The reported id then goes to the
 * activity as the "chain" extra, and the dialog closes.
 */
package ir.cyleto.samteacher.Dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.LessonsAdapter
import ir.cyleto.samteacher.QuestionsActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Chain
import ir.cyleto.samteacher.models.GeneralItemClickListener
import ir.cyleto.samteacher.models.questionsList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.Schedule

class SelectLessonDialogFragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.select_lesson_dialog_layout, container, false)
        val recyclerView: RecyclerView = view.findViewById(R.id.cc_recyclerView)
        val cancel: Button = view.findViewById(R.id.cc_cancel)
        // one schedule per lesson
        val lessons = ArrayList<Schedule>()
        // The first schedule found for each lesson is kept, in list order. `le_ID`s [4, 7, 4]
        // yield the schedules at positions 0 and 1. Each schedule scans the whole kept list, so
        // the work grows with the square of the list size.
        for (schedule in scheduleList) {
            var isIn = false
            for (lesson in lessons)
                if (lesson.le_ID == schedule.le_ID)
                    isIn = true
            if (!isIn)
                lessons.add(schedule)

        }
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter =
            LessonsAdapter(lessons, object : GeneralItemClickListener {
                // `id` is whatever `LessonsAdapter` reports, passed on unchanged. The `view`
                // argument is not read. The chain is reset before launch so the activity starts
                // from an empty `Chain`.
                override fun onItemClick(id: Int, view: Int) {
                    questionsList.selectedChain = Chain()
                    val intent = Intent(context, QuestionsActivity::class.java)
                    intent.putExtra("chain", id)
                    context!!.startActivity(intent)

                    dismiss()
                }
            })
        cancel.setOnClickListener { dismiss() }
        return view
    }

}
