/*
 * Creates or edits an exam for one lesson and class of the selected schedule, then saves it to the
 * server. onCreateView reads the shared selectedSchedule, scheduleList and selectedEX globals to
 * fill the spinners and form. When selectedEX has a positive ex_ID, the form is prefilled and the
 * exam is treated as an edit. Register validates the form with checkData, builds newExam and posts
 * it through retSendExam. On success the global examList is updated, result is set and the dialog
 * closes, and onDismiss then tells the host through classTabTargetInterface.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_URL
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog

import ir.cyleto.samteacher.APIInterface
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Exams
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.Schedule
import ir.cyleto.samteacher.models.getClient
import ir.cyleto.samteacher.models.examList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedEX
import ir.cyleto.samteacher.models.selectedSchedule

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback

import saman.zamani.persiandate.PersianDate

class AddExamDialogFragment : DialogFragment() {
    /**
     * Resets the shared selectedEX to a blank Exams so the next opening starts as a new exam. The
     * host is told only when result was set by a successful save.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        selectedEX = Exams()
        if (result) {
            classTabTargetInterface.onReturnDialog(1)
        }
    }

    /**
     * Set in onAttach from the host context.
     */
    lateinit var classTabTargetInterface: IExamHomeworkReturnDialog
    /**
     * Replaced by the register click and read back in retSendExam's callback to update examList.
     */
    var newExam = Exams()
    var classLessonNames = ArrayList<String>()
    var schedules = ArrayList<Schedule>()
    /**
     * Becomes true only after the server accepts the exam, just before dismiss, so onDismiss can
     * notify the host.
     */
    var result = false

    private lateinit var descripte: TextView
    private lateinit var error: TextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before onCreateView, so the frameless DialogTheme style applies to the
        // dialog that gets built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme)
    }

    private lateinit var scores: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var buttonsLay: LinearLayout
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // Starts as today's Persian date, becomes the stored exam date when editing, and is
        // changed in place by the date picker. The register closure captures this variable, so it
        // sends whatever date is current at click time.
        var pd = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)

        val view = inflater.inflate(R.layout.add_exam_dialog_layout, container, false)
        descripte = view.findViewById(R.id.ne_desc)
        error = view.findViewById(R.id.ne_error)
        progressBar = view.findViewById(R.id.ne_progressBar)
        buttonsLay = view.findViewById(R.id.ne_buttonsLay)
        scores = view.findViewById(R.id.ne_Scores)
        val examDate: TextView = view.findViewById(R.id.ne_examDate)
        val register: Button = view.findViewById(R.id.ne_register)
        val dismissButton: Button = view.findViewById(R.id.ne_Cancel)
        val spinner: Spinner = view.findViewById(R.id.ne_spinner)
        val exRNames: Spinner = view.findViewById(R.id.ne_RNames)
        val classLessonSpiner: Spinner = view.findViewById(R.id.ne_classLesson)
        val addExR: ImageView = view.findViewById(R.id.ne_addExR)
        val fromNumber: TextView = view.findViewById(R.id.ne_number01)
        val toNumber: TextView = view.findViewById(R.id.ne_number02)
        val scoresLay: LinearLayout = view.findViewById(R.id.ne_scoresLay)

        // Keeps schedules whose classRoom.sc_ID matches the selected one, one per lesson and class
        // pair, first seen wins. Positions in schedules match classLessonNames and the spinner
        // positions, which register relies on.
        for (item in scheduleList) {
            // selectedSchedule must be set before this dialog is shown, or the !! throws.
            if (selectedSchedule!!.classRoom.sc_ID == item.classRoom.sc_ID) {
                if (schedules.filter { item.le_ID == it.le_ID && item.classRoom.cl_ID == it.classRoom.cl_ID }.size == 0) {
                    schedules.add(item)
                }
            }
        }
        schedules.forEach {
            // Each label is the lesson name, the localized class word and the class name, at the
            // same index as its schedule.
            classLessonNames.add("${it.le_Name} ${getString(R.string._class)} ${it.classRoom.cl_Name}")
        }
