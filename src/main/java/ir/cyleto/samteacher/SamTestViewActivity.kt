/*
 * Shows the questions of the shared selectedSamTest and lets the teacher change them before
 * saving. onResume picks the source: if hasChange is set, the in-memory question list is shown as
 * it is; otherwise the questions are fetched from the server and replace it. Selecting a question,
 * or returning from QuestionViewActivity with RESULT_OK, marks the test as changed and reveals the
 * done button, which opens the save screen. A RESULT_OK from saving closes this screen as well.
 * showQuestionsInfo refreshes the count and the average level, and it closes the screen whenever
 * the question list is empty.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import ir.cyleto.samteacher.Adapter.QuestionAdapter
import ir.cyleto.samteacher.models.GeneralItemClickListener
import ir.cyleto.samteacher.models.QuestionResponse
import ir.cyleto.samteacher.models.SAM_TEST_SAVE
import ir.cyleto.samteacher.models.QUESTION_VIEW
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.questionsList
import ir.cyleto.samteacher.models.selectedSamTest

import kotlinx.android.synthetic.main.sam_test_view_layout.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SamTestViewActivity : AppCompatActivity(), GeneralItemClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sam_test_view_layout)

        val layoutManager = LinearLayoutManager(this)
        stv_Recycler.layoutManager = layoutManager

        stv_done.setOnClickListener {
            // The result comes back in onActivityResult under SAM_TEST_SAVE.
            startActivityForResult(Intent(this, SamTestSaveActivity::class.java), SAM_TEST_SAVE)
        }

        stv_addQuestion.setOnClickListener {
            // This is started without a request code, so on return onResume decides between the
            // local list and a new fetch.
            startActivity(Intent(this, QuestionsActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()

        // Without the hasChange guard, every return to this screen would refetch and discard the
        // unsaved question edits.
        if (selectedSamTest.hasChange) {
            stv_done.visibility = View.VISIBLE
            // The adapter is rebuilt over the current in-memory list instead of fetching from the
            // server.
            stv_Recycler.adapter = QuestionAdapter(selectedSamTest.questions, this)
            showQuestionsInfo()
        } else {
            stv_done.visibility = View.GONE
            retGetTestQuestions()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Android calls onActivityResult before onResume, so the hasChange set here also makes the
        // next onResume keep the local list.
        if (requestCode == QUESTION_VIEW && resultCode == Activity.RESULT_OK) {
            stv_done.visibility = View.VISIBLE

            // If the last question was removed in the question view, there is nothing left to
            // show, so the screen closes.
            if (selectedSamTest.questions.isNotEmpty()) {
                selectedSamTest.hasChange = true
                stv_done.visibility = View.VISIBLE
                showQuestionsInfo()
                stv_Recycler.adapter!!.notifyDataSetChanged()
            } else
                finish()
        }

        // A successful save closes this screen, and SamQActivity then refetches its list in
        // onResume.
        if (requestCode == SAM_TEST_SAVE && resultCode == Activity.RESULT_OK)
            finish()
    }

    override fun onItemClick(id: Int, view: Int) {
        // A tap on the selection view counts as an edit; any other tap opens that question in
        // QuestionViewActivity, with its id and the isSamTest flag.
        if (view == R.id.qi_selected) {
            selectedSamTest.hasChange = true
            stv_done.visibility = View.VISIBLE
            showQuestionsInfo()
        } else {
            startActivityForResult(Intent(this, QuestionViewActivity::class.java)
                    .putExtra("isSamTest", true)
                    .putExtra("id", id), QUESTION_VIEW)
        }
    }

    private fun showQuestionsInfo() {
        if (selectedSamTest.questions.isNotEmpty()) {
            val title = getString(R.string.SelectedQuestionsCount) + " : " + selectedSamTest.questions.size + " سوال  "
            stv_totalCount.text = title

            // average question level, used as an index into the level names
            val totalLevel = selectedSamTest.questions.sumBy { it.questionLevel } / selectedSamTest.questions.size
            // totalLevel is truncated by integer division: levels 1, 2 and 4 give 7 / 3 = 2, so
            // the third entry of questionLevel is shown.
            val totalLevelText = getString(R.string.samTestLevel) + " : " + resources.getStringArray(R.array.questionLevel)[totalLevel]
            stv_totalLevel.text = totalLevelText

            // There is no adapter yet when a fresh screen's fetch was answered unsuccessfully.
            stv_Recycler.adapter?.notifyDataSetChanged()
        } else
            finish()
    }

    /**
     * This runs only when hasChange is false, so it never overwrites local edits.
     */
    private fun retGetTestQuestions() {
        stv_progressBar.visibility = View.VISIBLE
        val apiInterface = client.create(APIInterface::class.java)
        val call: Call<QuestionResponse> = apiInterface.getTestQuestions(selectedSamTest.id)
        call.enqueue(object : Callback<QuestionResponse?> {

            override fun onResponse(
                    call: Call<QuestionResponse?>,
                    response: Response<QuestionResponse?>
            ) {
                if (response.isSuccessful) {
                    // The server list replaces the questions, and questionCount is kept equal to
                    // its size.
                    selectedSamTest.questions = response.body()!!.questionList
                    selectedSamTest.questionCount = selectedSamTest.questions.size
                    // The first chain is stored in the shared questionsList.selectedChain only
                    // when the server sent at least one; otherwise the previous value stays.
                    if (response.body()!!.chainList.size > 0) questionsList.selectedChain = response.body()!!.chainList[0]
                    stv_Recycler.adapter = QuestionAdapter(selectedSamTest.questions, this@SamTestViewActivity)
                }

                // This is called even on an unsuccessful response, so a test whose question list
                // is still empty closes the screen.
                showQuestionsInfo()

                stv_progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<QuestionResponse?>, t: Throwable) {
                stv_progressBar.visibility = View.GONE
                Toast.makeText(this@SamTestViewActivity, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                // After the toast, the connection error screen opens on top of this one.
                startActivity(Intent(this@SamTestViewActivity, ConnectionErrorActivity::class.java))
            }
        })
    }
}
