/*
 * Lets the user pick a spreadsheet, reads the first sheet of an .xls workbook into rows of cells,
 * turns each row into a JSON student record and, once every national code has 10 characters, posts
 * the list as one JSON array to the school server. onActivityResult fills sheetData, and fillList
 * rebuilds the records from it on each call, so posting before a file is picked sends an empty
 * array. The other methods fetch schedules and homework into the shared lists from the models
 * package, or post homework JSON. Each method builds its own Volley queue and writes its result or
 * error into the tv_users or tv_desc views.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_URL
import ir.cyleto.samteacher.models.SCHOOL_SERVER
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton

import ir.cyleto.samteacher.models.HomeWorks
import ir.cyleto.samteacher.models.Schedule
import ir.cyleto.samteacher.models.homeWorksList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedSchedule

import java.io.FileInputStream
import java.util.Calendar
import java.util.TimeZone

import org.apache.poi.hssf.usermodel.HSSFCell
import org.apache.poi.hssf.usermodel.HSSFRow
import org.apache.poi.hssf.usermodel.HSSFSheet
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.Row
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SendStudentsList_Activity : AppCompatActivity() {

    /**
     * Cells of each row of the picked sheet, in sheet order; cleared and refilled for every picked
     * file and read by fillList.
     */
    val sheetData = ArrayList<List<HSSFCell>>()
