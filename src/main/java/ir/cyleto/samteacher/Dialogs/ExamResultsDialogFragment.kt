/*
 * Records scores for the selected exam, either in a scrolling list or one student at a time
 * through typing, a descriptive-grade seek bar or Persian speech recognition. `onCreateView` seeds
 * the shared `exResultList` with a -1 placeholder per student, while `getExResults` loads stored
 * scores and absences from the server and overwrites the placeholders. In single-student mode the
 * `endSearch` flag decides whether the next input picks a student name (false) or sets that
 * student's score (true); `onResults`, `setScore` and `setDescriptiveScor` move it between the two
 * phases. `sendList` posts every entered or previously stored result, marks the exam as done in
 * `examList`, and on dismissal `onDestroy` reports code 1 to the host.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_URL
import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import ir.cyleto.samteacher.Adapter.ExResult_Adapter
import ir.cyleto.samteacher.Adapter.RollCall_Adapter
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.exResults
import ir.cyleto.samteacher.models.DescriptiveToScore
import ir.cyleto.samteacher.models.descriptive_score
import ir.cyleto.samteacher.models.examList
import ir.cyleto.samteacher.models.scoreToDescriptive
import ir.cyleto.samteacher.models.selectedEX
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.studentsList

import java.util.Calendar
import java.util.TimeZone

import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Top-level list shared with the rest of the package, with one entry per student in
 * `studentsList`; a score of -1 means no score has been entered.
 */
var exResultList = ArrayList<exResults>()