//----------------------------------------------------------
        classLessonSpiner.adapter = ArrayAdapter<String>(
                context,
                android.R.layout.simple_spinner_dropdown_item,
                classLessonNames
        )
//----------------------------------------------------------

        classLessonSpiner.setSelection(schedules.indexOfLast { it.le_ID == selectedSchedule!!.le_ID && it.classRoom.cl_ID == selectedSchedule!!.classRoom.cl_ID })

        // Descriptive schedules hide score entry and fix scores at "20", so checkData's scores
        // check always passes for them.
        if (selectedSchedule!!.sc_IsDescriptive) {
            scoresLay.visibility = View.GONE
            scores.text = "20"
        }


        // A positive ex_ID means an existing exam is being edited.
        if (selectedEX!!.ex_ID > 0) {
            pd = selectedEX!!.ex_examDate
            descripte.text = selectedEX!!.ex_Descripte
            // Picks the first spinner position whose item equals the stored exam name.
            spinner.setSelection((0 until spinner.count).indexOfFirst { spinner.getItemAtPosition(it) == selectedEX!!.ex_Name })
            scores.text = selectedEX!!.scores.toString()
        }
        examDate.text =
                "${getString(R.string.examDate)} : ${pd.dayName()}  ${pd.shDay}/${pd.monthName()}/${pd.shYear}"

        dismissButton.setOnClickListener { dismiss() }
        // Builds the exam from the chosen schedule's cl_ID and le_ID, the description, today as
        // the creation date, pd as the exam date, and the spinner's exam name. The score text is
        // parsed as an Int.
        register.setOnClickListener {
            if (checkData()) {

                // The spinner position indexes straight into schedules because both lists were
                // filled in the same order.
                newExam =
                        Exams(
                                schedules[classLessonSpiner.selectedItemPosition].classRoom.cl_ID,
                                schedules[classLessonSpiner.selectedItemPosition].le_ID,
                                descripte.text.toString(), PersianDate(Calendar.getInstance(TimeZone.getDefault()).time), pd,
                                false, spinner.selectedItem.toString(), scores.text.toString().toInt()
                        )
                //------------------------------------------------------------------------------------
                //An edited exam keeps its existing id
                if (selectedEX!!.ex_ID > 0) newExam.ex_ID = selectedEX!!.ex_ID
                //------------------------------------------------------------------------------------

                retSendExam(newExam.toParams())
            }
        }
        //---------------------------------------------------------------
        examDate.setOnClickListener {
            // The picker uses zero-based months, so shMonth is passed minus one and monthOfYear
            // comes back plus one. For example, Persian month 7 goes in as 6 and returns as 6, and
            // initJalaliDate then gets 7.
            DatePickerDialog.newInstance(

                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                        pd.initJalaliDate(year, monthOfYear + 1, dayOfMonth)
                        examDate.text =
                                "${getString(R.string.visitdate)} : ${pd.shDay}/${pd.monthName()}/${pd.shYear}"
                    },
                    pd.shYear, pd.shMonth - 1, pd.shDay

            ).apply {
                // Shown through the activity's framework fragmentManager, which this picker's show
                // method takes; activity must be attached.
                setThemeDark(true)
            }.show(activity!!.fragmentManager, "tpd")
        }
        //---------------------------------------------------------------add Results
        addExR.setOnClickListener {
            // Appends a phrase about the chosen item to the description. With only the first
            // number, description "Quiz", item "page" and "3" give "Quiz page 3 ,". With only the
            // second number, that number is used instead. With both, a from–to phrase is added.
            // With neither, the description is cleared to an empty string.
            descripte.text =
                    when {
                        fromNumber.text.isNotEmpty() && toNumber.text.isEmpty() -> "${descripte.text} ${exRNames.selectedItem} ${fromNumber.text} ,"
                        toNumber.text.isNotEmpty() && fromNumber.text.isEmpty() -> "${descripte.text} ${exRNames.selectedItem} ${toNumber.text} ,"
                        toNumber.text.isNotEmpty() && fromNumber.text.isNotEmpty() -> "${descripte.text} از ${exRNames.selectedItem} ${fromNumber.text} تا ${toNumber.text} , "
                        else -> ""
                    }
        }
        //-----------------------------------------

        return view
    }

    /**
     * If the host does not implement IExamHomeworkReturnDialog, the failed cast is swallowed and
     * classTabTargetInterface stays uninitialized.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            classTabTargetInterface = context as IExamHomeworkReturnDialog
        } catch (e: Exception) {

        }
    }

    /**
     * Checks run in order and stop at the first failure, which writes its message to error. Only
     * emptiness is checked.
     */
    fun checkData(): Boolean {
        return when {
            descripte.text.isEmpty() -> {
                error.text = "شرح امتحان را بنویسید";false
            }
            scores.text.isEmpty() -> {
                error.text = "بارم را وارد کنید";false
            }
            else -> true
        }
    }

    /**
     * Posts the exam JSON with Volley; a JsonObjectRequest with a non-null body is sent as POST.
     * The success listener ignores the reply, and an error shows a toast and opens
     * ConnectionErrorActivity.
     */
    fun sendExam(param: JSONObject) {

        val url = "${BASE_URL}post/exams.php"

        val examRequest = JsonObjectRequest(url, param,
                Response.Listener<JSONObject> { },

                Response.ErrorListener { error ->
                    // Both error paths let go of a failure that lands after the dialog was closed.
                    if (!isAdded) return@ErrorListener
                    Toast.makeText(
                            context,
                            "خطا در اتصال به اینترنت${error}",
                            Toast.LENGTH_LONG
                    ).show()
                    context!!.startActivity(
                            Intent(
                                    context,
                                    ConnectionErrorActivity::class.java
                            )
                    )
                })

        // Timeout is 5000 ms with one retry. A multiplier of 1 doubles the timeout, so the retry
        // waits 10000 ms.
        examRequest.retryPolicy = DefaultRetryPolicy(
                5000, //timeout in milliseconds
                1, //number of time to resend the request before touting timeout
                1f
        )
        // Creates a new request queue on every call.
        val requestQ = Volley.newRequestQueue(context)
        requestQ.add(examRequest)
    }

    /**
     * Hides the buttons and shows the progress bar during the call, so register cannot be pressed
     * twice. The JSON is sent as a string through Retrofit's addNewExam, and the callbacks restore
     * the buttons.
     */
    private fun retSendExam(param: JSONObject) {

        buttonsLay.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val apiInterface = getClient().create(APIInterface::class.java)
        val call = apiInterface.addNewExam(param.toString())

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {


                if (response.isSuccessful) {
                    try {
                        // A nonzero ex_ID marks an edit: the last examList entry with that id is
                        // replaced. A new exam takes the "id" from the JSON reply body and is
                        // appended to the list.
                        if (newExam.ex_ID != 0) {
                            var index = examList.indexOfLast { it.ex_ID == newExam.ex_ID }
                            examList[index] = newExam
                        } else {
                            newExam.ex_ID = JSONObject(response.body()!!).getInt("id")
                            examList.add(newExam)
                            if (isAdded) Toast.makeText(
                                    context,
                                    R.string.newExamAdded,
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                        // Set before dismiss, because dismiss triggers onDismiss, which reads
                        // result.
                        result = true
                        dismiss()

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()

                    }
                }
                // Also runs for non-successful responses, which show no message, so the user can
                // press register again.
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }

            // Network failure: the error is logged first, then the method returns early if the
            // fragment is already detached. Otherwise it shows a toast, opens
            // ConnectionErrorActivity and brings the buttons back.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Log.d("throw", t.toString())
                if (!isAdded) return
                Toast.makeText(
                        context,
                        "خطا در اتصال به اینترنت${t.message}",
                        Toast.LENGTH_LONG
                ).show()
                context!!.startActivity(
                        Intent(
                                context,
                                ConnectionErrorActivity::class.java
                        )
                )
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        })
    }
}
