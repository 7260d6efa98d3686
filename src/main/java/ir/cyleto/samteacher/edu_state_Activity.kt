/*
 * Shows one student's academic state: the photo and name come from the shared selectedStudent, and
 * a single GET request then returns six JSON arrays. Those arrays rebuild selectedStudent's
 * lessons, exams, homeworks and disciplines, and results and reviews are merged into the matching
 * exams and homeworks by ID. The exams and homeworks must be loaded before their results are
 * merged, which the fixed order of blocks in the response listener guarantees. The lessons then
 * fill the RecyclerView. A network or JSON error opens ConnectionErrorActivity. selectedSchedule
 * must be non-null before this activity starts, or the request URL cannot be built.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_URL
import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.samteacher.Adapter.edu_state_Adapter
import ir.cyleto.samteacher.models.Lesson
import ir.cyleto.samteacher.models.StDiscipline
import ir.cyleto.samteacher.models.StExam
import ir.cyleto.samteacher.models.StHomeWorks
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.selectedStudent

import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class edu_state_Activity : AppCompatActivity() {

    /**
     * Only DisplayProgressDialog assigns this, and getStudentStatuse calls it before queueing the
     * request, so both listeners find it set.
     */
    lateinit var pDialog:ProgressDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edu_state_layout)

        // The photo URL is BASE_USER_PIC_URL followed by the student ID and ".jpg", so ID 15 gives
        // "…15.jpg". The user drawable shows while the photo loads.
        Glide.with(this)
            .load("${BASE_USER_PIC_URL}"+"${selectedStudent.studentID}.jpg")
            .centerCrop()
            .placeholder(R.drawable.user)
            .into(findViewById<CircleImageView>(R.id.es_stImage));

        findViewById<TextView>(R.id.es_stName).text = selectedStudent.firstName+" "+selectedStudent.lastName

        // The response arrives asynchronously, so the list is filled later by the listener.
        getStudentStatuse()
        findViewById<ImageView>(R.id.es_goBack).setOnClickListener {
            finish()
        }
    }

    /**
     * Each call builds and shows a new dialog and points pDialog at it. The dialog is not
     * cancelable, so the user cannot close it while the request runs.
     */
    fun DisplayProgressDialog(caption: String){
        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }

    fun getStudentStatuse(){
        DisplayProgressDialog("در حال دریافت برنامه کلاسی ...")
        // A new Volley queue is created on every call.
        val queue = Volley.newRequestQueue(this)
        // cl_id is the selected schedule's class ID and st is the student ID. The !! throws a
        // NullPointerException here if no schedule is selected.
        val url = "${BASE_URL}ststatuse.php?cl_id=${selectedSchedule!!.classRoom.cl_ID}&st=${selectedStudent.studentID}"

        val statusRequest: StringRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String>{ response ->
                try {
                    var strResp = response.toString()
                    // JSONObject throws on a malformed body, and getJSONArray throws if any of the six
                    // keys is missing, so every key must be present, even when its array is empty;
                    // otherwise the error is shown.
                    val jsonObj: JSONObject = JSONObject(strResp)
                    val lessonsArray = jsonObj.getJSONArray("lessons")
                    val examsArray = jsonObj.getJSONArray("exams")
                    val exrArray = jsonObj.getJSONArray("exr")
                    val hmsArray = jsonObj.getJSONArray("hms")
                    val hmrArray = jsonObj.getJSONArray("hmr")
                    val disciplineArray = jsonObj.getJSONArray("discipline")

                    // A list is cleared and refilled only when its array is non-empty. An empty
                    // array leaves the earlier contents of the shared selectedStudent untouched.
                    if(lessonsArray.length()>0) {
                        selectedStudent.lessons.clear()
                        for (i in 0..lessonsArray.length() - 1) {
                            val leInner = lessonsArray.getJSONObject(i)
                            selectedStudent.lessons.add(Lesson(leInner))
                        }
                    }
                    if(examsArray.length()>0) {
                        selectedStudent.exams.clear()
                        for (i in 0..examsArray.length() - 1) {
                            val examInner = examsArray.getJSONObject(i)
                            selectedStudent.exams.add(StExam(examInner))
                        }
                    }
                    // Each result is merged into every exam whose ID equals its examID. A result
                    // with no matching exam changes nothing.
                    if(exrArray.length()>0) {
                        for (i in 0..exrArray.length() - 1) {
                            val exrInner = exrArray.getJSONObject(i)
                            selectedStudent.exams.map {
                                if(it.ID == exrInner.getInt("examID")){
                                    it.r_Score = exrInner.getDouble("score")
                                    val f = exrInner.getString("resultDate")
                                    // A value longer than 8 characters is split on "-" into year,
                                    // month and day. These are passed to initGrgDate, so a
                                    // Gregorian Y-M-D string becomes a PersianDate.
                                    if (f.length > 8) {
                                        val date = PersianDate()
                                        val d = date.initGrgDate(
                                            f.split("-".toRegex()).toTypedArray()[0].toInt(),
                                            f.split("-".toRegex()).toTypedArray()[1].toInt(),
                                            f.split("-".toRegex()).toTypedArray()[2].toInt()
                                        )
                                        it.exm_Date = d
                                    }

                                    it.r_Descripte = exrInner.getString("descripte")
                                    // r_rate is the value under key "0" plus one, so 0 becomes 1.
                                    // ex_Avg is the value under key "1" rounded by roundToInt, so
                                    // 14.5 becomes 15.
                                    it.r_rate = exrInner.getInt("0") + 1
                                    it.ex_Avg = exrInner.getDouble("1").roundToInt()
                                }
                            }
                        }
                    }
                    if(hmsArray.length()>0) {
                        selectedStudent.homeWorks.clear()
                        for (i in 0..hmsArray.length() - 1) {
                            val hmsInner = hmsArray.getJSONObject(i)
                            selectedStudent.homeWorks.add(StHomeWorks(hmsInner))
                        }
                    }
                    // A homework with a review gets doHM set to false, the review text and, for
                    // values longer than 8 characters, a visit date parsed the same way as exam
                    // result dates.
                    if(hmrArray.length()>0) {
                        for (i in 0..hmrArray.length() - 1) {
                            val hmrInner = hmrArray.getJSONObject(i)
                            selectedStudent.homeWorks.map {
                                if(it.ID == hmrInner.getInt("homeworkID")){
                                    it.doHM = false
                                    it.r_descripte = hmrInner.getString("descripte")
                                    val f = hmrInner.getString("hmvDate")
                                    if (f.length > 8) {
                                        val date = PersianDate()
                                        val d = date.initGrgDate(
                                            f.split("-".toRegex()).toTypedArray()[0].toInt(),
                                            f.split("-".toRegex()).toTypedArray()[1].toInt(),
                                            f.split("-".toRegex()).toTypedArray()[2].toInt())
                                        it.visitDate = d
                                    }
                                }
                            }
                        }
                    }
                    if(disciplineArray.length()>0) {
                        selectedStudent.disciplines.clear()
                        for (i in 0..disciplineArray.length() - 1) {
                            val disciplinInner = disciplineArray.getJSONObject(i)
                            selectedStudent.disciplines.add(StDiscipline(disciplinInner))
                        }
                    }

                    // Exams not yet tested are kept, and tested exams are kept only with a
                    // positive score. A tested exam scored 0 is dropped.
                    val exlistTemp = arrayListOf<StExam>()
                    selectedStudent.exams.map {
                        if((it.exm_Tested && it.r_Score>0) || !it.exm_Tested ) {
                            exlistTemp.add(it)
                        }
                    }

                    // The filtered list replaces the exams list object rather than being copied
                    // into it.
                    selectedStudent.exams = exlistTemp

                    // Only the lessons list goes to the adapter; the exams, homeworks and
                    // disciplines stay on selectedStudent.
                    findViewById<RecyclerView>(R.id.es_recycler).layoutManager = LinearLayoutManager(this)
                    findViewById<RecyclerView>(R.id.es_recycler).adapter = edu_state_Adapter(selectedStudent.lessons)

                    if((pDialog!=null)){
                        if(pDialog.isShowing)
                            pDialog.dismiss()
                    }

                } catch (e: JSONException) {
                    // A body that is not JSON or lacks one of the six arrays is shown as an error is.
                    Toast.makeText(this,"خطا در اتصال به اینترنت",Toast.LENGTH_LONG).show()
                    // A JSON failure gets the same toast and error screen as a network failure.
                    startActivity(Intent(this,ConnectionErrorActivity::class.java))
                    if(pDialog.isShowing) pDialog.dismiss()
                }
            }, Response.ErrorListener {
                // This listener runs for Volley errors such as timeouts or failed connections.
                Toast.makeText(this,"خطا در اتصال به اینترنت",Toast.LENGTH_LONG).show()
                val intent = Intent(this,ConnectionErrorActivity::class.java)
                startActivity(intent)
                if((pDialog!=null)){
                    if(pDialog.isShowing)
                        pDialog.dismiss()
                }
            })
        // Queueing sends the request. Volley delivers the response to these listeners on the main
        // thread, so they can update views directly.
        queue.add(statusRequest)

    }

}
