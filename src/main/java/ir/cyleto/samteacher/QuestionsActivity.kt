/*
 * Shows a lesson's questions a page at a time, filtered by chapter, level and type, so the user
 * can add them to the test in `selectedSamTest`. The filters, the loaded list and its total live
 * in the shared `questionsList` object, and the RecyclerView adapter is bound directly to
 * `questionsList.list`. The chapter dialog, both spinners and scrolling all feed `getQuestions`,
 * which appends a page to that list and then calls `showQuestionsInfo` to refresh the counts and
 * labels. Item taps and returns from the question view mark the test as changed and redraw the
 * summary.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.QuestionAdapter
import ir.cyleto.samteacher.Dialogs.ChainsDialogFragment
import ir.cyleto.samteacher.models.Chain
import ir.cyleto.samteacher.models.GeneralItemClickListener
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.QuestionResponse
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.questionsList
import ir.cyleto.samteacher.models.selectedSamTest
import ir.cyleto.samteacher.models.QUESTION_VIEW

import kotlinx.android.synthetic.main.questions_layout.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QuestionsActivity : AppCompatActivity(), IExamHomeworkReturnDialog, GeneralItemClickListener {
    /**
     * Gate for scroll paging: it goes false when a page is requested, so further scroll events
     * don't request again, and true again on a response or an upward scroll.
     */
    var loading: Boolean = true
    /**
     * Number of top-level chapters with anything selected; only `showQuestionsInfo` recomputes it.
     */
    var selectedChainsCount: Int = 0
    /**
     * Taken from the "chain" extra, 0 if absent, and handed to every chapter dialog opened here.
     */
    var selectedLessonID: Int = 0
    /**
     * Test size at the last `showQuestionsInfo` call, compared later to detect selections changed
     * in other screens.
     */
    var selectedQuestionCount: Int = 0
    // The latest questions request; an answer to an earlier one (another filter or offset) is dropped.
    var questionsCall: Call<QuestionResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.questions_layout)
        // The list is shared global state, so questions from an earlier visit are dropped here;
        // the adapter keeps this same list object, so later clears and appends show after
        // `notifyDataSetChanged`.
        questionsList.list.clear()
        val layoutManager = LinearLayoutManager(this@QuestionsActivity)
        q_Recycler.layoutManager = layoutManager
        q_Recycler.adapter = QuestionAdapter(questionsList.list, this)
        selectedLessonID = intent.getIntExtra("chain", 0)
        var visibleItemCount = 0
        var totalItemCount = 0
        var pastVisiblesItems = 0
        // no chapter or sub-chapter selected yet: ask the user to pick one
        val noneSelected = questionsList.selectedChain.childsList.none { item: Chain ->
            item.isSelected || item.childsList.any { it.isSelected }
        }
        if (noneSelected) {
            ChainsDialogFragment.newInstance(selectedLessonID).show(supportFragmentManager,   "dialog")


        } else {
            // With a chapter selection carried over in shared state, only the summary is
            // refreshed; the list was just cleared, so it shows the empty state until a fetch
            // fills it.
            showQuestionsInfo()
            q_Recycler.adapter!!.notifyDataSetChanged()
        }

        q_Recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {//check for scroll down
                    if (questionsList.list.size < questionsList.totalCount) {
                        visibleItemCount = layoutManager.childCount
                        totalItemCount = layoutManager.itemCount
                        pastVisiblesItems = layoutManager.findFirstVisibleItemPosition()
                        if (loading) {
                            // Fetches the next page when the last visible row reaches the end:
                            // with 30 rows loaded, the first visible at 24 and 6 visible, 6 + 24
                            // >= 30 requests offset 30.
                            if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                                loading = false
                                getQuestions()
                            }
                        }
                    }
                } else if (dy < 0) {
                    // Re-arms paging, so the next downward scroll may request again; a newer
                    // request replaces `questionsCall`, and the older answer is then dropped in
                    // `onResponse`.
                    loading = true
                    q_progressBar.visibility = View.GONE
                }
            }
        })
        // The dialog's result comes back through `onReturnDialog`.
        q_chainStateLay.setOnClickListener {
            ChainsDialogFragment.newInstance(selectedLessonID).show(supportFragmentManager, "dislog")
        }
        q_levelSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The list is cleared so the request starts at offset 0 with the new level.
                questionsList.selectedLevel = position
                questionsList.list.clear()
                getQuestions()


            }
        }

        q_typeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                TODO("not implemented")
            }

            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Same as the level spinner: store the filter, restart from offset 0.
                questionsList.selectedQuestionType = position
                questionsList.list.clear()
                getQuestions()
            }
        }

        q_viewTest.setOnClickListener {
            startActivity(Intent(this@QuestionsActivity, SamTestViewActivity::class.java))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {


        super.onActivityResult(requestCode, resultCode, data)
        when {
            // A changed test size means the viewed question was added or removed.
            requestCode == QUESTION_VIEW && resultCode == Activity.RESULT_OK -> {
                if (selectedQuestionCount != selectedSamTest.questions.size) {
                    selectedSamTest.hasChange = true
                    showQuestionsInfo()
                }
                // Redrawn in every case, since selection marks shown in rows may differ.
                q_Recycler.adapter!!.notifyDataSetChanged()
            }
        }


    }

    override fun onResume() {
        super.onResume()
        // The summary is recomputed only when the test size moved; the rows are redrawn each time.
        if (selectedQuestionCount != selectedSamTest.questions.size)
            showQuestionsInfo()
        q_Recycler.adapter!!.notifyDataSetChanged()
    }

    override fun onReturnDialog(targetTab: Int) {
        if (targetTab == 2) {
            val chainIds = StringBuilder()

            // A selected chapter contributes its own id and its children are skipped; otherwise
            // each selected child is added. Chapter 5 selected plus children 61 and 63 of chapter
            // 6 gives "5-61-63-".
            for (chain in questionsList.selectedChain.childsList) {
                when {
                    chain.isSelected -> chainIds.append("${chain.id}-")

                    else -> {
                        for (child in chain.childsList)
                            if (child.isSelected)
                                chainIds.append("${child.id}-")
                    }
                }
            }
            questionsList.selectedChainsID = chainIds.toString()
            if (questionsList.selectedChainsID.length > 0)
                // Drops the trailing hyphen: "5-61-63-" becomes "5-61-63".
                questionsList.selectedChainsID = chainIds.removeRange(chainIds.length-1, chainIds.length).toString()

            questionsList.list.clear()
            if (questionsList.selectedChainsID.length == 0) {
                // With nothing selected no request is made, and clearing `questionsCall` makes any
                // answer still in flight be ignored.
                questionsCall = null
                q_Recycler.adapter!!.notifyDataSetChanged()
                showQuestionsInfo()
            }else
                getQuestions()


        }
    }

    override fun onItemClick(id: Int, view: Int) {
        // The adapter reports which view was tapped; the selection toggle only marks the test
        // changed and refreshes counts.
        if (view ==R.id.qi_selected) {

            selectedSamTest.hasChange = true
            showQuestionsInfo()
        } else {
            val questionViewIntent = Intent(this, QuestionViewActivity::class.java)
            questionViewIntent.putExtra("isSamTest", false)
            questionViewIntent.putExtra("id", id)
            // Opened for a result so that `onActivityResult` can react under `QUESTION_VIEW`.
            startActivityForResult(questionViewIntent, QUESTION_VIEW)
        }

    }


    private fun showQuestionsInfo() {
        // The register button shows only while questions are loaded; otherwise the empty notice
        // does.
        if (questionsList.list.isEmpty()) {
            q_registerButton.visibility = View.GONE
            q_noItem.visibility = View.VISIBLE
        } else {
            q_registerButton.visibility = View.VISIBLE
            q_noItem.visibility = View.GONE
        }

        val title = getString(R.string.SelectedQuestionsCount) + " : " + selectedSamTest.questions.size + " سوال از " + questionsList.totalCount + " سوال "
        if (selectedSamTest.questions.isNotEmpty()) {
            q_viewTest.visibility = View.VISIBLE
            // Integer division truncates the mean level, which then indexes the `questionLevel`
            // array: levels 1, 2 and 2 give 5 / 3 = 1, the array's second entry.
            val totalLevel = selectedSamTest.questions.sumBy { it.questionLevel } / selectedSamTest.questions.size
            q_totalLevel.visibility = View.VISIBLE
            q_totalLevel.text = getString(R.string.samTestLevel) + " : " + resources.getStringArray(R.array.questionLevel)[totalLevel]
        } else {
            q_viewTest.visibility = View.GONE
            q_totalLevel.visibility = View.GONE
        }
        q_totalCount.text = title
        selectedQuestionCount = selectedSamTest.questions.size
        selectedChainsCount = 0
        questionsList.selectedChain.childsList.forEach {
            // A chapter counts once if it or any of its children is selected.
            if (it.isSelected or it.childsList.any { item -> item.isSelected })
                selectedChainsCount++
        }
        // Checked in order: 0 selected shows the "nothing" text, all chapters selected (for
        // example 5 of 5) shows "all", and 3 of 5 shows "3" plus the chapter word.
        when (selectedChainsCount) {
            0 -> q_chainState.text = getString(R.string.nothing)
            questionsList.selectedChain.childsList.size -> q_chainState.text = getString(R.string.all)
            else -> q_chainState.text = "$selectedChainsCount ${getString(R.string.chapter)} "
        }

    }

    internal fun getQuestions() {
        q_progressBar.visibility = View.VISIBLE
        // Offset is the loaded list size, so every call appends the next page after the current
        // rows.
        val apiInterface = client.create(APIInterface::class.java)
        // Parameters: comma-free id string, type, level, offset (the current list size) and a page
        // size of 30.
        val call = apiInterface.getQuestions(questionsList.selectedChainsID, questionsList.selectedQuestionType,
                questionsList.selectedLevel, questionsList.list.size, 30)
        // Stored before enqueueing so the callback can tell whether it is still the latest
        // request.
        questionsCall = call

        call.enqueue(object : Callback<QuestionResponse> {
            override fun onResponse(
                call: Call<QuestionResponse>,
                response: Response<QuestionResponse>
            ) {
                // An answer to a superseded call (the filter changed, or a newer page was
                // requested) is discarded.
                if (call !== questionsCall) return
                if (response.isSuccessful) {

                    // Results are appended, so callers wanting a fresh list clear it before
                    // calling.
                    questionsList.list.addAll(response.body()!!.questionList)
                    // `totalRowsCount` is the server's total for the current filters, which the
                    // scroll listener uses to stop paging.
                    questionsList.totalCount = response.body()!!.totalRowsCount
                    showQuestionsInfo()
                    q_Recycler.adapter!!.notifyDataSetChanged()

                }
                // Paging is re-armed whether or not the response succeeded.
                loading = true
                q_progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<QuestionResponse>, t: Throwable) {
                // The progress bar is hidden, the error is logged under the tag "thr", the
                // throwable's message is shown in a toast, and the connection-error screen is
                // opened.
                q_progressBar.visibility = View.GONE
                Log.d("thr", t.toString())
                Toast.makeText(this@QuestionsActivity,"خطا در اتصال به اینترنت" + t.message,Toast.LENGTH_LONG).show()
                startActivity(Intent(this@QuestionsActivity,ConnectionErrorActivity::class.java))

            }
        })

    }
}
