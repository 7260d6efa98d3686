/*
 * Shows each ScoreList as a RecyclerView row with a status label, its name, the registered/total
 * count and the sum and average. Tapping a list whose statuse is below 2 stores it and its class's
 * schedule in the shared selectedScoreList and selectedSchedule. getStudents then clears the
 * shared student and score lists and loads that list's students and scores from scorelist.php. It
 * fills studentsList and starts Send_ScoreList_Activity, which reads this shared state. A statuse
 * of 2 or more only shows a toast.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_URL
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import ir.cyleto.samteacher.Dialogs.absentsUN
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.Send_ScoreList_Activity
import ir.cyleto.samteacher.models.FinalScore
import ir.cyleto.samteacher.models.ScoreList
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.sharedQueue
import ir.cyleto.samteacher.models.disciplineList
import ir.cyleto.samteacher.models.examList
import ir.cyleto.samteacher.models.homeWorksList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.selectedScoreList
import ir.cyleto.samteacher.models.selectedStudents
import ir.cyleto.samteacher.models.studentsList

import java.util.ArrayList

import org.json.JSONObject

import kotlin.math.roundToInt

class ScoreLists_Adapter(private val scoreList: ArrayList<ScoreList>) : RecyclerView.Adapter<ScoreLists_Adapter.ScoreListsHolder>() {

    override fun onBindViewHolder(holder: ScoreListsHolder, position: Int) {
        val scList = scoreList[position]
        // statuse is used directly as an index into scListStatuses, so a value outside that array
        // throws.
        holder.itemView.findViewById<TextView>(R.id.sli_status).text = String.format("%s",holder.itemView.resources.getStringArray(R.array.scListStatuses)[scList.statuse])
        // Only statuses 0, 1 and 2 set a background; any other value leaves the label's current
        // background unchanged.
        when(scList.statuse){
            0 -> {holder.itemView.findViewById<TextView>(R.id.sli_status).background=holder.itemView.context.resources.getDrawable(R.drawable.title_u_bg)}
            1 -> {holder.itemView.findViewById<TextView>(R.id.sli_status).background=holder.itemView.context.resources.getDrawable(R.drawable.title_r_bg)}
            2 -> {holder.itemView.findViewById<TextView>(R.id.sli_status).background=holder.itemView.context.resources.getDrawable(R.drawable.title_d_bg)}
        }
        // A list of a class graded in words (its own class's schedule is descriptive) has no sum
        // or average to show.
        val schedule = scheduleList.first { it.classRoom.cl_ID == scList.classID }
        holder.itemView.findViewById<TextView>(R.id.sli_sumAvg).visibility = if (schedule.sc_IsDescriptive) View.GONE else View.VISIBLE

        // Overrides the status label and background set above. For example, statuse 1 with
        // registered 30 and totalNum 30 shows the finishScoreList text instead of the status 1
        // entry.
        if (scList.statuse==1&&scList.registered==scList.totalNum) {
            holder.itemView.findViewById<TextView>(R.id.sli_status).text = String.format("%s",holder.itemView.resources.getString(R.string.finishScoreList))
            holder.itemView.findViewById<TextView>(R.id.sli_status).background=holder.itemView.context.resources.getDrawable(R.drawable.title_g_bg)
        }

        holder.itemView.findViewById<TextView>(R.id.sli_Name).text=scList.listName+" "+scList.lessonname+" "+scList.classname
        // For example, 12 registered scores out of 30 students reads "registeredScores 12 ( از 30
        // )".
        holder.itemView.findViewById<TextView>(R.id.sli_num).text = holder.itemView.context.resources.getString(R.string.registeredScores) + " " + scList.registered + " ( از " + scList.totalNum + " )"
        // The sum is shown as stored, while the average is rounded with roundToInt: 14.5 becomes
        // 15 and 14.4 becomes 14. A NaN average throws.
        holder.itemView.findViewById<TextView>(R.id.sli_sumAvg).text = holder.itemView.context.resources.getString(R.string.sum)+" "+scList.sumScores + "    " + holder.itemView.context.resources.getString(R.string.avg) + " " + scList.avgScores.roundToInt()

        // This listener replaces the holder's logging listener from its init block each time the
        // row is bound.
        holder.itemView.setOnClickListener {
            if (scList.statuse < 2) {
                // Set before the request because the FinalScore objects built in the response read
                // selectedScoreList; the entry screen reads sc_IsDescriptive of the list's own class.
                selectedScoreList=scList
                selectedSchedule=schedule
                getStudents(scList,holder.itemView)
            }else
                Toast.makeText(holder.itemView.context, "لیست ثبت نهایی شده است و قابل تغییر نمی باشد", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Loads the students of one score list over the network. The result arrives only through the
     * shared lists and the next activity, not through a return value.
     */
    fun getStudents(list:ScoreList,v: View){

        // The progress bar belongs to the tapped row and is hidden in both the success and error
        // callbacks.
        v.findViewById<ProgressBar>(R.id.sli_progressBar).visibility=View.VISIBLE

        // Emptied before every load, so students from a list opened earlier are not added to this
        // one.
        studentsList.clear()
        absentsUN.clear()
        homeWorksList.clear()
        examList.clear()
        disciplineList.clear()
        selectedStudents.clear()

        val queue = sharedQueue(v.context)
        // Clearing the queue cache here, and turning off caching for this request below, makes
        // every tap fetch current data from the server.
        queue.cache.clear()
        // The query sends the class ID as cl_id, the lesson ID as l and the score list ID as s.
        val url = "${BASE_URL}scorelist.php?cl_id=${list.classID}&l=${list.lessonid}&s=${list.ID}"
        val request = StringRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    val strResp = response.toString()
                    // A response that is not valid JSON makes JSONObject throw inside the
                    // listener, where nothing catches it.
                    val jsonObj = JSONObject(strResp)
                    //ایجاد لیست دانش آموزان و امتیاز های آنان

                    val studentsJsonArray = jsonObj.getJSONArray("students")
                    val size = studentsJsonArray.length()
                    for (i in 0 until size) {
                        val jsonInnerObject = studentsJsonArray.getJSONObject(i)
                        val st = Students(jsonInnerObject)
                        // Every student starts with an empty FinalScore for the selected list; it
                        // is filled below only if finalScores has an entry for that student.
                        st.finalscore = FinalScore(selectedScoreList,st.studentID)

                        val fscoresArray=jsonInnerObject.getJSONArray("Fscore")
                        val fscArraySize=fscoresArray.length()
                        for (x in 0 until fscArraySize ){
                            // Each student's Fscore array is parsed in full into allFinalscores,
                            // alongside the single finalscore for this list.
                            st.allFinalscores.add(FinalScore(fscoresArray.getJSONObject(x)))
                        }
                        studentsList.add(st)
                    }

                    val scoresJsonArray = jsonObj.getJSONArray("finalScores")
                    val sizeScore = scoresJsonArray.length()

                    for (i in 0 until sizeScore) {
                        val jo = scoresJsonArray.getJSONObject(i)

                        for (student in studentsList){
                            // Students are matched by comparing studentID strings. If two entries
                            // share a studentID, the later one overwrites the earlier, and
                            // students with no entry keep the empty FinalScore.
                            if (student.studentID == jo.getString("studentID")){
                                student.finalscore.ID=jo.getInt("id")
                                student.finalscore.score = jo.getDouble("score")
                            }
                        }

                    }

                    // The next screen starts only after studentsList is fully built, because it
                    // reads that shared list.
                    v.context.startActivity(Intent(v.context,Send_ScoreList_Activity::class.java))

                    v.findViewById<ProgressBar>(R.id.sli_progressBar).visibility=View.GONE

                }, Response.ErrorListener {
                    v.findViewById<ProgressBar>(R.id.sli_progressBar).visibility=View.GONE
                    Toast.makeText(v.context, v.context.getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                    // After the toast, connErr handles the failure further using the row's
                    // context.
                    connErr(v.context)
                })
        request.setShouldCache(false)
        queue.add(request)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreListsHolder {
        val inflatedView = parent.inflate(R.layout.scorelist_item_layout, false)
        return ScoreListsHolder(inflatedView)
    }
    override fun getItemCount(): Int {
        return scoreList.size
    }
    /**
     * The click listener set in init lasts only until onBindViewHolder sets its own listener on
     * itemView.
     */
    class ScoreListsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private const val Grad = "GRAD"
        }
    }

}
