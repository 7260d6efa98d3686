/*
 * Turns a schedule spreadsheet into one JSON record per filled time slot and posts them to the
 * school server's schedule.php. The school and class codes, and the teacher code when
 * ss_OneTeacher is checked, must be entered before the chooser opens with request code 111.
 * onActivityResult reads the first sheet into sheetData and shows the record count, while ss_Send
 * rebuilds the records, checks every teacherID is ten characters, and only then calls sendList.
 * fillList reads the fields and the checkbox each time it runs, so changes made after picking
 * apply on send.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.SCHOOL_SERVER
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley

import java.io.FileInputStream

import kotlinx.android.synthetic.main.send__schedule_layout.*

import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.hssf.usermodel.HSSFRow
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Row
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Send_Schedule_Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send__schedule_layout)
        ss_SelectFile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // An empty school or class code blocks picking; the same message is reused when
                // one-teacher mode lacks a teacher code.
                if(ss_schoolID.text.length<=0||ss_classID.text.length<=0)
                {
                    ss_statuse.setText("کد کلاس و کد مدرسه را وارد کنید")
                }else if (ss_OneTeacher.isChecked&&ss_teacherid.text.length==0){
                    ss_statuse.setText("کد کلاس و کد مدرسه را وارد کنید")
                }else {
                    val intent: Intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
                    startActivityForResult(Intent.createChooser(intent, "Select a file"), 111)
                }
            }
        })

        ss_Send.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Any error fillList raises is shown in ss_statuse and nothing is sent.
                var l = try { fillList() } catch (e: Exception) { ss_statuse.setText(e.toString()); return }
                var statuse = true;var errorUser=StringBuilder()
                for (d in l) {
                    // In one-teacher mode every record carries the same ss_teacherid text, so one
                    // wrong code rejects the whole list; failing values are appended with no
                    // separator.
                    if (d["teacherID"].toString().length != 10) {
                        statuse = false;errorUser.append(d["teacherID"])
                    }
                }
                if (statuse) {
                    sendList(l)
                } else {
                    ss_statuse.setText("کد ملی برخی از دبیران صحیح نیست : "+errorUser)
                }


            }
        })
    }

    /**
     * Rows of the first sheet, written by onActivityResult and read by fillList; cleared on each
     * new pick.
     */
    val sheetData = ArrayList<List<HSSFCell>>()


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == RESULT_OK) {
            sheetData.clear()
            val selectedFile = data?.data
            val input = contentResolver.openInputStream(selectedFile!!)
            // HSSFWorkbook reads only the binary .xls format; another file shows its error.
            val workbook = try { HSSFWorkbook(input) } catch (e: Exception) { ss_statuse.setText(e.toString()); return }

            // cellIterator yields only cells present in the row, so a slot with no cell at all
            // shifts later slots to lower indexes; fillList skips only cells that exist but are
            // empty.
            val sheet = workbook.getSheetAt(0)
            val r: Iterator<Row> = sheet.rowIterator()
            while (r.hasNext()) {
                val row = r.next() as HSSFRow
                val cells = row.cellIterator()
                val rowCells: MutableList<HSSFCell> = ArrayList()
                while (cells.hasNext()) {
                    val cell: HSSFCell = cells.next() as HSSFCell
                    rowCells.add(cell)
                }
                sheetData.add(rowCells)

            }

            // a cell fillList cannot read (no "&" with several teachers) shows its error
            val records = try { fillList() } catch (e: Exception) { ss_statuse.setText(e.toString()); return }
                // Shows the number of slot records, not the number of rows.
                ss_statuse.setText( (records.size).toString())

        }
    }

    /**
     * For example, a row whose cells read "2", "" and "1234567890&12" skips index 1 and gives one
     * record with dayNum "2", timeNum 1, teacherID "1234567890" and lessonID "12", plus the
     * current school and class codes. A row holding only the day cell gives none.
     */
    fun fillList(): ArrayList<JSONObject> {
        var separator = "&"
        var student = ArrayList<JSONObject>()
        for (d in sheetData) {
            // column 0 holds the day, every further non-empty cell is a time slot
            for (i in 1..d.lastIndex){
                if (d[i].toString().length>0) {
                    var param = JSONObject()
                    param.put("dayNum", (d[0].toString()))
                    param.put("timeNum", i-1)
                    if(ss_OneTeacher.isChecked) {
                        // Stores the field's text object; in this mode the whole cell is the
                        // lessonID.
                        param.put("teacherID", ss_teacherid.text)
                        param.put("lessonID", (d[i].toString()))
                    }else{
                        // cell holds "teacherID&lessonID"
                        var parts = d[i].toString().split(Regex(separator))
                        // Each cell must contain "&". For example, "1234567890&12" gives teacherID
                        // "1234567890" and lessonID "12". Without "&", parts has one element and
                        // parts[1] throws (the callers show the error). Text after a second "&" is
                        // ignored.
                        param.put("teacherID", parts[0])
                        param.put("lessonID",parts[1])
                    }
                    param.put("schoolID",ss_schoolID.text)
                    param.put("classroomID",ss_classID.text)
                    student.add(param)
                }
            }

        }
        return student
    }


    /**
     * Posts every record as one JSON array body; the response array or the Volley error is shown
     * in ss_statuse.
     */
    fun sendList(list: List<JSONObject>) {

        val par = JSONArray()
        // one element per record
        for (item in list) par.put(item)
        val url = "${SCHOOL_SERVER}/schedule.php"
        val request = JsonArrayRequest(Request.Method.POST, url, par,
            Response.Listener { response ->
                try {
                    ss_statuse.setText("okkkkkk" + response.toString())

                } catch (e: JSONException) {
                    ss_statuse.setText(e.toString())
                    e.printStackTrace()
                }
            }, Response.ErrorListener {ss_statuse.setText(it.toString()) })
        // 5000 ms timeout, one retry, backoff multiplier 1.0, so the retry waits 5000 ms too.
        request.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        // Each send creates its own request queue.
        val requestQ = Volley.newRequestQueue(this)
        requestQ.add(request)


    }


}
