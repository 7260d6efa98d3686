/*
 * Creates or edits discipline records for one or more students and posts them to the server. The
 * form reads and writes shared values from models: selectedDisc, selectedStudents, studentsList
 * and teacher. A selectedDisc ID above zero means edit mode, where the form is filled from that
 * record and student picking is hidden. Otherwise students are picked through
 * RollCallDialogFragment, and onDismiss lists their names. Register runs checkData, then
 * fillDisciplineList, then sendList. On success the activity resets selectedDisc, returns
 * RESULT_OK and finishes.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_URL
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog

import ir.cyleto.samteacher.Dialogs.RollCallDialogFragment
import ir.cyleto.samteacher.models.Discipline
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.selectedDisc
import ir.cyleto.samteacher.models.selectedStudents
import ir.cyleto.samteacher.models.studentsList
import ir.cyleto.samteacher.models.teacher

import kotlinx.android.synthetic.main.new_discipline_layout.*

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class NewDisciplineActivity : AppCompatActivity() , DialogInterface.OnDismissListener {

    /**
     * Rebuilds the names label from selectedStudents when a dialog closes. Each name is followed
     * by " - ", so two students give "A B - C D - ". With no students selected, the label keeps
     * its previous text.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        if(selectedStudents.size > 0){
            val str = StringBuilder()
            for (student in selectedStudents)
                str.append("${student.firstName} ${student.lastName} - ")
            ndl_selectedStudents.text = str
        }
    }

    /**
     * Holds the record's date. The date picker changes it in place, and every built record uses
     * it.
     */
    var pd: PersianDate = PersianDate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_discipline_layout)

        selectedStudents.clear()
        // The default is today's date in the device time zone, converted to a Persian date.
        pd = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)
        // Throws if selectedDisc is null. An ID above zero is treated as editing an existing
        // record.
        if (selectedDisc!!.ID > 0) {
            ndl_add.visibility = View.GONE
            // Scans studentsList from the end, so the last entry with a matching studentID is
            // used.
            val backwards = studentsList.listIterator(studentsList.size)
            var editedStudent: Students? =null
            while (backwards.hasPrevious()) {
                val s = backwards.previous()
                if (s.studentID == selectedDisc!!.studentID) {
                    editedStudent = s
                    break
                }
            }
            // Throws if no student in studentsList matches the record's studentID.
            selectedStudents.add(editedStudent!!)
            ndl_selectedStudents.text = "${editedStudent.firstName} ${editedStudent.lastName}"
            ndl_subject.setText(selectedDisc!!.subject)
            ndl_desc.setText(selectedDisc!!.descripte)
            ndl_point.setText(selectedDisc!!.point.toString())
            ndl_isDiscipline.isChecked = selectedDisc!!.isdiscipline
            ndl_noDiscipline.isChecked = ! selectedDisc!!.isdiscipline
            // Editing starts from the record's stored date instead of today.
            pd = selectedDisc!!.ddate
        }
        ndl_regDate.text = getString(R.string.date) + " : " + pd.dayName() + "  " + pd.shDay + "/" + pd.monthName() + "/" + pd.shYear
        ndl_register.setOnClickListener {
            if (checkData()) {
                sendList(fillDisciplineList(), "post/discipline.php")
            }
        }
        ndl_Cancel.setOnClickListener {
            // Clears the shared selectedDisc before leaving without saving.
            selectedDisc = Discipline()
            finish()
        }
        ndl_regDate.setOnClickListener {
            // The picker uses zero-based months, while PersianDate uses one-based months. So the
            // picker opens at shMonth - 1 and the chosen month gets + 1: shMonth 7 opens at index
            // 6, and choosing index 6 stores 7.
            val datePickerDialog = DatePickerDialog.newInstance(
                    { _, year, monthOfYear, dayOfMonth ->
                        pd.initJalaliDate(year, monthOfYear + 1, dayOfMonth)
                        ndl_regDate.text = getString(R.string.visitdate) + " : " + pd.shDay + "/" + pd.monthName() + "/" + pd.shYear
                    }, pd.shYear, pd.shMonth - 1, pd.shDay)
            datePickerDialog.setThemeDark(true)
            datePickerDialog.show(fragmentManager, "tpd")
        }
        ndl_add.setOnClickListener {
            // This button exists only for new records, because edit mode hides it.
            RollCallDialogFragment.newInstance(RollcallMode.SELECTSTUDENTS).show(supportFragmentManager,"dialog")
        }
    }


    /**
     * Checks the subject first, then the student selection. The first failure writes its message
     * to ndl_error and returns false. The description and points are optional.
     */
    private fun checkData(): Boolean {
        if (ndl_subject.text.isEmpty()) {
            ndl_error.text = "موضوع مورد انضباطی/تشویقی را باید بنویسید"
            return false
        }
        if (selectedStudents.size == 0) {
            ndl_error.text = "دانش آموزی انتخاب نشده است"
            return false
        }
        return true
    }

    /**
     * Builds one JSON object per selected student. All objects share the form values, the teacher
     * ID and selectedDisc's ID. An empty points field gives 0, and text that is not a number makes
     * toInt throw. For example, two students with points "3" give two objects, each with 3 points.
     */
    private fun fillDisciplineList(): ArrayList<JSONObject> {
        val disciplines = ArrayList<JSONObject>()

        var points = 0
        if (ndl_point.text.isNotEmpty())
            points = ndl_point.text.toString().toInt()
        for (student in selectedStudents)
            disciplines.add(Discipline(
                    selectedDisc!!.ID,
                    pd,student.studentID,
                    student.device ,
                    teacher.te_ID,
                    ndl_isDiscipline.isChecked,
                    ndl_subject.text.toString(),
                    ndl_desc.text.toString(),
                    points
            ).toParams())
        return disciplines
    }

    private fun sendList(list:List<JSONObject>,url:String) {
        // Hides the buttons while the request runs, so Register cannot be pressed twice.
        ndl_progressBar.visibility = View.VISIBLE
        ndl_buttoms.visibility = View.GONE

        val params = JSONArray()
        list.forEach { params.put(it) }
        // The local url prefixes the given path with BASE_URL.
        val url = "${BASE_URL}" + url
        val disciplineRequest = JsonArrayRequest(
                Request.Method.POST, url, params,
                Response.Listener { it ->
                    try {
                        // The response body is ignored; any successful response counts as saved.
                        // The shared record is reset and the caller gets RESULT_OK with "r" = 100.
                        selectedDisc = Discipline()
                        var resultIntent = Intent()
                        resultIntent.putExtra("r",100);
                        setResult(Activity.RESULT_OK, resultIntent);
                        finish()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    ndl_progressBar.visibility = View.GONE
                    ndl_buttoms.visibility = View.VISIBLE

                },
                Response.ErrorListener {
                    // On failure the buttons come back so the user can retry. The error is then
                    // shown and ConnectionErrorActivity is opened.
                    ndl_progressBar.visibility = View.GONE
                    ndl_buttoms.visibility = View.VISIBLE

                    Toast.makeText(this,"خطا در اتصال به اینترنت"+it,Toast.LENGTH_LONG).show()
                    startActivity(Intent(this, ConnectionErrorActivity::class.java))
                })
        // Waits 5000 ms per attempt and uses Volley's default retry count and backoff multiplier.
        disciplineRequest.retryPolicy = DefaultRetryPolicy(
                5000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT!!
        )
        // Creates a new request queue on each send.
        val requestQ = Volley.newRequestQueue(this)
        requestQ.add(disciplineRequest)
    }

}
