/*
 * Shows the lesson, class and school of the shared selectedSchedule in a frameless dialog, then
 * asks the server for today's meeting details each time the dialog resumes. onCreateView binds the
 * views and reads selectedSchedule, which must already be set with a classRoom, or the !! casts
 * throw. gettodoes sends one uncached GET and, on a parsed reply, fills the exam and homework text
 * and writes the roll-call flag back into selectedSchedule. It then hides the progress bar and
 * enables the button that opens ClassActivity. A failed request or a malformed reply shows a toast
 * and opens ConnectionErrorActivity.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_URL
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.samteacher.ClassActivity
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Exams
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.HomeWorks

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class ClassDetailsDialogFragment : DialogFragment() {
    /**
     * These lateinit views are assigned in onCreateView, which runs before onResume, so they are
     * set before gettodoes and its reply listener touch them.
     */
    private lateinit var homeWork: TextView
    private lateinit var examText: TextView
    private lateinit var GoClassButton: Button
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle runs here in onCreate, before the dialog is built, so the frameless DialogTheme
        // takes effect.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.class_details_dialog_layout, container, false)
        val schoolName = rootView.findViewById<TextView>(R.id.d_SchoolName)
        val lessonName = rootView.findViewById<TextView>(R.id.d_Lesson)
        homeWork = rootView.findViewById(R.id.d_HomeWork)
        examText = rootView.findViewById(R.id.d_exam)
        progress = rootView.findViewById(R.id.d_progress)

        val DismisButton = rootView.findViewById<Button>(R.id.d_Cancel)
        GoClassButton = rootView.findViewById<Button>(R.id.d_GoClass)

        DismisButton.setOnClickListener { this@ClassDetailsDialogFragment.dismiss() }
        lessonName.text = selectedSchedule!!.le_Name + " " + getString(R.string._class) + " " +
                selectedSchedule!!.classRoom!!.cl_Name


        schoolName.text = selectedSchedule!!.classRoom!!.sc_Name
        // Opens ClassActivity and then dismisses the dialog; the reply handler enables this button
        // only after all three arrays parse.
        GoClassButton.setOnClickListener {
            startActivity(Intent(context, ClassActivity::class.java))
            dismiss()
        }


        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The request is sent on every resume, not just once, so the exam, homework and roll-call
        // data are fetched again when the dialog comes back to the foreground.
        gettodoes()
    }

    fun gettodoes() {
        val queue = Volley.newRequestQueue(context)
        // The cache is cleared and the request below is marked uncached, so each call reads fresh
        // server data.
        queue.cache.clear()
        val now = Calendar.getInstance(TimeZone.getDefault())
        val now2 = now.time
        val d = PersianDate(now2)
        val m = d.grgMonth
        val y = d.grgYear
        val dd = d.grgDay
        // Builds a yyyymmdd number from the Gregorian fields: year times 10000, plus month times
        // 100, plus day, so month 7 and day 9 end the value in 0709.
        val datestring = (dd + m * 100 + y * 10000).toString()
        val url =
            "${BASE_URL}meeting.php?cl_id=" + selectedSchedule!!.classRoom!!.cl_ID + "&t=" + selectedSchedule!!.scd_TimeNum + "&l=" + selectedSchedule!!.le_ID + "&date=" + datestring
        val meetingRequest =
            StringRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    // A reply that lands after the dialog was closed is let go.
                    if (!isAdded) return@Listener
                    try {
                        val strResp = response.toString()
                        val jsonObj: JSONObject
                        jsonObj = JSONObject(strResp)
                        // getJSONArray throws if a key is absent; the progress bar and button below
                        // are then left unchanged and the error is shown.
                        val examArray = jsonObj.getJSONArray("exam")
                        // loop through each object
                        for (i in 0 until examArray.length()) {
                            val obj = examArray.getJSONObject(i)
                            val exam = Exams(obj)
                            // Each pass overwrites examText, so with several exams only the last
                            // one shows; an empty array leaves the text as it was.
                            examText.text = getString(R.string.examName) + " " + exam.ex_Descripte + " (" +
                                    exam.ex_examDate.shYear + "/" + exam.ex_examDate.shMonth + "/" + exam.ex_examDate.shDay + ")"
                        }
                        val hmArray = jsonObj.getJSONArray("hm")
                        // loop through each object
                        for (i in 0 until hmArray.length()) {
                            val obj = hmArray.getJSONObject(i)
                            val homework = HomeWorks(obj)
                            // As with exams, the last homework entry wins.
                            homeWork.text = getString(R.string.homework) + homework.HW_Descripte
                        }
                        val meetingArray = jsonObj.getJSONArray("meeting")
                        // loop through each object
                        for (i in 0 until meetingArray.length()) {
                            val obj = meetingArray.getJSONObject(i)
                            // Writes the roll-call state into the shared selectedSchedule, where
                            // other screens can read it; the last meeting in the array decides,
                            // and an empty array leaves the flag unchanged.
                            selectedSchedule!!.scd_RollCall = obj.getInt("rollcall") == 1
                        }
                        progress.visibility = View.GONE
                        GoClassButton.isEnabled = true
                    } catch (e: JSONException) {
                        // A reply without one of the three arrays is shown as the error below is.
                        Toast.makeText(context, "خطا در اتصال به سرور", Toast.LENGTH_LONG).show()
                        context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                    }
                },
                Response.ErrorListener {
                    if (!isAdded) return@ErrorListener
                    Toast.makeText(context, "خطا در اتصال به سرور", Toast.LENGTH_LONG).show()
                    context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                })
        meetingRequest.setShouldCache(false)
        queue.add(meetingRequest)
    }

    companion object {
        fun newInstance(day: Int, time: String): ClassDetailsDialogFragment {
            val frag = ClassDetailsDialogFragment()
            val args = Bundle()
            // Stores day and time in the arguments bundle under the keys "day" and "time".
            args.putInt("day", day)
            args.putString("time", time)
            frag.arguments = args
            return frag
        }
    }
}
