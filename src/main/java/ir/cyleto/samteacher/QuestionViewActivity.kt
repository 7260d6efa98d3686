/*
 * Shows one question at a time with its author, level, chain names, body, optional image, up to
 * four choices and an answer the user can show or hide. The user steps through a list with Next
 * and Previous and ticks questions into selectedSamTest. The list is a snapshot of
 * selectedSamTest.questions when the "isSamTest" extra is true, and otherwise the shared
 * questionsList.list; position indexes into whichever is in use. onCreate picks the starting
 * index, binds four ChoiceLayout slots and calls showQuestion, which reads selectedQuestion at
 * position and then runs showInfo, showChoices and setAnswer. Texts containing a backtick are
 * rendered by prepareFormula as a MathJax page in a WebView, and stepping past the last loaded
 * question of a partly loaded questionsList calls getQuestions to fetch more.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_SAMQ_PIC_URL
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import ir.cyleto.samteacher.models.Question
import ir.cyleto.samteacher.models.QuestionResponse
import ir.cyleto.samteacher.models.TEMP_LOCATION
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.questionsList
import ir.cyleto.samteacher.models.selectedSamTest
import java.io.File
import java.io.FileWriter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class QuestionViewActivity : AppCompatActivity() {

    /**
     * Index of the question on screen in testQuestions or questionsList.list. showQuestion reads
     * selectedQuestion from it, so every listener changes position first and calls showQuestion
     * second.
     */
    private var position = 0
    /**
     * Set in onCreate before any use and replaced by each showQuestion call; the checkbox listener
     * adds and removes this question by its id.
     */
    lateinit var selectedQuestion: Question
    /**
     * Filled once in onCreate with four slots; showChoices maps choice i to element i, so the
     * order of the adds matters.
     */
    private val choicesViewList = ArrayList<ChoiceLayout>()
    /**
     * Set once from the intent and never changed. It picks which list position indexes, here and
     * in showQuestion and the Next listener.
     */
    private var isSamTestQuestions = false
    /**
     * Only read when isSamTestQuestions is true; otherwise it stays empty.
     */
    private var testQuestions = ArrayList<Question>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.question_view_layout)

        // An intent without the extra gets false, so it browses questionsList.
        isSamTestQuestions = intent.getBooleanExtra("isSamTest", false)

        if (isSamTestQuestions) {
            // position is the index of the last question whose id equals the "id" extra. Next and
            // previous then step by index through the test's questions as they were on opening,
            // which ticking and unticking do not shorten.
            testQuestions = ArrayList(selectedSamTest.questions)
            position = testQuestions.indexOfLast { question -> question.id == intent.getIntExtra("id", 0) }
            selectedQuestion = testQuestions[position]
            if ((position) == testQuestions.size - 1) {//cant show the next button for last questions
                findViewById<TextView>(R.id.sqd_next).visibility = View.INVISIBLE
            }

        } else {
            // With no "id" extra, getIntExtra returns 0, so the lookup matches a question whose id
            // is 0.
            position = questionsList.list.indexOfLast { question -> question.id == intent.getIntExtra("id", 0) }
            selectedQuestion = questionsList.list[position]
            // Opening on the last loaded question hides Next without calling getQuestions, even
            // when totalCount says more exist. Only the Next listener starts a fetch.
            if ((position) == questionsList.list.size - 1) {//cant show the next button for last questions
                findViewById<TextView>(R.id.sqd_next).visibility = View.INVISIBLE
            }

        }
        // Applies to both lists; when the list holds a single question, both Next and Previous end
        // up hidden.
        if (position == 0) {
            findViewById<TextView>(R.id.sqd_previews).visibility = View.INVISIBLE
        }
        // Four fixed slots in layout order. showChoices draws choice i into slot i (a fifth or later
        // choice has no slot and is not shown).
        choicesViewList.add(ChoiceLayout(
                findViewById(R.id.sqd_choiceLay1),
                findViewById(R.id.sqd_choiceTextLay1),
                findViewById(R.id.sqd_choiceMath1),
                findViewById(R.id.sqd_choice1),
                findViewById(R.id.sqd_choicNum1),
                findViewById(R.id.sqd_choiceImage1)
        ))

        choicesViewList.add(ChoiceLayout(
                findViewById(R.id.sqd_choiceLay2),
                findViewById(R.id.sqd_choiceTextLay2),
                findViewById(R.id.sqd_choiceMath2),
                findViewById(R.id.sqd_choice2),
                findViewById(R.id.sqd_choicNum2),
                findViewById(R.id.sqd_choiceImage2)
        ))

        choicesViewList.add(ChoiceLayout(
                findViewById(R.id.sqd_choiceLay3),
                findViewById(R.id.sqd_choiceTextLay3),
                findViewById(R.id.sqd_choiceMath3),
                findViewById(R.id.sqd_choice3),
                findViewById(R.id.sqd_choicNum3),
                findViewById(R.id.sqd_choiceImage3)
        ))

        choicesViewList.add(ChoiceLayout(
                findViewById(R.id.sqd_choiceLay4),
                findViewById(R.id.sqd_choiceTextLay4),
                findViewById(R.id.sqd_choiceMath4),
                findViewById(R.id.sqd_choice4),
                findViewById(R.id.sqd_choicNum4),
                findViewById(R.id.sqd_choiceImage4)
        ))

        // Must come after the four slots are added, because showChoices indexes choicesViewList.
        showQuestion()

        // The user's tick adds the current question to selectedSamTest and unticking removes it;
        // showQuestion setting isChecked does neither. The row background follows the checked state.
        findViewById<CheckBox>(R.id.sqd_select).setOnClickListener {
            // A CheckBox toggles its state before the click listener runs, so isChecked is already
            // the new state.
            val checked = findViewById<CheckBox>(R.id.sqd_select).isChecked
            if (checked) {
                selectedSamTest.questions.add(selectedQuestion)
                findViewById<LinearLayout>(R.id.sqd_selectLay).setBackgroundResource(R.drawable.item_selected_bg)

            } else {
                // The match is by id rather than by object, so an entry added while viewing an
                // equal question from the other list is still found.
                var forDeleteQuestion = selectedSamTest.questions.findLast { samtestQuestion -> samtestQuestion.id == selectedQuestion.id }
                selectedSamTest.questions.remove(forDeleteQuestion)
                findViewById<LinearLayout>(R.id.sqd_selectLay).setBackgroundResource(R.drawable.item_u_border_null_bg)
            }
        }

        // Stepping forward always leaves a question behind, so Previous is made visible before
        // position moves.
        findViewById<TextView>(R.id.sqd_next).setOnClickListener {
            findViewById<TextView>(R.id.sqd_previews).visibility = View.VISIBLE
            position++
            showQuestion()
            if (isSamTestQuestions) {
                // Example: with 5 questions, going from position 3 to 4 makes size 5 equal
                // position + 1, so Next is hidden on the last one.
                if ((testQuestions.size == position + 1)) {//cant show the next button for last questions
                    findViewById<TextView>(R.id.sqd_next).visibility = View.GONE
                }
            } else {//not samtest question
                // Example: 30 loaded of totalCount 75. Stepping to position 29 makes 30 equal 29 +
                // 1 and 30 less than 75, so getQuestions fetches more while Next stays hidden and
                // the progress bar shows.
                if (questionsList.list.size == position + 1 && questionsList.list.size < questionsList.totalCount) {
                    getQuestions()
                    findViewById<TextView>(R.id.sqd_next).visibility = View.GONE
                    findViewById<ProgressBar>(R.id.sqd_loadQuestionsProgressBar).visibility = View.VISIBLE
                } else if (questionsList.list.size == position + 1 && questionsList.list.size == questionsList.totalCount) {//cant show the next button for last questions
                    findViewById<TextView>(R.id.sqd_next).visibility = View.GONE
                }
            }
        }

        findViewById<TextView>(R.id.sqd_previews).setOnClickListener {
            findViewById<TextView>(R.id.sqd_next).visibility = View.VISIBLE
            // Stepping back always leaves a question ahead, so Next is shown again first.
            position--
            showQuestion()
            if (position == 0) {//cant show the previous button for the first question
                findViewById<TextView>(R.id.sqd_previews).visibility = View.GONE
            }
        }

        // The toggle is driven by the answer layout's current visibility. Nothing in showQuestion
        // or setAnswer changes that layout, so an opened answer stays open while stepping to other
        // questions.
        findViewById<TextView>(R.id.sqd_showAnswer).setOnClickListener {

            if (findViewById<LinearLayout>(R.id.sqd_answerLay).visibility == View.GONE) {
                findViewById<TextView>(R.id.sqd_showAnswer).text = getString(R.string.unShowingAnswer)
                findViewById<LinearLayout>(R.id.sqd_answerLay).visibility = View.VISIBLE

            } else {
                findViewById<TextView>(R.id.sqd_showAnswer).text = getString(R.string.showAnswer)
                findViewById<LinearLayout>(R.id.sqd_answerLay).visibility = View.GONE
            }
        }
    }

    /**
     * Back always reports RESULT_OK to the activity that started this one.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    private fun showInfo() {
        val questionAuthor = "${selectedQuestion.authorFirstName} ${selectedQuestion.authorLastName}"
        findViewById<TextView>(R.id.sqd_author).text = questionAuthor
        findViewById<TextView>(R.id.sqd_tag).text = selectedQuestion.questionTags
        // Levels 1 to 3 use the entry of R.array.questionLevel at that same index plus the
        // matching level drawable; index 0 of the array is never read here. Any other level hides
        // both views.
        when (selectedQuestion.questionLevel) {
            1 -> {
                findViewById<TextView>(R.id.sqd_level).text = resources.getStringArray(R.array.questionLevel)[1]
                findViewById<ImageView>(R.id.sqd_levelMeter).setImageResource(R.drawable.level1)
            }
            2 -> {
                findViewById<TextView>(R.id.sqd_level).text = resources.getStringArray(R.array.questionLevel)[2]
                findViewById<ImageView>(R.id.sqd_levelMeter).setImageResource(R.drawable.level2)
            }
            3 -> {
                findViewById<TextView>(R.id.sqd_level).text = resources.getStringArray(R.array.questionLevel)[3]
                findViewById<ImageView>(R.id.sqd_levelMeter).setImageResource(R.drawable.level3)
            }
            else -> {
                findViewById<TextView>(R.id.sqd_level).visibility = View.GONE
                findViewById<ImageView>(R.id.sqd_levelMeter).visibility = View.GONE
            }
        }


        // The question's chains string is split on '-', and elements 2 and 3 are read as ids.
        // Example: "1-5-12-40" gives 12 for the second label and 40 for the third.
        val questionChains = selectedQuestion.chains.split(Regex("-"))
        // Each label is made visible first and hidden again if any step throws: an index past the
        // split parts, a part that is not a number, or a !! on a lookup with no match.
        try {
            findViewById<TextView>(R.id.sqd_chain1).visibility = View.VISIBLE
            // The first label always shows questionsList.selectedChain's own name and does not use
            // the question's chains string.
            findViewById<TextView>(R.id.sqd_chain1).text = questionsList.selectedChain.chainName
        } catch (e: Exception) {
            findViewById<TextView>(R.id.sqd_chain1).visibility = View.GONE
        }

        try {
            findViewById<TextView>(R.id.sqd_chain2).visibility = View.VISIBLE
            // Searches only the direct children of questionsList.selectedChain for the id at index
            // 2.
            findViewById<TextView>(R.id.sqd_chain2).text = questionsList.selectedChain.childsList.findLast { chain -> chain.id == questionChains[2].toInt() }!!.chainName
        } catch (e: Exception) {
            findViewById<TextView>(R.id.sqd_chain2).visibility = View.GONE
        }

        try {
            findViewById<TextView>(R.id.sqd_chain3).visibility = View.VISIBLE
            // Repeats the second-level lookup, then searches that chain's children for the id at
            // index 3.
            val selectedChain = questionsList.selectedChain.childsList.findLast { chain -> chain.id == questionChains[2].toInt() }
            findViewById<TextView>(R.id.sqd_chain3).text = selectedChain!!.childsList.findLast { chain -> chain.id == questionChains[3].toInt() }!!.chainName
        } catch (e: Exception) {
            findViewById<TextView>(R.id.sqd_chain3).visibility = View.GONE
        }
    }

    /**
     * Reading selectedQuestion here, before anything is drawn, is what lets showInfo, showChoices
     * and setAnswer all see the new question.
     */
    private fun showQuestion() {
        selectedQuestion = if (isSamTestQuestions) {
            testQuestions[position]
        } else {
            questionsList.list[position]
        }
        showInfo()

        // A backtick anywhere in the text sends it to the formula WebView; without one it is set
        // as plain text.
        if (selectedQuestion.questionTitr.contains(Regex("`"))) {
            findViewById<WebView>(R.id.sqd_questionMath).visibility = View.VISIBLE
            findViewById<TextView>(R.id.sqd_question).visibility = View.GONE

            // The q, a and c prefixes keep the HTML files apart in TEMP_LOCATION. For id 17 these
            // are q17.html for the question and a17.html for the answer, and choice pages use the
            // choice's own id.
            prepareFormula(findViewById<WebView>(R.id.sqd_questionMath), "q${selectedQuestion.id}", selectedQuestion.questionTitr)
        } else {
            findViewById<TextView>(R.id.sqd_question).visibility = View.VISIBLE
            findViewById<WebView>(R.id.sqd_questionMath).visibility = View.GONE
            findViewById<TextView>(R.id.sqd_question).text = selectedQuestion.questionTitr
        }
        if (selectedQuestion.image.isNotEmpty()) {
            // The image field holds the file extension. Example: id 17 with image "jpg" gives
            // BASE_SAMQ_PIC_URL followed by q17.jpg.
            val url = "${BASE_SAMQ_PIC_URL}q${selectedQuestion.id}.${selectedQuestion.image}"
            Log.e("url", url)
            Glide.with(this)
                    .load(url)
                    .fitCenter()
                    .placeholder(R.drawable.image_gray)
                    .into(findViewById(R.id.sqd_questionImage))
            findViewById<ImageView>(R.id.sqd_questionImage).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.sqd_questionImage).visibility = View.GONE
        }

        // The full count is passed, and showChoices hides slots the question does not use.
        showChoices(selectedQuestion.choicesList.size)

        // The box is ticked when selectedSamTest already holds a question with the same id, and
        // the background below follows that state.
        findViewById<CheckBox>(R.id.sqd_select).isChecked = selectedSamTest.questions.findLast { question -> question.id == selectedQuestion.id } != null
        if (findViewById<CheckBox>(R.id.sqd_select).isChecked) {
            findViewById<LinearLayout>(R.id.sqd_selectLay).setBackgroundResource(R.drawable.item_selected_bg)
        } else {
            findViewById<LinearLayout>(R.id.sqd_selectLay).setBackgroundResource(R.drawable.item_u_border_null_bg)
        }

        // The answer is drawn on every step even while hidden, so toggling always reveals the
        // current question's answer.
        setAnswer()

    }

    private fun setAnswer() {
        // The same backtick rule as the question body decides between the WebView and the
        // TextView.
        if (selectedQuestion.questionAnswer.contains(Regex("`"))) {//answer
            findViewById<WebView>(R.id.sqd_answerMath).visibility = View.VISIBLE
            findViewById<TextView>(R.id.sqd_answer).visibility = View.GONE
            findViewById<WebView>(R.id.sqd_answerMath).settings.javaScriptEnabled = true

            prepareFormula(findViewById<WebView>(R.id.sqd_answerMath), "a${selectedQuestion.id}", selectedQuestion.questionAnswer)
        } else {
            findViewById<TextView>(R.id.sqd_answer).visibility = View.VISIBLE
            findViewById<WebView>(R.id.sqd_answerMath).visibility = View.GONE
            findViewById<TextView>(R.id.sqd_answer).text = selectedQuestion.questionAnswer
        }

        if (selectedQuestion.answerImage.isNotEmpty()) {
            // Example: id 17 with answerImage "png" loads a17.png from BASE_SAMQ_PIC_URL.
            val url = "${BASE_SAMQ_PIC_URL}a${selectedQuestion.id}.${selectedQuestion.answerImage}"
            Glide.with(this)
                    .load(url)
                    .fitCenter()
                    .placeholder(R.drawable.image_gray)
                    .into(findViewById(R.id.sqd_answerImage))
            findViewById<ImageView>(R.id.sqd_answerImage).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.sqd_answerImage).visibility = View.GONE
        }
    }

    /**
     * Turns text into an HTML page, writes it to TEMP_LOCATION under the given name and loads it
     * into webView. The same name overwrites the earlier file, so revisiting a question rewrites
     * its page.
     */
    private fun prepareFormula(webView: WebView, name: String, formula: String) {

        // Each backtick becomes " $ ", which matches the page's inlineMath delimiters. In a Kotlin
        // Regex replacement the backslash makes the dollar literal. Example: "`x^2`" becomes " $
        // x^2 $ ".
        var replacedStr = formula.replace(Regex("`"), " \\$ ")
        var outputText = ""

        val persianNumbers = arrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

        // Each ASCII digit is swapped for the persianNumbers entry at its index, so '3' becomes
        // persianNumbers[3]. This runs before MathJax, so digits inside formulas are converted
        // too.
        for (c in replacedStr) {
            if (c in '0'..'9')
                outputText += persianNumbers[c.toString().toInt()]
            else
                outputText += c
        }

        // HTML-encoding is done after the digit swap, so characters such as < and & in the text
        // reach the body as entities and do not form tags.
        replacedStr = TextUtils.htmlEncode(outputText)
        val fw = FileWriter(File("$TEMP_LOCATION/$name.html"))
        // The page is right-to-left, uses the font from the app's assets, and configures MathJax
        // with $ for inline math and $$ for display math. MathJax itself is loaded from a remote
        // script, so formulas are typeset only when that script can be fetched.
        fw.append("<!DOCTYPE html>\n" +
                "<html dir=\"rtl\">\n" +
                "<head>\n" +
                "<title>MathJax TeX Test Page</title>\n" +
                "<style>\n" +
                " @font-face {\n" +
                "  font-family: myfont;\n" +
                "  src: url(\"file:///android_asset/iransans.ttf\");\n" +
                "}" +
                "div {\n" +
                "  font-family: myfont;\n" +
                "}\n" +
                ".math {\n" +
                "  font-family: myfont;\n" +
                "}\n" +
                "</style><script type=\"text/x-mathjax-config\">\n" +
                "    MathJax.Hub.Config({\n" +
                "        \"extensions\" : ['fast-preview.js'],\n" +
                "        \"messageStyle\" : 'none',\n" +
                "        \"fast-preview\": {\n" +
                "          disabled: false\n" +
                "        },\n" +
                "   \"HTML-CSS\": {\n" +
                "       undefinedFamily: \"myfont\",\n" +
                "             mtextFontInherit: true },\n" +
                "        \"tex2jax\": {preview: ['[فرمول]'],\n" +
                "          inlineMath: [ ['$','$'] ],\n" +
                "          displayMath: [ ['$$','$$'] ],\n" +
                "          processEscapes: true\n" +
                "        }\n" +
                "    });\n" +
                "    </script></script>\n" +
                "<script type=\"text/javascript\" async\n" +
                "src=\"https://cdnjs.cloudflare.com/ajax/libs/mathjax/2.7.1/MathJax.js?config=TeX-AMS_HTML-full&locale=fa\">\n" +
                "</script>\n" +
                "</head>\n" +
                "<body>\n" +
                " " +
                "$replacedStr\n" +
                "</body>\n" +
                "</html>\n")
        fw.flush()
        fw.close()
        // MathJax runs as JavaScript, so the WebView must allow it before the page loads.
        webView.settings.javaScriptEnabled = true

        // The page is loaded straight from the file just written, which is closed above so its
        // contents are complete.
        webView.loadUrl("file:///" + TEMP_LOCATION + "/$name.html")
    }

    private fun showChoices(choicesCount: Int) {
        findViewById<LinearLayout>(R.id.sqd_choicesLay).visibility = View.VISIBLE
        // Example: with 3 choices, only slot index 3 is hidden here; with 4 or more, this loop
        // does nothing.
        for (i in choicesCount until choicesViewList.size) choicesViewList[i].choiceLay.visibility = View.GONE
        for (i in 0 until minOf(choicesCount, choicesViewList.size)) {
            val thisChoice = selectedQuestion.choicesList[i]
            val thisChoiceLayout = choicesViewList[i]
            // A choice with neither text nor an image gets no visible slot; see the final else.
            if (thisChoice.choiceText.isNotEmpty() || thisChoice.imageName.isNotEmpty()) {
                thisChoiceLayout.choiceLay.visibility = View.VISIBLE
                thisChoiceLayout.choiceTextLay.visibility = View.VISIBLE

                // The slot is colored from whether the choice's isAnswer() returns 1, so the
                // correct choice is drawn differently from the others.
                thisChoiceLayout.setColors(this, thisChoice.isAnswer() == 1)

                if (thisChoice.choiceText.contains(Regex("`"))) {
                    thisChoiceLayout.choiceMath.visibility = View.VISIBLE
                    thisChoiceLayout.choice.visibility = View.GONE

                    prepareFormula(thisChoiceLayout.choiceMath, "c${selectedQuestion.choicesList[i].id}", selectedQuestion.choicesList[i].choiceText)
                } else {
                    if (thisChoice.choiceText.isNotEmpty()) {
                        thisChoiceLayout.choice.visibility = View.VISIBLE
                        thisChoiceLayout.choiceMath.visibility = View.GONE
                        thisChoiceLayout.choice.text = selectedQuestion.choicesList[i].choiceText
                    } else { //choice with no text
                        // This branch is reached only when the choice has an image but no text;
                        // the text row is then hidden just below.
                        thisChoiceLayout.choice.visibility = View.VISIBLE
                        thisChoiceLayout.choiceMath.visibility = View.GONE

                    }
                }
                if (thisChoice.imageName.isNotEmpty()) {
                    // An image-only choice hides the whole text row, leaving just the picture in
                    // the slot.
                    if (thisChoice.choiceText.isEmpty()) {
                        thisChoiceLayout.choiceTextLay.visibility = View.GONE
                    } else {
                        thisChoiceLayout.choiceTextLay.visibility = View.VISIBLE
                    }
                    // The URL is built the same way as the question image, with a "c" prefix and
                    // the choice's id.
                    val url = "${BASE_SAMQ_PIC_URL}c${thisChoice.id}.${thisChoice.imageName}"
                    Glide.with(this)
                            .load(url)
                            .fitCenter()
                            .placeholder(R.drawable.picture)
                            .into(thisChoiceLayout.choiceImage)
                    thisChoiceLayout.choiceImage.visibility = View.VISIBLE
                } else {
                    thisChoiceLayout.choiceImage.visibility = View.GONE
                }
            } else {
                thisChoiceLayout.choiceLay.visibility = View.GONE
            }
        }
    }

    /**
     * Loads more questions into the shared questionsList while the user is on its last loaded
     * entry; only the Next listener calls it.
     */
    private fun getQuestions() {

        findViewById<ProgressBar>(R.id.sqd_loadQuestionsProgressBar).visibility = View.VISIBLE
        val apiService = client.create(APIInterface::class.java)

        // Passes the filters stored on questionsList, then the number of questions already held
        // and 30.
        val call = apiService.getQuestions(questionsList.selectedChainsID, questionsList.selectedQuestionType, questionsList.selectedLevel, questionsList.list.size, 30)
        call.enqueue(object : Callback<QuestionResponse> {
            override fun onResponse(call: Call<QuestionResponse>, response: Response<QuestionResponse>) {
                if (response.isSuccessful) {
                    // Only a successful response appends and refreshes totalCount. Next is shown
                    // again below only when a question after this one has been loaded.
                    questionsList.list.addAll(response.body()!!.questionList)
                    // totalCount is replaced with the server's figure, which is what the Next
                    // listener's checks compare against.
                    questionsList.totalCount = response.body()!!.totalRowsCount
                }

                findViewById<ProgressBar>(R.id.sqd_loadQuestionsProgressBar).visibility = View.GONE
                if (questionsList.list.size > position + 1) findViewById<TextView>(R.id.sqd_next).visibility = View.VISIBLE
            }

            // A failed call leaves the list unchanged and Next hidden, shows a toast with the
            // error message and opens ConnectionErrorActivity.
            override fun onFailure(call: Call<QuestionResponse>, t: Throwable) {
                findViewById<ProgressBar>(R.id.sqd_loadQuestionsProgressBar).visibility = View.GONE
                Log.d("thr", t.toString())
                Toast.makeText(this@QuestionViewActivity, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                startActivity(Intent(this@QuestionViewActivity, ConnectionErrorActivity::class.java))
            }

        })
    }
}
