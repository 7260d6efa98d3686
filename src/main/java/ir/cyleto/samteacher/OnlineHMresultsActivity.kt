/*
 * Shows per-student results for either a homework message or an online test, one class at a time.
 * onCreate builds spinner labels from the class IDs in the launching intent, then loads results
 * for the selected class according to the "mood" extra. Every spinner selection sends a new
 * Retrofit request for that class. Each response attaches results to the returned students by
 * student id and installs a new RecyclerView adapter, and each failure opens
 * ConnectionErrorActivity.
 */
package ir.cyleto.samteacher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import ir.cyleto.samteacher.Adapter.OnlineHMResultAdapter
import ir.cyleto.samteacher.Adapter.OnlineTestResultAdapter
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedHM
import ir.cyleto.samteacher.models.selectedSamTest
import ir.cyleto.samteacher.models.OnlineHMresult
import ir.cyleto.samteacher.models.OnlineHMresultResponse
import ir.cyleto.samteacher.models.OnlineTestResult
import ir.cyleto.samteacher.models.OnlineTestResultResponse
import ir.cyleto.samteacher.models.Students

import kotlinx.android.synthetic.main.online_hm_results_layout.*

import org.json.JSONException

import retrofit2.Callback
import retrofit2.Response

class OnlineHMresultsActivity : AppCompatActivity() {