class ExamResultsDialogFragment : DialogFragment(),
    RecognitionListener
{
    // Set only after a successful save; `onDestroy` notifies the host when it is true.
    var result = false

    private lateinit var recycler: RecyclerView
    private lateinit var title: TextView
    private lateinit var adapter: RollCall_Adapter
    private lateinit var buttonsLay: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var rocketAnimation : AnimationDrawable
    lateinit var classTabTargetInterface: IExamHomeworkReturnDialog
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var sp : SpeechRecognizer
    private lateinit var sdl_speech : ImageView
    private lateinit var sdl_ok : ImageView
    private lateinit var st_image : ImageView
    private lateinit var sdl_score : TextView
    private lateinit var sdl_statuse : TextView
    private lateinit var descriptiveScore : TextView
    private lateinit var actv_name: AutoCompleteTextView
    private lateinit var seekbardescriptive : SeekBar
    // Recognition intent built by `recognizeSpeech`; every `startListening` call reuses it.
    var inte = Intent()
    // Display names in the same order as `studentsList`, used as suggestions for the name box.
    var names = ArrayList<String>()
    var selectedST =Students()
    // Index in `studentsList` of the student shown in voice mode; `setStudent` recomputes it, and
    // the next and previous buttons step from it.
    var selectedindex = 0
    // True between `onReadyForSpeech` and `onEndOfSpeech`, so the microphone button knows whether
    // to stop or start listening.
    var listening = false
    // Phase flag: false means the next name or speech input selects a student, and true means it
    // is taken as that student's score.
    var endSearch = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports code 1 to the host when the dialog is destroyed after a successful save.
        if (result){classTabTargetInterface.onReturnDialog(1) }
    }




    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        var inflView = inflater.inflate(R.layout.rollcall_layout, container, false)

        var searchBox = inflView.findViewById<TextView>(R.id.rc_Search)
        var listSwitch = inflView.findViewById<Switch>(R.id.rc_listSwich)
        var sendAbsent = inflView.findViewById<Button>(R.id.rc_save)
         actv_name = inflView.findViewById(R.id.sdl_name)
        sdl_score = inflView.findViewById(R.id.sdl_score)
        sdl_statuse = inflView.findViewById(R.id.sdl_statuse)
        st_image = inflView.findViewById(R.id.sdl_image)
        sdl_speech = inflView.findViewById(R.id.sdl_speech)
        sdl_ok = inflView.findViewById(R.id.sdl_ok)
        seekbardescriptive = inflView.findViewById(R.id.sdl_seekDescrpitive)
        descriptiveScore = inflView.findViewById(R.id.sdl_Descriptive)
        title = inflView.findViewById(R.id.rc_title)
        buttonsLay = inflView.findViewById(R.id.rc_buttons)
        progressBar = inflView.findViewById(R.id.rc_progressBar)
        var sdl_ReName = inflView.findViewById<ImageView>(R.id.sdl_ReName)
        var sdl_REScore = inflView.findViewById<ImageView>(R.id.sdl_ReScore)
        var NextStudent = inflView.findViewById<ImageView>(R.id.sdl_next)
        var PreviewsStudent = inflView.findViewById<ImageView>(R.id.sdl_previews)

        var cancel = inflView.findViewById<Button>(R.id.rc_cancel)
        var voiceLayout = inflView.findViewById<LinearLayout>(R.id.rc_voiceLayout)
        var descriptiveLayout = inflView.findViewById<LinearLayout>(R.id.sdl_descriptiveLay)

        // The request is asynchronous, and its answer is handled on the main thread after this
        // method returns. The seeding of `exResultList` below therefore runs first, and the server
        // scores then overwrite it.
        getExResults()

        listSwitch.isChecked =false
        // Descriptive classes grade with the seek bar and its label, so the numeric score field is
        // hidden.
        if (selectedSchedule!!.sc_IsDescriptive){descriptiveLayout.visibility =View.VISIBLE
            sdl_score.visibility = View.GONE}
        // Resets the shared list to one -1 placeholder per current student, dropping results from
        // any earlier dialog.
        exResultList.clear()
        studentsList.forEach { exResultList.add(
            exResults(
                selectedEX!!.ex_ID,
                it.studentID,
                -1.00,"")
        ) }

        recycler = inflView.findViewById(R.id.rc_RecyclerView)
        linearLayoutManager =  LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false)
        recycler.layoutManager = linearLayoutManager
        recycler.adapter = ExResult_Adapter(studentsList, RollcallMode.EXAM,linearLayoutManager)
        title.text ="ثبت نمرات امتحان (از "+ selectedEX!!.scores+"نمره )"

        listSwitch.setOnCheckedChangeListener(object :CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(p0: CompoundButton?, p1: Boolean) {
                // Voice mode creates a new recognizer each time it is switched on and starts at
                // the student at `selectedindex`, which is 0 on first use.
                if (p1){recycler.visibility = View.GONE
                    voiceLayout.visibility = View.VISIBLE
                    searchBox.visibility = View.GONE
                    recognizeSpeech()
                     selectedST = studentsList[selectedindex]
                    setStudent()
                }else{recycler.adapter = ExResult_Adapter(studentsList,
                    RollcallMode.EXAM,linearLayoutManager)

                    recycler.visibility = View.VISIBLE
                    voiceLayout.visibility = View.GONE
                    searchBox.visibility = View.VISIBLE}
            }
        })


        var textWatcher = object :TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                var STsearched = ArrayList<Students>()
                studentsList.forEach {
                    // The search text is matched literally as a substring of each last name, so
                    // regex characters typed by the user have no special meaning.
                    if (searchBox.text.toString().toRegex(RegexOption.LITERAL).containsMatchIn(it.lastName)){
                        STsearched.add(it)
                    }
                }
                recycler.adapter =   ExResult_Adapter(STsearched,
                    RollcallMode.EXAM,linearLayoutManager)

            }
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        }
        searchBox.addTextChangedListener(textWatcher)


        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dismiss()
            }
        })


        sendAbsent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Only entries with a score or an existing server record are sent, so an empty
                // list means nothing was entered.
                val params = fillExResultList().toList()
                if (params.size > 0) {
                    sendList(params,"post/exresults.php" )
                }else {   Toast.makeText(context,"هیچ نمره ای وارد نشده است", Toast.LENGTH_LONG).show()
                }
            }
        })


        studentsList.forEach { names.add(it.firstName + "  "+ it.lastName) }

        // Suggestion adapter over `names`; picking a suggestion is handled by the item listener
        // below.
        var adopter =  ArrayAdapter(context!!, android.R.layout.select_dialog_item, names)
        actv_name.setAdapter(adopter)

        sdl_speech.isActivated = true
        actv_name.requestFocus()

        sdl_speech.setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
                // While listening, a tap stops recognition and restores the idle icon. When idle,
                // a tap in the name phase first clears the name and score, then starts listening.
                if (listening) {
                    sp.stopListening()
                    rocketAnimation.stop()
                    sdl_speech.setImageResource(R.drawable.microphoneoff)
                    listening = false}
                else {
                    if (!endSearch) {
                        sdl_score.text = null
                        actv_name.text = null
                        actv_name.requestFocus()
                    }
                    sp.startListening(inte)
                }
            }
        })


        // Picks the last student whose last name and first name both occur, as regex matches, in
        // the chosen suggestion text. It then switches to the score phase and listens for a score;
        // the `!!` throws if no student matches.
        actv_name.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->

            selectedST = studentsList.lastOrNull{(
                    it.lastName.toRegex().containsMatchIn(actv_name.adapter.getItem(position).toString())
                    && it.firstName.toRegex().containsMatchIn(actv_name.adapter.getItem(position).toString())
                    )}!!
            setStudent()
            sdl_score.requestFocus()
            endSearch = true
            sp.startListening( inte)
        }




        sdl_score.setOnKeyListener (object : View.OnKeyListener{
            override fun onKey(p0: View?, keyCode: Int, p2: KeyEvent?) :Boolean{
                var result = false
                endSearch = true
                    when(keyCode){
                        // Only Enter is consumed; every other key returns false so the view still
                        // handles it.
                        KeyEvent.KEYCODE_ENTER-> {
                            // Enter commits the typed score through `setScore`; `endSearch` was
                            // just set to true, so the text is always parsed as a score.
                            setScore(sdl_score.text.toString())
                            result= true
                        }

                    }
                return result
            }
        } )


        sdl_ReName.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                endSearch = false
                actv_name.setText("")
                st_image.setImageResource(R.drawable.person)
                actv_name.requestFocus()
                sp.startListening(inte)
            }
        })

        sdl_REScore.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                endSearch = true
                sdl_score.text = ""
                sdl_score.requestFocus()
                sp.startListening(inte)
            }
        })

        NextStudent.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // `setStudent` disables this button on the last student, which keeps
                // `selectedindex + 1` within the list.
                selectedST = studentsList[selectedindex+1]
                setStudent()
            }
        })

        PreviewsStudent.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Disabled on the first student by `setStudent`, so the index never goes below 0.
                selectedST = studentsList[selectedindex-1]
                setStudent()
            }
        })
        seekbardescriptive.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // Only user drags count; progress set from code in `setStudent` or
                // `setDescriptiveScor` does not write a score here.
                if (p2){
                    // Converts the seek position to a stored score with `DescriptiveToScore` and
                    // returns to the name phase. A success message is shown only for positions
                    // above 0.
                    exResultList.lastOrNull{it.studentID == selectedST.studentID}!!.score =  DescriptiveToScore(p1)
                    sdl_ok.visibility = View.VISIBLE
                    if (p1 >0 ){sdl_statuse.text =
                        "نمره "+ actv_name.text+" : '"+ descriptive_score[p1]+"' ثبت شد"+
                            "\n"+"برای جستجوی نفر بعد میکروفن را لمس کنید"
                }
                    endSearch = false
                descriptiveScore.text = descriptive_score[p1]}
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })
        return inflView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A host that does not implement `IExamHomeworkReturnDialog` makes the cast fail
            // silently, leaving `classTabTargetInterface` uninitialized.
            classTabTargetInterface = context as IExamHomeworkReturnDialog
        } catch (e: Exception) {
        }
    }


    // Shows `selectedST`: it loads the photo named after the student ID, fills the name, and shows
    // the stored score. It then recomputes `selectedindex` and enables the next and previous
    // buttons only where a neighbour exists.
    private fun setStudent(){
        Glide.with(requireView().context).load("${BASE_USER_PIC_URL}"+
                selectedST.studentID+".jpg")
            .centerCrop()
            .placeholder(R.drawable.user).into(st_image)

        actv_name.setText(selectedST.firstName+ "  "+selectedST.lastName)
       val exscore = exResultList.lastOrNull{it.studentID == selectedST.studentID}!!.score
        // Only scores above zero are displayed, so both the -1 placeholder and a score of 0 leave
        // the fields empty. In descriptive mode the score is mapped back to a seek-bar position
        // and its label.
        if (exscore > 0)
        { if (selectedSchedule!!.sc_IsDescriptive){
            val dsc = scoreToDescriptive(exscore)
            seekbardescriptive.progress = dsc
            descriptiveScore.text = descriptive_score[dsc]
        }else  sdl_score.text =exscore.toString() }
        else  {

            sdl_score.text =""
            seekbardescriptive.progress = 0
            descriptiveScore.text =""
        }


        selectedindex = studentsList.indexOf(selectedST)
        requireView().findViewById<ImageView>(R.id.sdl_next).isEnabled = selectedindex < studentsList.size-1
        requireView().findViewById<ImageView>(R.id.sdl_previews).isEnabled = selectedindex > 0
        sdl_score.requestFocus()
        actv_name.dismissDropDown()
    }

 


 // Builds one JSON object per result that has a score above -1 or a server record ID above 0. Each
 // object adds school, class, lesson and the current time from `Date.toString` in the default time
 // zone.
 private fun fillExResultList(): ArrayList<JSONObject> {
    var retValue = ArrayList<JSONObject>()

     val c: Calendar = Calendar.getInstance(TimeZone.getDefault())
     val nowDatex: String = c.time.toString()

    exResultList.forEach {

        // An entry with a server record is included even with no score, so a stored result is
        // always sent back.
        if (it.score > -1|| it.r_id > 0 ){
        var param = it.toParams()
            param.put("schoolID", selectedSchedule!!.classRoom.sc_ID)
           param.put("classID", selectedSchedule!!.classRoom.cl_ID)
           param.put("lessonID", selectedSchedule!!.le_ID)
          param.put("resultDate", nowDatex)
    retValue.add(param) }
    }
    return retValue
    }

    private fun getExResults(){

    val queue = Volley.newRequestQueue(context)
        // Packs the exam date as a number of the form YYYYMMDD; for example, month 3 and day 9 add
        // 309, giving "…0309".
        val datestring =  (  selectedEX!!.ex_examDate.grgYear*10000+
        selectedEX!!.ex_examDate.grgMonth*100+  selectedEX!!.ex_examDate.grgDay).toString()
    val url = "${BASE_URL}examresult.php?i="+selectedEX!!.ex_ID +
            "&d=" +datestring+"&t="+selectedSchedule!!.scd_TimeNum

    // The GET reply must hold two arrays: "absents", whose student IDs mark students absent from
    // the exam, and "t_exr", which holds stored results.
    val storedResultsRequest = StringRequest(Request.Method.GET, url,
                            Response.Listener<String> { response ->
                                var strResp = response.toString()
                                val jsonObj = JSONObject(strResp)

                                val exAbsentsArray = jsonObj.getJSONArray("absents")
                                // Every student is first marked present, so only the IDs in
                                // "absents" end up absent.
                                studentsList.forEach { it.examPresent = true }

                                for (i in 0 until exAbsentsArray.length()) {
                                    var destination = studentsList.filter { (it.studentID == exAbsentsArray.getJSONObject(i).getString("studentID")) }
                                    if (destination.size > 0) {
                                        studentsList.lastOrNull {
                                            (it.studentID ==
                                                    exAbsentsArray.getJSONObject(i).getString("studentID"))
                                        }!!.examPresent = false
                                    }
                                }


                               val exrArray = jsonObj.getJSONArray("t_exr")
                                for (i in 0 until exrArray.length()) {

                                    val jsonInner = exrArray.getJSONObject(i)

                                    val exIndex = exResultList.indexOfLast { it.studentID == jsonInner.getString("studentID") }
                                    // A score of a student no longer in this class is skipped.
                                    if (exIndex < 0) continue

                                    // Copies the stored score, record ID and description into the
                                    // matching placeholder, so `fillExResultList` later sends this
                                    // record as an update.
                                    exResultList[exIndex].score = jsonInner.getDouble("score")
                                    exResultList[exIndex].r_id= jsonInner.getInt("id")
                                    exResultList[exIndex].descripte= jsonInner.getString("descripte")
                                }
                                recycler.adapter =   ExResult_Adapter(studentsList,
                                    RollcallMode.EXAM,linearLayoutManager)
                            },
                            Response.ErrorListener { error ->
                                if (!isAdded) return@ErrorListener
                                Toast.makeText(context,"خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                                context!!.startActivity(
                                    Intent(
                                        context,
                                        ConnectionErrorActivity::class.java
                                    )
                                )
                            }
                        )
            queue.add(storedResultsRequest)
    }
    // Posts all results as one JSON array to `BASE_URL` + `url`. The buttons are hidden while the
    // request runs and shown again after any reply.
    private fun sendList(params : List<JSONObject>, url : String ) {
        buttonsLay.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val par = JSONArray()
        for (item in params) par.put(item)
        val fullUrl = "${BASE_URL}" + url

        val saveRequest = JsonArrayRequest(Request.Method.POST, fullUrl, par,
            Response.Listener<JSONArray> { response ->
                try {

                    // On success the exam is marked done in the shared `examList` and the dialog
                    // closes, which triggers the host callback in `onDestroy`.
                    val i = examList.indexOfLast{ it.ex_ID == selectedEX!!.ex_ID}
                    examList[i].isExamed = true
                    result = true
                        dismiss()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }, Response.ErrorListener { error ->
                // A failure that lands after the dialog was closed is let go.
                if (!isAdded) return@ErrorListener
                Toast.makeText(context, "خطا در اتصال به اینترنت" + error, Toast.LENGTH_LONG).show()
                context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java) )
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            })

        // Sets a 5-second timeout with one retry.
        saveRequest.retryPolicy = DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        val requestQ = Volley.newRequestQueue(context)

        requestQ.add(saveRequest)
    }




    // Parses text only in the score phase. Text without a dot becomes an integer; otherwise the
    // dot is removed and the result is divided by ten to the number of decimals. For example,
    // "17.25" gives 1725 / 10^(5-2-1) = 17.25, and "17.5" gives 175 / 10 = 17.5.
    private fun setScore(s : String){
        if (endSearch){
            try {   var scor = 0.00
            if (!s.contains(".")) {scor= Integer.parseInt(s).toDouble()}
            else {   scor=  (Integer.parseInt(s.replace(".","") ).toDouble()  / (10.00.pow(s.length - s.indexOf(".") -1)))                }
        sdl_score.text = scor.toString()

            // Values above -1 are stored and move the flow back to the name phase, because -1 is
            // the "no score" marker; -1 and lower are rejected.
            if (scor > -1){

                exResultList.lastOrNull{it.studentID == selectedST.studentID}!!.score = scor
                    sdl_ok.visibility = View.VISIBLE
                    sdl_statuse.text = "نمره "+ actv_name.text+" : " +  scor.toString() + " ثبت شد"+
                        "\n"+"برای جستجوی نفر بعد میکروفن را لمس کنید"
                    endSearch = false

        }else{  sdl_statuse.text = "نمره وارد شده معتبر نیست"+
                "\n"+"برای ورود دوباره نمره میکروفن را لمس کنید"
        }}catch (e: Exception){
            sdl_statuse.text = "نمره وارد شده معتبر نیست"+
                    "\n"+"برای ورود دوباره نمره میکروفن را لمس کنید"
            endSearch = true
        }
        }
    }


    private fun recognizeSpeech()
    {
        // `setRecognitionListener(this)` routes all recognizer callbacks to this fragment.
        // `putExtra` replaces the value of a repeated key, so the language model ends up as web
        // search.
        sp = SpeechRecognizer.createSpeechRecognizer(context)
         inte = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        inte.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,"fa")
        inte.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,context!!.packageName)
        inte.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH)
        inte.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,context!!.packageName)
        // Only one candidate is requested, so `onResults` reads just index 0.
        inte.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,1)
        sp.setRecognitionListener(this)
    }



      // In the score phase it clears the name and listens again; in the name phase it does
      // nothing.
      fun gonext()
    {
        if (endSearch) {
            actv_name.requestFocus()
            actv_name.text = null
            sp.startListening(inte)
        }
    }
    // Replaces the microphone icon with the animated background and hides the success mark while
    // listening.
    override fun onReadyForSpeech(p0: Bundle?) {

        sdl_statuse.text =
            getString(R.string.sayAnything)+" \n "+
                    getString(R.string.toStopSpeech)
        sdl_speech.setImageResource(0)
        sdl_speech.setBackgroundResource(R.drawable.voiceanim)
        rocketAnimation = sdl_speech.background as AnimationDrawable
        rocketAnimation.start()
        listening = true
        sdl_ok.visibility = View.GONE
    }

    override fun onRmsChanged(p0: Float) {
        // Stores the latest sound level in the status view's tag; the view does not display it.
        sdl_statuse.setTag(p0)
    }

    override fun onBufferReceived(p0: ByteArray?) {
        TODO("not implemented")
    }
    override fun onPartialResults(p0: Bundle?) {
        TODO("not implemented")
    }
    override fun onEvent(p0: Int, p1: Bundle?) {
        TODO("not implemented")
    }
    override fun onBeginningOfSpeech() {
        sdl_statuse.text = getString(R.string.listening)
    }
    // Stops the animation and restores the idle icon; `listening` goes false, so the next tap
    // starts a new session.
    override fun onEndOfSpeech() {
        sdl_statuse.text =
            getString(R.string.endSpeech) + " \n "+
                    getString(R.string.startSpeech)
        rocketAnimation.stop()
        sdl_speech.setBackgroundResource(R.drawable.microphoneoff)
        listening = false
    }
    override fun onError(error: Int) {
        // No match gets its own "try again" message. Every other error shows the generic
        // end-of-speech text.
        if (error == SpeechRecognizer.ERROR_NO_MATCH)  { sdl_statuse.text =
            getString(R.string.noSpeech)+" \n "+
                    getString(R.string.trySpeechAgain) }
        else {sdl_statuse.text = getString(R.string.endSpeech) + " \n "+getString(R.string.startSpeech) }
    }

    // In the score phase the recognized text becomes the score, either as a descriptive label or
    // as a number. A student ID of one character or less is treated as no student chosen.
    override fun onResults(p0: Bundle?) {
        val r = p0!!.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)

        if (endSearch){
            sdl_score.requestFocus()
            if (selectedST.studentID.length > 1)
            {   if (selectedSchedule!!.sc_IsDescriptive) {setDescriptiveScor(r!![0])
            }else{
                sdl_score.text = r!![0]
                setScore(r[0])
            }}
             else{
                sdl_statuse.text = "نام انتخابی در لیست وجود ندارد"+
                        "\n"+"برای جستجوی دوباره میکروفن را لمس کنید"
                actv_name.requestFocus()
            }
        }
        else{
            actv_name.setText(r!![0])

                // The recognized text is used as a regex against last names, and only a single
                // match selects a student. For example, if two last names contain the spoken word,
                // nothing is selected and the error message is shown.
                val tmp = studentsList.filter {((r[0]).toRegex().containsMatchIn(it.lastName)) }
                 if (tmp.size == 1){
                     selectedST =   studentsList.lastOrNull{
                            ( (r[0]).toRegex().containsMatchIn(it.lastName)) }!!
                        setStudent()
                     endSearch =true
                     // After a name is found, listening restarts at once so the user can say the
                     // score.
                     sp.startListening( inte)
                     return
                 }

            sdl_statuse.text = "نام انتخابی در لیست وجود ندارد\n"+"برای جستجوی دوباره میکروفن را لمس کنید"
        }
    }


    // Accepts the spoken text only when it exactly equals one descriptive label. It then sets the
    // label, the seek bar, the stored score and the success message, and returns to the name
    // phase. With no match nothing changes and the score phase stays active.
    private fun setDescriptiveScor(input:String){
          val tmp = descriptive_score.filter { it == input }
               if (tmp.size == 1){
                   val index = descriptive_score.indexOfLast{ it == input }
                   descriptiveScore.text = tmp[0]
                   seekbardescriptive.progress = index
                   endSearch = false
                   exResultList.lastOrNull{it.studentID == selectedST.studentID}!!.score = DescriptiveToScore(
                       index
                   )
                   sdl_ok.visibility = View.VISIBLE
                   sdl_statuse.text =
                       "نمره "+ actv_name.text+" : '"+ descriptive_score[index]+"' ثبت شد"+
                               "\n"+"برای جستجوی نفر بعد میکروفن را لمس کنید"
                   return
            }
    }

}
