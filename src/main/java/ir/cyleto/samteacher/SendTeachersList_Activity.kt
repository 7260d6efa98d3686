/*
 * Lets the user pick a spreadsheet, reads the rows of its first sheet into sheetData, and posts
 * them as JSON records to the school server's teacher.php. The chooser uses request code 111, and
 * onActivityResult parses the workbook and shows how many records fillList builds. Tapping tv_Post
 * rebuilds the records, checks that every userName is ten characters long, and only then calls
 * sendList. Errors at each stage are shown as text in tv_desc rather than thrown.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.SCHOOL_SERVER
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley

import java.io.FileInputStream
import java.util.Calendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.send_student_list_layout.*

import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.hssf.usermodel.HSSFRow
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Row
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SendTeachersList_Activity : AppCompatActivity() {
    private lateinit var rocketAnimation: AnimationDrawable
    var sh = StringBuilder()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send_student_list_layout)
        fab0.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                fabs.visibility = View.VISIBLE
            }
        })
        // Shows the current time in the device's default time zone until a file is picked, when
        // the file path replaces it.
        tv_users.setText(Calendar.getInstance(TimeZone.getDefault()).time.toString())
        tv_get.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val intent: Intent = Intent().setType("*/*").setAction(Intent.ACTION_GET_CONTENT)
                startActivityForResult(Intent.createChooser(intent, "Select a file"), 111)
            }
        })


        tv_Post.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // a row fillList cannot read shows its error, as when the sheet was picked
                var l = try { fillList() } catch (e: Exception) { tv_desc.setText(e.toString()); return }
                // With no file picked, sheetData is empty, the loop finds nothing and sendList
                // posts an empty array.
                var statuse = true;var errorUser=StringBuilder()
                for (d in l) {
                    // fillList has already dropped three characters, so the code cell text must be
                    // 13 characters long; each failing value is listed followed by " , ".
                    if (d["userName"].toString().length != 10) {
                        statuse = false;errorUser.append(d["userName"]);errorUser.append(" , ")
                    }
                }
                if (statuse) {
                    sendList(l)
                } else {
                    tv_desc.setText("کد ملی دانش آموزان باید 10 رقم باشد."+errorUser)
                }


            }
        })


    }

    /**
     * Written only by onActivityResult and read by fillList: one inner list per sheet row, in row
     * order, header rows included.
     */
    val sheetData = ArrayList<List<HSSFCell>>()

    /**
     * True only when an active network exists and reports connected; a null network gives false.
     * The network description, or "null", is also written into tv_users.
     */
    fun checkConnection(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
        val isConnected: Boolean = activeNetwork?.isConnected ?: false
        tv_users.setText(activeNetwork.toString())
        return isConnected
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 111 && resultCode == RESULT_OK) {
            // a newly picked file replaces the earlier rows
            sheetData.clear()
            val selectedFile = data?.data
            tv_users.setText(selectedFile!!.path)

            val input = contentResolver.openInputStream(selectedFile!!)
            // HSSFWorkbook reads only the binary .xls format; another file shows its error.
            val workbook = try { HSSFWorkbook(input) } catch (e: Exception) { tv_desc.setText(e.toString()); return }

            val sheet = workbook.getSheetAt(0)
            val r: Iterator<Row> = sheet.rowIterator()
            while (r.hasNext()) {
                val row = r.next() as HSSFRow
                // cellIterator yields only cells present in the row, so a missing cell moves later
                // values to lower indexes, which fillList reads by position.
                val cells = row.cellIterator()
                val rowCells: MutableList<HSSFCell> = ArrayList()
                while (cells.hasNext()) {
                    val cell: HSSFCell = cells.next() as HSSFCell
                    rowCells.add(cell)
                }
                sheetData.add(rowCells)

            }
            // fillList runs here only to count records and show a bad row early; tv_Post builds
            // them again from sheetData.
            try {
                tv_desc.setText("تعداد دانش آموزان لیست : "+fillList().size.toString()+" نفر ")
            } catch (e: Exception) {tv_desc.setText(e.toString()) }


        }
    }

    /**
     * Maps cells by position (0 userName, 1 firstName, 2 lastName, 3 phone) using each cell's
     * toString. A row with fewer than four cells, or a code or phone text shorter than three
     * characters, throws, and both callers catch and display it.
     */
    fun fillList():ArrayList<JSONObject>{
        var student = ArrayList<JSONObject>()
        for (d in sheetData) {
            var param = JSONObject()
            // the first three characters of the code and phone cells are dropped
            param.put("userName", (d[0].toString().removeRange(0..2)).toString())
            param.put("firstName", (d[1].toString()))
            param.put("lastName", (d[2].toString()))
            param.put("phone", (d[3].toString().removeRange(0..2)).toString())
            student.add(param)
        }
        return  student
    }



    /**
     * Posts all records as one JSON array body; success shows the response array and failure shows
     * the Volley error, both in tv_desc.
     */
    fun sendList(list:List<JSONObject>){

        val par = JSONArray()
        // one element per record
        for (item in list) par.put(item)
        val url = "${SCHOOL_SERVER}/teacher.php"
        val request = JsonArrayRequest(Request.Method.POST, url, par,
            Response.Listener { response ->
                try {
                    tv_desc.setText("okkkkkk" + response.toString())

                } catch (e: JSONException) {
                    tv_desc.setText(e.toString())
                    e.printStackTrace()
                }
            }, Response.ErrorListener { tv_desc.setText(it.toString()) })
        // 5000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits 5000 ms.
        request.retryPolicy = DefaultRetryPolicy(5000, 1, 1.0f)
        val requestQ = Volley.newRequestQueue(this)
        requestQ.add(request)

    }

}
