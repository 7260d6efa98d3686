/*
 * Lets a teacher enter final scores for the students in the shared studentsList, either by editing
 * the list or through a voice mode, and then posts them to the server. Each student's
 * finalscore.score holds the entered value, and any value above -1.0 counts as entered. The list,
 * the voice mode and the descriptive seek bar all write to that field. In voice mode, endSearch
 * decides what a speech result means: false treats it as a student name, and true treats it as a
 * score. A name that matches exactly one last name selects that student through setStudent and
 * restarts listening, and setScore or setDescriptiveScor then records the score and clears the
 * flag. Saving posts every entered score, totals them into selectedScoreList on success and resets
 * each score to -1.0.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_URL
import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import ir.cyleto.samteacher.Adapter.ExResult_Adapter
import ir.cyleto.samteacher.models.DescriptiveToScore
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.descriptive_score
import ir.cyleto.samteacher.models.scoreToDescriptive
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.selectedScoreList
import ir.cyleto.samteacher.models.selectedStudent
import ir.cyleto.samteacher.models.studentsList

import kotlinx.android.synthetic.main.send__score_list_layout.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Send_ScoreList_Activity : AppCompatActivity() , RecognitionListener {


    /**
     * Index into studentsList of the student shown in voice mode. setStudent keeps it in step, and
     * the next and previous buttons move it by one.
     */
    var selectedindex = 0
    /**
     * Only assigned in recognizeSpeech, which runs when the mode switch is turned on, so every
     * startListening call relies on that having happened first.
     */
    private lateinit var sp: SpeechRecognizer
    /**
     * True between onReadyForSpeech and the end of speech or a manual stop. The microphone button
     * reads it to choose between stopping and starting.
     */
    var listening = false
    /**
     * False means the next speech result is a name search, and true means it is a score for
     * selectedStudent.
     */
    var endSearch = false
    /**
     * Only assigned in onReadyForSpeech, so stopping it needs at least one recognition session to
     * have become ready.
     */
    private lateinit var rocketAnimation: AnimationDrawable
    /**
     * Holds "first  last" (two spaces) for each student, in studentsList order, as the suggestion
     * source for the name field.
     */
    var names = ArrayList<String>()
    //------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.send__score_list_layout)
        // Focus starts on the mode switch rather than on one of the text fields.
        ssl_listSwich.requestFocus()
      ssl_title.text = "ارسال لیست نمرات ${selectedScoreList.listName} ${selectedScoreList.lessonname} ${selectedScoreList .classname}"

        ssl_RecyclerView.layoutManager = LinearLayoutManager(this)
        ssl_RecyclerView.adapter = ExResult_Adapter(studentsList,
            RollcallMode.SCORELIST,
            LinearLayoutManager(this)
        )

        for (s in studentsList){names.add("${s.firstName}  ${s.lastName}")}

        ssl_name.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.select_dialog_item,
                names
            )
        )

        // Descriptive schedules are graded with the seek bar, so the numeric field and the average
        // import are hidden. The !! throws if no schedule is selected.
        if (selectedSchedule!!.sc_IsDescriptive){
            ssl_score.visibility = View.GONE
            ssl_descriptiveLay.visibility = View.VISIBLE
            ssl_importAVGs.visibility = View.GONE
        }
        ssl_importAVGs.setOnClickListener {
            // When the list already has registered scores, the teacher chooses how averages are
            // applied. The positive button overwrites every student whose avg is above 0. The
            // negative button fills only students with no score yet (score below 0). The neutral
            // button does nothing. A student with avg 0 always keeps their score.
            if (selectedScoreList.registered>0){
                val db = AlertDialog.Builder(this)
                db.setTitle(getString(R.string.importAVGAlert))
                db.setMessage(getString(R.string.importAVGAlertMessage))
                db.setPositiveButton("بله") { _, _ ->
                    for (st in studentsList){
                        if (st.avg>0) st.finalscore.score = st.avg.toDouble()
                    }
                    ssl_RecyclerView.adapter!!.notifyDataSetChanged()
                }
                db.setNegativeButton("خیر") { _, _ ->
                    for (st in studentsList){
                        if (st.avg>0 && st.finalscore.score<0) st.finalscore.score = st.avg.toDouble()
                    }
                    ssl_RecyclerView.adapter!!.notifyDataSetChanged()
                }
                db.setNeutralButton("انصراف"){dialog, _ ->
                    dialog.dismiss()
                }
                db.create().show()

            }else{
                for (st in studentsList){
                    if (st.avg>0){st.finalscore.score = st.avg.toDouble()} }
            }

            // show() does not block, so this adapter is rebuilt before the dialog is answered, and
            // the button handlers refresh this new adapter.
            ssl_RecyclerView.adapter = ExResult_Adapter(studentsList,
                RollcallMode.SCORELIST,
                LinearLayoutManager(this)
            ) }

        ssl_Search.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                var searched = ArrayList<Students>()
                for (item in studentsList){
                    // The typed text is looked for, as typed, in last names only. Empty text matches
                    // everyone.
                    if (item.lastName.contains(ssl_Search.text.toString())){searched.add(item) } }
                // Each keystroke replaces the adapter with one over the filtered list.
                // studentsList itself is left unchanged.
                ssl_RecyclerView.adapter = ExResult_Adapter(searched,
                    RollcallMode.SCORELIST,
                    LinearLayoutManager(this@Send_ScoreList_Activity)
                ) }
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {}
            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {} })

        ssl_cancel.setOnClickListener { finish() }

        ssl_listSwich.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked){
                ssl_RecyclerView.visibility = View.GONE
                ssl_voiceLayout.visibility = View.VISIBLE
                ssl_Search.visibility = View.GONE
                ssl_importAVGs.visibility = View.GONE
                // A new recognizer and intent are built each time voice mode is entered. The
                // student at selectedindex is then shown.
                recognizeSpeech()
                setStudent(selectedindex)
            }else{
                ssl_importAVGs.visibility = View.VISIBLE
                ssl_RecyclerView.visibility = View.VISIBLE
                ssl_voiceLayout.visibility = View.GONE
                ssl_Search.visibility = View.VISIBLE } }

        ssl_speech.setOnClickListener {
            if (listening){
                sp.stopListening()
                rocketAnimation.stop()
                ssl_speech.setBackgroundResource(R.drawable.microphoneoff)
                listening = false
            }else{
                // Starting a fresh name search clears both fields. While a score is awaited
                // (endSearch true), the chosen name stays in place.
                if (!endSearch) {
                    ssl_score.setText(null)
                    ssl_name.setText(null)
                    ssl_name.requestFocus()
                }
                sp.startListening(inte) } }

        // The clicked suggestion is matched against each student's names, used as regex patterns.
        // When several students match, findLast picks the last one, and the !! throws if none
        // match. Listening then restarts for the score.
        ssl_name.setOnItemClickListener { _, _, i, _ ->
            selectedStudent = studentsList.findLast { st -> Regex(st.lastName)
                .containsMatchIn(ssl_name.adapter.getItem(i).toString()) &&
                        Regex(st.firstName).containsMatchIn(ssl_name.adapter.getItem(i).toString()) }!!
            setStudent(studentsList.indexOf(selectedStudent))
            ssl_score.requestFocus()
            endSearch = true
            sp.startListening(inte) }

        // Any key moves to the score phase. Only Enter is consumed, and it parses the typed score.
        ssl_score.setOnKeyListener { _, keyCode, _ ->
            endSearch = true
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                setScore(ssl_score.text.toString())
                true
            }
            else
                false }

        // Goes back to the name phase with an empty name and the placeholder picture, and listens
        // again.
        ssl_ReName.setOnClickListener {
            endSearch = false
            ssl_name.text.clear()
            ssl_image.setImageResource(R.drawable.person)
            ssl_name.requestFocus()
            sp.startListening(inte) }

        // Stays in the score phase, clears the old score and listens again.
        ssl_ReScore.setOnClickListener {
            endSearch = true
             ssl_score.text.clear()
            ssl_score.requestFocus()
            sp.startListening(inte) }

        // setStudent disables these buttons at the list ends, which keeps the index in range.
        ssl_next.setOnClickListener {
            setStudent(selectedindex+1) }

        ssl_previews.setOnClickListener {
            setStudent(selectedindex-1) }


        ssl_save.setOnClickListener {
            var jsonlist= ArrayList<JSONObject>()
            // Only scores above -1.0 are sent. For scores -1.0, 15.0 and 0.0, two objects are
            // sent, because 0.0 counts as entered.
            for (st in studentsList){ if (st.finalscore.score>-1.0){jsonlist.add(st.finalscore.toParams())}}
            if (jsonlist.size>0) {sendList(jsonlist.toList())}
            else {
                Toast.makeText(this, "هیچ نمره ای وارد  نشده است", Toast.LENGTH_LONG).show()
            }
        }
        ssl_seekDescrpitive.setOnSeekBarChangeListener(object :SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(
                p0: SeekBar?,
                i: Int,
                fromUser: Boolean
            ) {
               // Only user drags record a score. Changes made in code, such as setStudent setting
               // progress, are ignored.
               if (fromUser){
                   // The seek position is turned into a stored score through DescriptiveToScore.
                   // Position 0 still stores a value but shows no confirmation message.
                   selectedStudent.finalscore.score = DescriptiveToScore(i)
                   ssl_ok.visibility = View.VISIBLE
                   if (i > 0 ){
                       ssl_statuse.text = "نمره ${ssl_name.text} : '${descriptive_score[i]}' ثبت شد\n" +
                                      "برای جستجوی نفر بعد میکروفن را لمس کنید"
                   }
                   // A descriptive grade completes this student, so the next speech result is
                   // treated as a name again.
                   endSearch = false
                   ssl_Descriptive.text = descriptive_score[i]
                }
            }
            override fun onStartTrackingTouch(p0: SeekBar?) {}
            override fun onStopTrackingTouch(p0: SeekBar?) {}
        })
    }
    //------------------------------------------------------------
    var inte = Intent()
    @SuppressLint("SetTextI18n")
    fun recognizeSpeech() {
        ssl_speech.isActivated = true
        sp = SpeechRecognizer.createSpeechRecognizer(this)
        inte = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        // Extras are keyed, so the later puts for EXTRA_LANGUAGE_MODEL and EXTRA_CALLING_PACKAGE
        // replace these. The model sent is LANGUAGE_MODEL_WEB_SEARCH.
        inte.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "fa")
        inte.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.packageName)
        inte.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        inte.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.packageName)
        // Only one result is asked for, which is why onResults reads index 0 only.
        inte.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        sp.setRecognitionListener(this) }
    //----------------------------------------------------------------------
    fun setStudent(index: Int) {
        selectedStudent = studentsList[index]
        selectedindex = index
        Glide.with(this).load("${BASE_USER_PIC_URL}${selectedStudent.studentID}.jpg")
            .centerCrop().placeholder(R.drawable.user).into(ssl_image)
        ssl_name.setText("${selectedStudent.firstName}  ${selectedStudent.lastName}")
        if (selectedStudent.finalscore.score>-1.0) {
            if (selectedSchedule!!.sc_IsDescriptive){
                // scoreToDescriptive maps the stored number back to a seek position and an index
                // into descriptive_score.
                val dsc = scoreToDescriptive(selectedStudent.finalscore.score)
                ssl_seekDescrpitive.progress = dsc
                ssl_Descriptive.text = descriptive_score[dsc]
            }
            else{ssl_score.setText("${selectedStudent.finalscore.score}") }}
        else {
           ssl_score.text.clear()
            ssl_seekDescrpitive.progress = 0
            ssl_Descriptive.text = ""
        }
        ssl_next.isEnabled = selectedindex < studentsList.size - 1
        ssl_previews.isEnabled = selectedindex > 0
        ssl_score.requestFocus()
        // Setting text on the name field can open its suggestion list, so the list is closed here.
        ssl_name.dismissDropDown()
    }
    //-----------------------------------------------------
    @SuppressLint("SetTextI18n")
    fun setScore(s: String) {
        // A decimal like "12.5" is read as 125 divided by 10 per digit after the dot
        if (endSearch){ try {
            val score = if (!s.contains("."))  {s.toInt().toDouble()}
            else{ val digits = s.replace(".","").toInt().toDouble()
                var divisor = 1
                for (i in 1..s.length-(s.indexOf(".")+1)){divisor *= 10}
                digits / divisor.toDouble() }
            // Writes back the parsed value, so "15" becomes "15.0".
            ssl_score.setText("$score")
            // The only check is this lower bound: 0 is accepted and -1 is rejected. A rejected
            // value leaves endSearch true.
            if (score > -1.0 ){
                selectedStudent.finalscore.score = score
                ssl_ok.visibility = View.VISIBLE
                ssl_statuse.text = "نمره ${ssl_name.text} : $score ثبت شد\n" +
                                "برای جستجوی نفر بعد میکروفن را لمس کنید"
                endSearch = false }
            else{
                ssl_statuse.text = "نمره وارد شده معتبر نیست\n" +
                            "برای ورود دوباره نمره میکروفن را لمس کنید"   } }
             catch (e:Exception){
                ssl_statuse.text = "نمره وارد شده معتبر نیست\n" +
                            "برای ورود دوباره نمره میکروفن را لمس کنید"
                endSearch = true } }  }
    //----------------------------------------------------------------
    override fun onReadyForSpeech(p0: Bundle?) {
        ssl_statuse.text = "${getString(R.string.sayAnything)} \n ${getString(R.string.toStopSpeech)}"
        ssl_speech.setBackgroundResource(R.drawable.voiceanim)
        rocketAnimation = ssl_speech.background as AnimationDrawable
        rocketAnimation.start()
        listening = true
        ssl_ok.visibility = View.GONE
    }
    //-----------------------------------
    override fun onRmsChanged(p0: Float) {
        // The sound level is only kept in the view's tag and is not shown.
        ssl_statuse.tag = p0
    }

    override fun onBufferReceived(p0: ByteArray?) {
       TODO("not implemented")
    }
    //-----------------------------------
    override fun onPartialResults(p0: Bundle?) {
        TODO("not implemented")
    }

    override fun onEvent(p0: Int, p1: Bundle?) {
        TODO("not implemented")
    }
    //------------------------------------
    override fun onBeginningOfSpeech() {
       ssl_statuse.text = getString(R.string.listening)
    }
    //-------------------------------------
    override fun onEndOfSpeech() {
       ssl_statuse.text = "${getString(R.string.endSpeech)} \n ${getString(R.string.startSpeech)}"
        rocketAnimation.stop()
        ssl_speech.setBackgroundResource(R.drawable.microphoneoff)
        listening = false
    }
    //-----------------------------------
    override fun onError(p0: Int) {
        // Only ERROR_NO_MATCH gets its own message. All other errors show the end-of-speech
        // prompt.
        if (p0 == SpeechRecognizer.ERROR_NO_MATCH){
          ssl_statuse.text = "${getString(R.string.noSpeech)} \n ${getString(R.string.trySpeechAgain)}" }
        else{ ssl_statuse.text = "${getString(R.string.endSpeech)} \n ${getString(R.string.startSpeech)}" } }
    //-----------------------------------
    @SuppressLint("SetTextI18n")
    override fun onResults(p0: Bundle?) {
        val r = p0!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        // In the name phase, the spoken text is used as a regex against last names and must match
        // exactly one student. With zero or several matches, a not-found message is shown and the
        // phase does not change.
        if (!endSearch){
            ssl_name.setText(r!![0])
            val searched = studentsList.filter { st -> Regex(r[0]).containsMatchIn (st.lastName) }

            if (searched.size == 1){
                // This repeats the same predicate, so it picks the single student counted above.
                selectedStudent = studentsList.findLast { st -> Regex(r[0]).containsMatchIn(st.lastName)}!!
                setStudent(studentsList.indexOf(selectedStudent))
                endSearch = true
                // Listening restarts straight away so the teacher can say the score.
                sp.startListening(inte)
            }
            else {
                ssl_statuse.text = "نام انتخابی در لیست وجود ندارد\n" +
                       "برای جستجوی دوباره میکروفن را لمس کنید" }
        }else{
            ssl_score.requestFocus()
            // A studentID of one character or less is treated as no student selected, so a name
            // search is asked for instead.
            if (selectedStudent.studentID.length>1){
                if (selectedSchedule!!.sc_IsDescriptive) setDescriptiveScor(r!![0])
                else{
                    ssl_score.setText(r!![0])
                    setScore(r[0])
                }
            }
            else{
                ssl_statuse.text = "نام انتخابی در لیست وجود ندارد\n" +
                            "برای جستجوی دوباره میکروفن را لمس کنید"
                ssl_name.requestFocus()
            } } }


    /**
     * Records a spoken descriptive grade only when it exactly equals one entry of
     * descriptive_score. That entry's index sets the seek bar and is turned into a score. With no
     * match, nothing changes and endSearch stays true.
     */
    fun setDescriptiveScor(input: String) {
        val listed = descriptive_score.filter {it == input}

        if (listed.size == 1){
            val index = descriptive_score.lastIndexOf(input)
            ssl_Descriptive.text = listed [0]
            ssl_seekDescrpitive.progress = index
            endSearch = false
            selectedStudent.finalscore.score = DescriptiveToScore(index)
            ssl_ok.visibility = View.VISIBLE
            ssl_statuse.text = "نمره ${ssl_name.text} : '${descriptive_score[index]}' ثبت شد\n" +
                    "برای جستجوی نفر بعد میکروفن را لمس کنید"
        }

    }
    //-----------------------------------
    fun sendList(list: List<JSONObject>){
        // The buttons are hidden while the request is pending, and both callbacks restore them.
        ssl_progressBar .visibility = View.VISIBLE
        ssl_buttons.visibility = View.GONE
        val par = JSONArray()
        for (item in list) par.put(item)
        val url = "${BASE_URL}post/finalscore.php"
        // The body is a JSON array of the score objects. The response array itself is not read.
        val request = JsonArrayRequest(
            Request.Method.POST, url, par, Response.Listener { response: JSONArray ->
                try {

                    // Totals are rebuilt from the entered scores. For scores 15, 18 and one unset,
                    // sumScores is 33, registered is 2 and avgScores is 16.5. Every score is then
                    // reset to -1.0 before the activity closes.
                    selectedScoreList.sumScores=0.0
                    selectedScoreList.registered=0
                    for (student in studentsList){
                        if (student.finalscore.score>-1.0){
                            selectedScoreList.sumScores += student.finalscore.score
                            selectedScoreList.registered += 1
                        }
                        student.finalscore.score = -1.0 }
                    selectedScoreList.avgScores = selectedScoreList.sumScores/selectedScoreList.registered
                    finish() } catch (e: JSONException) {
                    e.printStackTrace() }
                ssl_progressBar .visibility = View.GONE
                ssl_buttons.visibility = View.VISIBLE
            },
            Response.ErrorListener { error ->
                ssl_progressBar .visibility = View.GONE
                ssl_buttons.visibility = View.VISIBLE
                Toast.makeText(this, "خطا در اتصال به اینترنت$error", Toast.LENGTH_LONG).show()
                startActivity(Intent(this, ConnectionErrorActivity::class.java))
            })
        // Sets a 5-second initial timeout and Volley's default retry count.
        request.retryPolicy = DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f)
        // Each save creates its own request queue.
        val requestQ = Volley.newRequestQueue(this)
        requestQ.add(request)

    }


}
