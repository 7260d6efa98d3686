/*
 * Shows a student's positive and negative point totals as two animated progress bars, for one
 * lesson or for all lessons. The lesson ID goes from newInstance through the arguments bundle to
 * onCreateView. There it sums the matching entries of the selected student's disciplines and
 * starts a background thread that counts each bar up, posting every view update through the
 * handler.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.selectedStudent

class StDisciplines_Fragment : Fragment() {
    internal var pStatus: Int = 0
    internal var nStatus: Int = 0
    internal var P_Points : Int = 0
    internal var N_Points : Int = 0
    /**
     * Handler() binds to the looper of the thread that builds the fragment, and the posts in
     * onCreateView rely on that being the main thread.
     */
    val handler = Handler()

    companion object{
        fun newInstance(LessonID: Int):StDisciplines_Fragment{
            val f = StDisciplines_Fragment()
            val args = Bundle()
            args.putInt("LessonID", LessonID)
            f.arguments = args
            return f
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view= inflater.inflate(R.layout.st_discipline_tab, container, false)

        val Pprog = view.findViewById<ProgressBar>(R.id.st_dt_P_Bar)
        val Nprog = view.findViewById<ProgressBar>(R.id.st_dt_N_Bar)
        val PText = view.findViewById<TextView>(R.id.st_dt_P_Points)
        val NText = view.findViewById<TextView>(R.id.st_dt_N_Points)

        val arguments = this.arguments!!
        val lessonid = arguments.getInt("LessonID")
        // The counters restart at zero each time the view is created, so a new view replays the
        // count from the start.
        pStatus = 0
        P_Points = 0
        Pprog.progress = 0
        Pprog.secondaryProgress = 100
        Pprog.max = 100

        nStatus = 0
        N_Points = 0
        Nprog.progress = 0
        Nprog.secondaryProgress = 100
        Nprog.max = 100
        var dl = selectedStudent.disciplines.toList()
        // A lesson ID of zero or less keeps every discipline entry. Example: entries worth 3
        // (isDiscipline false) and 2 (true) give P_Points 3 and N_Points 2.
        if (lessonid > 0)
             dl = selectedStudent.disciplines.filter { it.le_ID == lessonid}
        for (i in dl){
            if (i.isDiscipline)
                N_Points += i.dp_Points
            else
                P_Points += i.dp_Points
        }

        // Count both bars up step by step to their totals, updating the UI on the main thread
        // (through the views' own context, which stays when the fragment leaves before the end)
        Thread(Runnable {
            // The positive bar finishes first at 50 ms a step, and only then does the negative bar
            // run at 10 ms a step. A total of 0 or less skips its loop.
            while (pStatus < P_Points) {
                pStatus += 1
                handler.post {
                    Pprog.progress = pStatus
                    PText.text = PText.context.getString(R.string.P_point) + pStatus.toString()
                }
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
            while (nStatus < N_Points) {
                nStatus += 1
                handler.post {
                    Nprog.progress = nStatus
                    NText.text = NText.context.getString(R.string.N_point) + nStatus
                }
                try {
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }).start()
        return view
    }
}