var sh =StringBuilder()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send_student_list_layout)
        val fab0 = findViewById<FloatingActionButton>(R.id.fab0)
        fab0.setOnClickListener {
            findViewById<LinearLayout>(R.id.fabs).visibility=View.VISIBLE
        }
        val tv_users = findViewById<EditText>(R.id.tv_users)
        // Starts with the current time; a picked file's path replaces it.
        tv_users.setText(Calendar.getInstance(TimeZone.getDefault()).time.toString())
        val tvGet = findViewById<Button>(R.id.tv_get)
        // Any MIME type is offered, and the chosen file comes back through onActivityResult under
        // request code 111.
        tvGet.setOnClickListener {
            var i = Intent()
            i.setType("*/*")
            i.setAction(Intent.ACTION_GET_CONTENT)

// ask for the result and give the activity a number to identify it later
            startActivityForResult(Intent.createChooser(i, "Select a file"), 111)
        }
        val tvPost = findViewById<Button>(R.id.tv_Post)
        tvPost.setOnClickListener {
            // a row fillList cannot read shows its error, as when the sheet was picked
var tempList=try { fillList() } catch (e: Exception) { findViewById<TextView>(R.id.tv_desc).text = e.toString(); return@setOnClickListener }
            // One bad code blocks the whole list, and an empty list passes and is posted as an
            // empty array. For example, a text cell "IR:0012345678" loses its first three
            // characters in fillList and leaves "0012345678", which has 10 characters and passes.
            var allValid=true
            var invalidCodes=StringBuilder()
            for (it in tempList){
                if (it["userName"].toString().length!=10){
                    allValid=false
                    invalidCodes.append(it["userName"])
                    invalidCodes.append(" , ")
                }

            }

            if (allValid)
                sendList(tempList)
            else{
                // Each rejected code is appended and followed by " , ".
                findViewById<TextView>(R.id.tv_desc).text = "کد ملی دانش آموزان باید 10 رقم باشد."+invalidCodes
            }

        }
    }


    /**
     * When there is no active network, activeNetworkInfo is null and the !! throws a
     * NullPointerException rather than returning false. Otherwise the network description is
     * written to tv_users.
     */
    fun checkConnection(context: Context): Boolean {
        val connectivityManager: ConnectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        val isConnected: Boolean = networkInfo!!.isConnected
        findViewById<EditText>(R.id.tv_users).setText(networkInfo.toString())
        return isConnected
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or another request code leaves the earlier sheetData in place.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            // a newly picked file replaces the earlier rows
            sheetData.clear()
            val selectedFile: Uri? = data?.data //The uri with the location of the file
            findViewById<EditText>(R.id.tv_users).setText(selectedFile!!.path)
            val input = contentResolver.openInputStream(selectedFile)!!
            // HSSFWorkbook reads only the binary .xls format; another file shows its error.
            val wb = try { HSSFWorkbook(input) } catch (e: Exception) { findViewById<TextView>(R.id.tv_desc).text = e.toString(); return }
            // Only the first sheet is read.
            val sheet: HSSFSheet = wb.getSheetAt(0)
            val r: Iterator<Row> = sheet.rowIterator()
            // POI's row and cell iterators skip rows and cells that were never created, so a blank
            // cell shifts the later values left and fillList then reads them under the wrong keys.
            while (r.hasNext()) {
                val row: HSSFRow = r.next() as HSSFRow

                val cells: Iterator<Cell> = row.cellIterator()
                val rowCells = ArrayList<HSSFCell>()
                while (cells.hasNext()) {
                    val cell: HSSFCell = cells.next() as HSSFCell
                    rowCells.add(cell)
                }
                sheetData.add(rowCells)
            }
            // a row fillList cannot read shows its error instead of the count
            try {
                // Every row is counted, including any header row. fillList throws for a row with
                // fewer than seven cells, or when its first or fifth cell is shorter than three
                // characters.
                findViewById<TextView>(R.id.tv_desc).setText(
                    "تعداد دانش آموزان لیست : " + fillList().size + " نفر "

                )
            } catch (e: Exception) { findViewById<TextView>(R.id.tv_desc).setText(e.toString()) }
        }
    }

    /**
     * Maps cells 0 to 6 by position and ignores any further cells. removeRange(0, 3) drops the
     * first three characters of the national code and of the phone number.
     */
    fun fillList(): ArrayList<JSONObject> {
        var students = ArrayList<JSONObject>()
        for (row in sheetData) {
            val jo = JSONObject()
            jo.put("userName", row[0].toString().removeRange(0, 3).toString())
            jo.put("firstName", row[1].toString())
            jo.put("lastName", row[2].toString())
            jo.put("father", row[3].toString())
            jo.put("phone", row[4].toString().removeRange(0, 3).toString())
            jo.put("schoolID", row[5].toString())
            jo.put("classroomID", row[6].toString())
            students.add(jo)

        }
        return students
    }



    /**
     * The records go as a JSON array to student.php. A reply that does not parse as a JSON array
     * reaches the ErrorListener, not the Listener.
     */
    fun sendList(list: List<JSONObject>) {
        val par = JSONArray()
        for (item in list) par.put(item)
        var url = "${SCHOOL_SERVER}/student.php"
        val request = JsonArrayRequest(
            Request.Method.POST, url,par,
            Response.Listener { response ->
                try {  findViewById<TextView>(R.id.tv_desc).text="okkkkkk"+response.toString()

                } catch (e: JSONException) {
                    findViewById<TextView>(R.id.tv_desc).text=e.toString()
                    e.printStackTrace()
                }
            },
            Response.ErrorListener { error ->
                findViewById<TextView>(R.id.tv_desc).text=error.toString()

            }
        )
        // The timeout is 5000 ms with one retry. With the default multiplier of 1, the retry's
        // timeout grows to 5000 + 5000 × 1 = 10000 ms.
        request.retryPolicy = DefaultRetryPolicy(
            5000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // A new RequestQueue is created on every call.
        val requestQ: RequestQueue = Volley.newRequestQueue(this)
        requestQ.add(request)
    }

    /**
     * Fetches the schedule of class 1 and appends it to the shared scheduleList without clearing
     * it, so repeated calls duplicate entries. It then groups the entries by day number and shows
     * the lesson name of the last entry with time number 3. The !! throws when no entry has that
     * time number.
     */
    fun getUsers() {
        var check: Boolean = false
        val queue = Volley.newRequestQueue(this)// this = context

        val url = "${SCHOOL_SERVER}/teachers/homeworks.php?cl_id=" + "1"

        val request = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->
                try {
                    var strResp = response.toString()
                    val jsonObj: JSONObject = JSONObject(strResp)
                    val scheduleArray = jsonObj.getJSONArray("t_schedule")
                    val len = scheduleArray.length()
                    for (j in 0 until len) {
                        val oneObject: JSONObject = scheduleArray.getJSONObject(j)
                        scheduleList.add(Schedule(oneObject))
                    }
                    var week = ArrayList<List<Schedule>>()
                    // 0..5 is inclusive, so this gives six day lists, and entries with other day
                    // numbers are left out.
                    for (i in 0..5) {
                        var today = scheduleList.filter { it.scd_DayNum == i }
                        week.add(today)
                    }
                    findViewById<EditText>(R.id.tv_users).setText(scheduleList.findLast { it.scd_TimeNum == 3 }!!.le_Name)
                    // pDialog is lateinit, so DisplayProgressDialog must run before this response
                    // arrives, or reading it throws.
                    if (pDialog != null)
                        if (pDialog.isShowing) {
                            pDialog.dismiss()
                            check = true
                        }
                } catch (e: Exception) {
                    // Rethrowing inside the listener sends the exception to the main thread.
                    throw e
                }

            },
            Response.ErrorListener {
                findViewById<EditText>(R.id.tv_users).setText("That didn't work!")
            })
        queue.add(request)

    }

    /**
     * Replaces selectedSchedule with a new Schedule fixed to class 1, then appends the fetched
     * t_hm items to the shared homeWorksList and shows the raw reply.
     */
    fun getHomeWorks() {

        val queue = Volley.newRequestQueue(this)
        selectedSchedule = Schedule()
        selectedSchedule!!.classRoom.cl_ID = 1
        val url = "${BASE_URL}homeworks.php?cl_id=" +
                "${selectedSchedule!!.classRoom.cl_ID}"

        val request = StringRequest(Request.Method.GET, url,
            Response.Listener { response ->
                try {
                    var strResp = response.toString()
                    val jsonObj: JSONObject = JSONObject(strResp)
                    val homeWorksArray = jsonObj.getJSONArray("t_hm")
                    val len = homeWorksArray.length()
                    for (j in 0 until len) {
                        val oneObject: JSONObject = homeWorksArray.getJSONObject(j)
                        homeWorksList.add(HomeWorks(oneObject))
                    }

                    findViewById<EditText>(R.id.tv_users).setText(strResp)
                    // As in getUsers, pDialog has to be set already, because reading an unset
                    // lateinit throws.
                    if (pDialog != null) {
                        if (pDialog.isShowing) {
                            pDialog.dismiss()

                        }
                    }
                } catch (e: Exception) {
                    throw e
                }

            },
            Response.ErrorListener {

            })
        queue.add(request)

    }

    /**
     * Posts the given objects as one JSON array to post/homeworks.php, and shows the reply or the
     * error in tv_users.
     */
    fun sendRequests(absents: List<JSONObject>) {
        val par = JSONArray()
        for (item in absents) par.put(item)
        val url = "${BASE_URL}post/homeworks.php"


        val request = JsonArrayRequest(
            Request.Method.POST, url,
            par,
            Response.Listener { response ->
                try {
                    findViewById<EditText>(R.id.tv_users).setText(response.toString())

                } catch (e: JSONException) {
                    e.printStackTrace()

                    findViewById<EditText>(R.id.tv_users).setText(e.toString())
                }
            },
            Response.ErrorListener { error ->
                findViewById<EditText>(R.id.tv_users).setText("errorrrrrrr: " + error.toString() + "***")


            }
        )
        request.retryPolicy = DefaultRetryPolicy(
            5000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        val requestQ: RequestQueue = Volley.newRequestQueue(this)
        requestQ.add(request)



    }

    /**
     * This Volley constructor has no method argument and uses POST when the body is non-null, so
     * param is posted to the same endpoint as sendRequests.
     */
    fun sendRequest(param: JSONObject) {

        val url = "${BASE_URL}post/homeworks.php"

        val request = JsonObjectRequest(
            url, param,
            Response.Listener { response ->
                try {
                    findViewById<EditText>(R.id.tv_users).setText(response.toString())

                } catch (e: JSONException) {
                    e.printStackTrace()

                    findViewById<EditText>(R.id.tv_users).setText(e.toString())
                }
            },
            Response.ErrorListener { error ->
                findViewById<EditText>(R.id.tv_users).setText("errorrrrrrr: " + error.toString() + "***")


            }
        )
        // The same 5000 ms timeout and single retry as the other posts.
        request.retryPolicy = DefaultRetryPolicy(
            5000,
            1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        val requestQ: RequestQueue = Volley.newRequestQueue(this)
        requestQ.add(request)

    }

    lateinit var pDialog: ProgressDialog

    /**
     * The dialog cannot be cancelled by the user; in this file it is dismissed only by the success
     * listeners of getUsers and getHomeWorks.
     */
    fun DisplayProgressDialog() {
        pDialog = ProgressDialog(this)
        pDialog.setMessage("Loading..")
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }

    private var rocketAnimation: AnimationDrawable? = null

}
