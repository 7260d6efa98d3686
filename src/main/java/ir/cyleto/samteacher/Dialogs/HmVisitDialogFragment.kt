/*
 * Shows a dialog where the teacher marks, for each student of the class, whether the selected
 * homework was done, and posts those marks to the server. onCreateView rebuilds the shared
 * hmResultList from studentsList. For a homework already visited, getHmResults merges the stored
 * rows into that list before the RollCall_Adapter is shown. Saving runs fillHMResultList and then
 * sendList; a successful post marks the homework visited in homeWorksList, sets result and
 * dismisses, and onDismiss then calls the host's onReturnDialog with 2. selectedHM and
 * selectedSchedule are shared globals read with !!, so both must be set before the dialog opens.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_URL
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.samteacher.Adapter.RollCall_Adapter
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.hmResult
import ir.cyleto.samteacher.models.hmResultList
import ir.cyleto.samteacher.models.homeWorksList
import ir.cyleto.samteacher.models.selectedHM
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.studentsList

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HmVisitDialogFragment : DialogFragment() {
    /**
     * Set only by a successful save, and read by onDismiss, so cancelling or closing the dialog
     * any other way does not notify the host.
     */
    var result = false
    private  lateinit var progressBar:ProgressBar
    private lateinit var recycler: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private  lateinit var buttonsLay: LinearLayout

    /**
     * Assigned in onAttach from the attaching context; only onDismiss uses it, after a successful
     * save has set result.
     */
    lateinit var classTabTargetInterface: IExamHomeworkReturnDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a frame, the look comes from the layout and DialogTheme.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (result) {
            classTabTargetInterface.onReturnDialog(2)
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.rollcall_layout, container, false)!!
        val searchBox = view.findViewById<TextView>(R.id.rc_Search)
        val save = view.findViewById<Button>(R.id.rc_save)
        val cancel = view.findViewById<Button>(R.id.rc_cancel)
        val title = view.findViewById<TextView>(R.id.rc_title)
        recycler = view.findViewById(R.id.rc_RecyclerView)
        buttonsLay = view.findViewById(R.id.rc_buttons)
        progressBar = view.findViewById(R.id.rc_progressBar)
        // Cleared first because hmResultList is shared and would otherwise keep entries of an
        // earlier homework or class. Each new entry starts with an empty description and doHM
        // true.
        hmResultList.clear()
        for (stu in studentsList) {
            hmResultList.add(hmResult(selectedHM!!.HW_ID,stu.studentID,"",true))
        }
        title.text = "بازدید تکالیف"
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager
        val listSwitch = view.findViewById<Switch>(R.id.rc_listSwich)
        listSwitch.visibility = View.GONE
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val searched: ArrayList<Students> = arrayListOf()
                for (student in studentsList) {
                    val str = student.lastName
                    // The search text is matched as plain text anywhere in lastName. Empty
                    // text matches every student.
                    if (searchBox.text.toString().toRegex(RegexOption.LITERAL).containsMatchIn(str)) {
                        searched.add(student)

                    }
                }
                // Each keystroke builds a fresh adapter over the matches only. hmResultList itself
                // is not filtered, so entries hidden by the search are still saved.
                recycler.setAdapter(RollCall_Adapter(searched, RollcallMode.HOMEWORKVISIT,linearLayoutManager))

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        save.setOnClickListener {
            // The path is appended to BASE_URL inside sendList.
            sendList(fillHMResultList().toList(),"post/hmresults.php")
        }
        cancel.setOnClickListener {
            this.dismiss()
        }
        // For a visited homework no adapter is set until the stored results arrive, so the list
        // stays empty while the request runs or if it fails.
        if(selectedHM!!.isVisited) {
            getHmResults()
        }else{
            recycler.setAdapter(RollCall_Adapter(studentsList, RollcallMode.HOMEWORKVISIT,linearLayoutManager))
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            classTabTargetInterface=context as IExamHomeworkReturnDialog
        }catch (e:Exception){

        }

    }

    /**
     * Builds one JSON object per entry worth sending. An entry without a positive R_id that still
     * has doHM true is left out, since it is neither stored on the server nor marked as not done.
     * Each object gets the class's schoolID and classID and one shared hmvDate, which is the
     * current time as Date.toString in the default time zone. For example, entries (R_id 5, doHM
     * true), (0, false) and (0, true) give two objects.
     */
    private fun fillHMResultList():ArrayList<JSONObject>{
        val params:ArrayList<JSONObject> = arrayListOf()
        val current = Calendar.getInstance(TimeZone.getDefault())
        val hmvDate = current.time.toString()
        for (entry in hmResultList){
            if (entry.R_id <= 0 && entry.doHM) continue
            val p = entry.toParams(false)
            p.put("schoolID", selectedSchedule!!.classRoom.sc_ID)
            p.put("classID", selectedSchedule!!.classRoom.cl_ID)
            p.put("hmvDate", hmvDate)
            params.add(p)
        }

        // When no entry qualifies, one object for the homework alone is added, with descripte
        // "null" and built by toParams(true), so the post still carries the homework, the class
        // and the visit date.
        if (params.size==0){
            val emptyResult = hmResult()
            emptyResult.hm_id = selectedHM!!.HW_ID
            emptyResult.descripte = "null"
            val p = emptyResult.toParams(true)
            p.put("schoolID", selectedSchedule!!.classRoom.sc_ID)
            p.put("classID", selectedSchedule!!.classRoom.cl_ID)
            p.put("hmvDate", hmvDate)
            params.add(p)

        }
        return params

    }

    /**
     * Fetches the stored results for selectedHM from hmresult.php, passing its HW_ID as the i
     * query parameter. It merges them into hmResultList and only then shows the full student list.
     */
    private fun getHmResults() {
        val queue = Volley.newRequestQueue(context)
        val storedResultsRequest : StringRequest =
            StringRequest(Request.Method.GET, "${BASE_URL}hmresult.php?i="+selectedHM!!.HW_ID,
                { response ->
                    val jsonObj: JSONObject = JSONObject(response)
                    // The response is an object whose t_hmr array holds one row per stored result,
                    // each with studentID, descripte and id.
                    val hmr: JSONArray = jsonObj.getJSONArray("t_hmr")

                    for (i in 0 until hmr.length()) {
                        val row = hmr.getJSONObject(i)
                        // Server rows are matched to local entries by studentID. A matched entry
                        // gets the server id and doHM false, so it is sent again on save; a row of
                        // a student no longer in this class is skipped.
                        val index: Int = hmResultList.indexOfLast { it.studentID.equals(row.getString("studentID"))}
                        if (index < 0) continue
                        hmResultList[index].studentID = row.getString("studentID")
                        hmResultList[index].descripte = row.getString("descripte")
                        hmResultList[index].R_id = row.getInt("id")
                        hmResultList[index].doHM = false
                    }
                    recycler.setAdapter(RollCall_Adapter(studentsList, RollcallMode.HOMEWORKVISIT,linearLayoutManager))
                },
                { error ->
                    // A failure that lands after the dialog was closed is let go.
                    if (!isAdded) return@StringRequest
                    Toast.makeText(context, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                    // The error screen is started as a new activity; the dialog itself is not
                    // dismissed.
                    context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                })
        queue.add(storedResultsRequest)

    }
    /**
     * Posts the given objects as one JSON array to BASE_URL plus url. The button row is hidden
     * behind the progress bar while the request runs.
     */
    private fun sendList(list:List<JSONObject>,url:String){
        buttonsLay.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val par = JSONArray()
        // One element of par per entry.
        for (item in list) par.put(item)
        val saveRequest = JsonArrayRequest(Request.Method.POST, "${BASE_URL}"+url,par,
            { response2 ->
                try {
                    // Marking the homework visited makes the next opening of this dialog load the
                    // stored results. Setting result lets onDismiss report 2 to the host.
                    val index = homeWorksList.indexOfLast { s -> s.HW_ID == selectedHM!!.HW_ID }
                    homeWorksList[index].isVisited = true
                    result = true
                    if (isAdded) Toast.makeText(context, R.string.homeworkVisited, Toast.LENGTH_LONG).show()
                    this.dismiss()

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Restores the button row in case the dialog is still on screen.
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            },
            { volleyError ->
                if (!isAdded) return@JsonArrayRequest
                Toast.makeText(context, "خطا در اتصال به اینترنت$volleyError", Toast.LENGTH_LONG).show()
                context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                // The button row comes back so the teacher can try the save again after the
                // failure.
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            })
        // Each save builds its own request queue from the fragment's context.
        val requestQ = Volley.newRequestQueue(context)
        requestQ.add(saveRequest)

    }
}
