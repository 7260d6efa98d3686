/*
 * Shows the class's students in one dialog that serves two modes, chosen through newInstance.
 * Typing in the search box swaps in a new RollCall_Adapter over the students whose last name
 * matches. In roll-call mode, saving completes absentsUN with every student and posts it; in
 * selection mode, saving only closes the dialog. Which host callback fires on dismiss depends on
 * the mode and on whether the post succeeded.
 */
package ir.cyleto.samteacher.Dialogs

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
import com.android.volley.toolbox.Volley

import ir.cyleto.samteacher.Adapter.RollCall_Adapter
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Absent
import ir.cyleto.samteacher.models.BASE_URL
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.studentsList

import org.json.JSONArray
import org.json.JSONObject

/**
 * A top-level list, so its entries outlive a single dialog. sendAbsents adds any student not
 * already in it, matched by studentID.
 */
var absentsUN = arrayListOf<Absent>()

/**
 * Lists the class's students with RollCall_Adapter. In ROLLCALL mode it saves absentsUN to the
 * server and reports tab 3 to its host; in SELECTSTUDENTS mode the chosen students stay in
 * selectedStudents and the host hears of it through its OnDismissListener.
 */
class RollCallDialogFragment : DialogFragment() {
    // Set only when the roll-call post succeeds; onDismiss needs it before reporting to the host.
    var result = false
    private lateinit var mode: RollcallMode
    private lateinit var progressBar: ProgressBar
    private lateinit var recycler: RecyclerView
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var buttonsLay: LinearLayout

    companion object {
        /**
         * Stores the mode as its ordinal in the arguments so it survives the fragment being
         * recreated. onCreate reads it back with arguments!!, so a fragment made without this
         * method fails there.
         */
        fun newInstance(mode: RollcallMode): RollCallDialogFragment {
            val f = RollCallDialogFragment()
            val args = Bundle()
            args.putInt("mode", mode.ordinal)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
        mode = RollcallMode.values()[arguments!!.getInt("mode")]
    }

    // Each callback fires only when the host activity implements the matching interface, and a
    // roll call that was never posted reports nothing.
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val host = activity
        if (mode == RollcallMode.ROLLCALL && result && host is IExamHomeworkReturnDialog) host.onReturnDialog(3)
        if (mode == RollcallMode.SELECTSTUDENTS && host is DialogInterface.OnDismissListener) host.onDismiss(dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.rollcall_layout, container, false)!!
        val searchBox = view.findViewById<TextView>(R.id.rc_Search)
        recycler = view.findViewById(R.id.rc_RecyclerView)
        buttonsLay = view.findViewById(R.id.rc_buttons)
        progressBar = view.findViewById(R.id.rc_progressBar)
        view.findViewById<TextView>(R.id.rc_title).text = if (mode == RollcallMode.ROLLCALL) "حضور و غیاب" else "انتخاب دانش آموزان"
        view.findViewById<Switch>(R.id.rc_listSwich).visibility = View.GONE
        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = RollCall_Adapter(studentsList, mode, linearLayoutManager)
        searchBox.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The search text is used as a regular expression, found anywhere in lastName;
                // empty text keeps every student.
                val searched = ArrayList(studentsList.filter { searchBox.text.toString().toRegex().containsMatchIn(it.lastName) })
                recycler.adapter = RollCall_Adapter(searched, mode, linearLayoutManager)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        view.findViewById<Button>(R.id.rc_save).setOnClickListener {
            // In selection mode nothing is posted; dismissing is what triggers the host's
            // OnDismissListener.
            if (mode == RollcallMode.ROLLCALL) sendAbsents() else dismiss()
        }
        view.findViewById<Button>(R.id.rc_cancel).setOnClickListener { dismiss() }
        return view
    }

    private fun sendAbsents() {
        buttonsLay.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val schedule = selectedSchedule!!
        val list = arrayListOf<JSONObject>()
        // the students whose switch was not touched are sent as they stand, so the whole roll call is saved
        for (s in studentsList) if (absentsUN.none { it.studentID == s.studentID }) absentsUN.add(Absent().also {
            it.studentID = s.studentID; it.device = s.device; it.timeNum = schedule.scd_TimeNum; it.dayNum = schedule.scd_DayNum; it.isAbsent = !s.present })
        // Every entry, including ones made earlier, gets the date, school, class and lesson of the
        // current schedule, overwriting what it held. For example, with 30 students and 2 of them
        // already in absentsUN, 28 entries are added and 30 objects are posted.
        for (a in absentsUN) {
            a.Ab_date = schedule.date.toDate().toString()
            a.schoolID = schedule.classRoom.sc_ID
            a.classID = schedule.classRoom.cl_ID
            a.lessonID = schedule.le_ID
            list.add(a.toParams())
        }
        val par = JSONArray()
        for (item in list) par.put(item)
        val request = JsonArrayRequest(Request.Method.POST, BASE_URL + "post/rollcall.php", par,
            { _ ->
                result = true
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                dismiss()
            },
            { volleyError ->
                // A failure that lands after the dialog was closed is let go.
                if (!isAdded) return@JsonArrayRequest
                Toast.makeText(context, "خطا در اتصال به اینترنت$volleyError", Toast.LENGTH_LONG).show()
                context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                // The button row returns so the roll call can be sent again after the failure.
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            })
        Volley.newRequestQueue(context).add(request)
    }

}