    /**
     * Homework message id from the intent; set only in "hm" mode, so it stays 0 in test mode.
     */
    var messageID = 0
    var hmResults = arrayListOf<OnlineHMresult>()
    var testResults = arrayListOf<OnlineTestResult>()
    /**
     * classNames and classIDs are parallel lists: spinner position i shows classNames[i] and maps
     * to classIDs[i], which is how selectedItemPosition becomes a class id.
     */
    var classNames = arrayListOf<String>()
    var classIDs = arrayListOf<Int>()
    var students = arrayListOf<Students>()
    /**
     * Either "hm" or "test"; any other value from the intent leaves the list empty because neither
     * branch runs.
     */
    var mode = "hm"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.online_hm_results_layout)

        // The "classes" extra is required; the !! throws if it is absent.
        classIDs = intent.getIntegerArrayListExtra("classes")!!
        for (c in classIDs) {
            // The label comes from the last schedule entry whose classroom id matches; a class id
            // missing from scheduleList makes the !! throw.
            classNames.add(getString(R.string._class) + " " + scheduleList.findLast { it.classRoom.cl_ID == c }!!.classRoom.cl_Name)
        }
        val cAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, classNames)
        ohr_classesSpinner.adapter = cAdapter

        // The extra key is "mood", and it must be present.
        mode = intent.getStringExtra("mood")!!
        ohr_recyclerView.layoutManager = LinearLayoutManager(this)

        if (mode == "hm") {
            messageID = intent.getIntExtra("id", 0)
            // Right after the adapter is set, the spinner position is 0, so the first class in the
            // list loads first.
            retGetHMResults(messageID, classIDs[ohr_classesSpinner.selectedItemPosition])
        }
        else if (mode == "test") {
            retGetTestResults(selectedSamTest.id, classIDs[ohr_classesSpinner.selectedItemPosition])
        }

        // Each selection reloads the results for the newly chosen class in the current mode.
        ohr_classesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (mode == "hm") {
                    retGetHMResults(messageID, classIDs[ohr_classesSpinner.selectedItemPosition])
                }
                else if (mode == "test") {
                    retGetTestResults(selectedSamTest.id, classIDs[ohr_classesSpinner.selectedItemPosition])
                }
            }
        }
    }

    /**
     * Shows the progress bar and enqueues the request asynchronously; Retrofit on Android delivers
     * the callbacks on the main thread, so they can touch views directly.
     */
    private fun retGetHMResults(messageId: Int, classID: Int) {
        ohr_progressBar.visibility = View.VISIBLE
        val apiInterface = client.create(APIInterface::class.java)
        val call = apiInterface.getOnlineHMresults(messageId, classID)
        call.enqueue(object : Callback<OnlineHMresultResponse> {
            override fun onResponse(call: retrofit2.Call<OnlineHMresultResponse>, response: Response<OnlineHMresultResponse>) {
                // An answer for a class no longer selected is dropped.
                if (classID != classIDs[ohr_classesSpinner.selectedItemPosition]) return
                if (response.isSuccessful) {
                    try {
                        hmResults = response.body()!!.hmrList
                        if (hmResults.isNotEmpty()) {
                            // Stores the first result's homework id and a visited flag on the
                            // shared selectedHM, and only when at least one result came back.
                            selectedHM!!.HW_ID = hmResults[0].homeworkId
                            selectedHM!!.isVisited = true
                        }
                        students = response.body()!!.studentsList
                        // Each student gets the last result with a matching studentId; for
                        // example, matches at indexes 0 and 3 leave index 3 attached. Students
                        // without a match are left as deserialized.
                        for (s in students) {
                            if (hmResults.any { it.studentId == s.studentID }) {
                                s.onlineHM = hmResults.findLast { it.studentId == s.studentID }!!
                            }
                        }
                        // A fresh adapter replaces the previous one on every response, rather than
                        // the old list being updated in place.
                        ohr_recyclerView.adapter = OnlineHMResultAdapter(students)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this@OnlineHMresultsActivity, "" + e, Toast.LENGTH_LONG).show()
                    }
                }
                ohr_progressBar.visibility = View.GONE
            }
            // On a transport failure, shows the error text in a toast and starts
            // ConnectionErrorActivity on top of this screen.
            override fun onFailure(call: retrofit2.Call<OnlineHMresultResponse>, t: Throwable) {
                ohr_progressBar.visibility = View.GONE
                Toast.makeText(this@OnlineHMresultsActivity, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                this@OnlineHMresultsActivity.startActivity(Intent(this@OnlineHMresultsActivity, ConnectionErrorActivity::class.java))
            }
        })
    }

    /**
     * Same flow as retGetHMResults, for test results; it also publishes the test's questions on
     * the shared selectedSamTest.
     */
    private fun retGetTestResults(testID: Int, classID: Int) {
        ohr_progressBar.visibility = View.VISIBLE
        val apiInterface = client.create(APIInterface::class.java)
        val call = apiInterface.getOnlineTestResults(testID, classID)
        call.enqueue(object : Callback<OnlineTestResultResponse> {
            override fun onResponse(call: retrofit2.Call<OnlineTestResultResponse>, response: Response<OnlineTestResultResponse>) {
                // Drops an answer for a class that is no longer selected, as in the homework
                // handler.
                if (classID != classIDs[ohr_classesSpinner.selectedItemPosition]) return
                if (response.isSuccessful) {
                    testResults = response.body()!!.resultsList
                    // The question list replaces the shared selectedSamTest.questions so that
                    // other code reading selectedSamTest sees it.
                    selectedSamTest.questions = response.body()!!.questionsList
                    students = response.body()!!.studentsList
                    for (s in students) {
                        if (testResults.any { it.studentId == s.studentID }) {
                            // Uses the last matching result per student, as in the homework merge.
                            s.onlineTest = testResults.findLast { it.studentId == s.studentID }!!
                        }
                    }
                    ohr_recyclerView.adapter = OnlineTestResultAdapter(students)
                }
                ohr_progressBar.visibility = View.GONE
            }
            override fun onFailure(call: retrofit2.Call<OnlineTestResultResponse>, t: Throwable) {
                ohr_progressBar.visibility = View.GONE
                Toast.makeText(this@OnlineHMresultsActivity, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                this@OnlineHMresultsActivity.startActivity(Intent(this@OnlineHMresultsActivity, ConnectionErrorActivity::class.java))
            }
        })
    }
}
