/*
 * A RecyclerView adapter that shows one row per student so exam results can be entered or
 * reviewed, either as a number or as a descriptive grade picked on a seek bar, depending on
 * `selectedSchedule.sc_IsDescriptive`. `onBindViewHolder` picks `bindExam` or `bindScoreList` from
 * the fixed mode. In EXAM mode, edits go into the shared `exResultList` entry matched by
 * `studentID`. In SCORELIST mode, edits go into the student's own `finalscore`. Holders are
 * recycled, so every bind resets the texts and visibilities and re-registers its listeners, and
 * the description watcher is kept so it can be detached first.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.cyleto.samteacher.Dialogs.exResultList
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.DescriptiveToScore
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.descriptive_score
import ir.cyleto.samteacher.models.scoreToDescriptive
import ir.cyleto.samteacher.models.selectedSchedule

import kotlinx.android.synthetic.main.exresult_item_layout.view.*

import java.util.ArrayList

/**
 * Rows map one-to-one onto `grad`, and the single `mode` given here decides how every row is
 * bound.
 */
class ExResult_Adapter(
    private val grad: ArrayList<Students>,
    private val mode: RollcallMode,
    private val lm: LinearLayoutManager
) : RecyclerView.Adapter<ExResult_Adapter.rollcallHolder>() {

    override fun onBindViewHolder(holder: rollcallHolder, position: Int) {
        val it = grad.get(position)
     // Any other mode binds nothing, so the row keeps the inflated layout or whatever an earlier
     // bind left in the recycled view.
     when(mode) {
         RollcallMode.EXAM -> holder.bindExam(it,lm)
         RollcallMode.SCORELIST -> holder.bindScoreList(it)
            else -> {}
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): rollcallHolder {
        val inflatedView = parent.inflate(R.layout.exresult_item_layout, false)
        return rollcallHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return grad.size
    }

    /**
     * A clicked row only writes a log line.
     */
    class rollcallHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        /**
         * The watcher added by the last `bindExam` call. Without removing it, the `setText` in the
         * next bind would fire it and copy the new student's description into the previous
         * student's entry.
         */
        private var descWatcher: TextWatcher? = null

        init {
            // the click listener is registered once per holder
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private val Grad = "GRAD"
        }

        fun bindExam(student: Students,lm: LinearLayoutManager) {



            view.eri_name.text = student.lastName + " " + student.firstName
            // The picture URL is `BASE_USER_PIC_URL` followed by the ID and ".jpg", so ID 123
            // loads ".../123.jpg". The user drawable shows until it arrives.
            Glide.with(view)
                .load("${BASE_USER_PIC_URL}" + student.studentID + ".jpg")
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(view.eri_image)

            if (student.examPresent){
                // detach the watcher of the previously bound student before the text is replaced
                descWatcher?.let { view.eri_desc.removeTextChangedListener(it) }

                // Precondition: every present student needs an entry in `exResultList`. With no
                // match this returns -1, and the index access below throws.
                val exIndex = exResultList.indexOfLast { it.studentID== student.studentID}
                view.eri_isAbsent.visibility = View.GONE

                // `selectedSchedule` must be set before binding, or the `!!` throws.
                if (selectedSchedule!!.sc_IsDescriptive) {//if descriptive score
                    view.eri_score.visibility = View.GONE
                    view.eri_Descriptive.visibility = View.VISIBLE
                    view.eri_seekDescrpitive.visibility = View.VISIBLE

                } else {//if number score
                    view.eri_score.visibility = View.VISIBLE
                    view.eri_Descriptive.visibility = View.GONE
                    view.eri_seekDescrpitive.visibility = View.GONE
                }

                // A score of -1.0 marks "no score yet", and any greater value is displayed.
                if (exResultList[exIndex].score > -1.0) {

                    if (selectedSchedule!!.sc_IsDescriptive) {
                        // The index serves both as seek bar progress and as an index into
                        // `descriptive_score`, so it must lie inside that list.
                        val dsc = scoreToDescriptive(exResultList[exIndex].score)

                        view.eri_seekDescrpitive.progress = dsc
                        view.eri_Descriptive.text = descriptive_score[dsc]

                    } else {

                        // The Double is shown as is, so 18 appears as "18.0".
                        view.eri_score.setText(exResultList[exIndex].score.toString())
                    }
                    view.eri_desc.setText(exResultList[exIndex].descripte)
                } else {//clear edittexts

                    // The fields are cleared because a recycled row may still show the previous
                    // student's values.
                    view.eri_score.text.clear()
                    view.eri_desc.text.clear()
                    view.eri_seekDescrpitive.progress=0
                    view.eri_Descriptive.text=""
                }





                // The watcher is added only after the texts are set above, so filling the field
                // during binding writes nothing back.
                view.eri_desc.addTextChangedListener(object : TextWatcher {

                    override fun afterTextChanged(s: Editable?) {

                          // `exIndex` is captured at bind time, so every edit goes to the entry
                          // found for this student.
                          exResultList[exIndex].descripte= view.eri_desc.text.toString()

                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int,
                                                   count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int,
                                               before: Int, count: Int) {
                    }
                }.also { descWatcher = it })
                // `setOnKeyListener` replaces the earlier listener, so it needs no removal like
                // the text watcher. Each key event re-parses the whole field.
                view.eri_score.setOnKeyListener(object : View.OnKeyListener {

                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

                        try {
                            exResultList[exIndex].score= view.eri_score.text.toString().toDouble()
                        } catch (e: Exception) {
                            // Empty or unparsable text stores -1.0, so the entry goes back to "no
                            // score".
                            exResultList[exIndex].score= -1.0
                        }
                        // Typing a score makes the description non-focusable by touch until it is
                        // clicked (see the listener below).
                        view.eri_desc.setFocusableInTouchMode(false)

                        // Returning false leaves the key to the EditText's normal handling.
                        return false
                    }

                })
                view.eri_desc.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        view.eri_desc.setFocusableInTouchMode(true)
                    }
                })
                view.eri_seekDescrpitive.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }


                    // The `fromUser` guard skips the progress set during binding, so only drags by
                    // the user change the stored score.
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                        if (fromUser) {

                            view.eri_Descriptive.text = descriptive_score[progress]
                            try {
                                // The grade index is converted back to a score. If that fails,
                                // -1.0 is stored.
                                exResultList[exIndex].score= DescriptiveToScore(progress).toDouble()
                            } catch (e: Exception) {
                                exResultList[exIndex].score= -1.0
                            }
                        }
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {

                    }
                })



            }else{
                // An absent student shows only the absent label, with no score input.
                view.eri_isAbsent.visibility=View.VISIBLE
                view.eri_score.visibility=View.GONE
                view.eri_seekDescrpitive.visibility=View.GONE
                view.eri_Descriptive.visibility=View.GONE
            }


        }
        /**
         * Same layout as `bindExam`, but edits go to `student.finalscore`, the description is
         * hidden and no description watcher is used.
         */
        fun bindScoreList(student: Students) {
            var details=StringBuilder("")
            view.eri_name.text = student.lastName + " " + student.firstName
            view.eri_desc.visibility=View.GONE
            // The details line is shown only for numeric scores.
            if (!selectedSchedule!!.sc_IsDescriptive) {//details are shown for number scores
                view.eri_details.visibility=View.VISIBLE
            }
            view.eri_isAbsent.visibility = View.GONE
            if (selectedSchedule!!.sc_IsDescriptive) {//if descriptive score
                view.eri_score.visibility = View.GONE
                view.eri_Descriptive.visibility = View.VISIBLE
                view.eri_seekDescrpitive.visibility = View.VISIBLE

            } else {//if number score
                view.eri_score.visibility = View.VISIBLE
                view.eri_Descriptive.visibility = View.GONE
                view.eri_seekDescrpitive.visibility = View.GONE
            }
            // The same -1.0 "no score" marker as in `bindExam`.
            if (student.finalscore.score > -1.0) {

                if (selectedSchedule!!.sc_IsDescriptive) {
                    val dsc=scoreToDescriptive(student.finalscore.score)

                    view.eri_seekDescrpitive.progress = dsc
                    view.eri_Descriptive.text = descriptive_score[dsc]

                } else {

                    view.eri_score.setText(student.finalscore.score.toString())
                }
            } else{
                view.eri_score.text.clear()
                view.eri_seekDescrpitive.progress=0
                view.eri_Descriptive.text=""
            }

            // The details are built with " | " after each part. For example, an average of 15.5
            // and lists A=12.0 and B=17.0 give "<avg label> 15.5 | A : 12.0 | B : 17.0 | ".
            if (student.avg>0){
                details.append(view.context.getString(R.string.avg)+" ${student.avg} | ")
            }
            if (student.allFinalscores.size>0){
                for (it in student.allFinalscores){
                    details.append("${it.listName} : ${it.score} | ")
                }
            }
            view.eri_details.text=details.toString()

            Glide.with(view)
                .load("${BASE_USER_PIC_URL}" + student.studentID + ".jpg")
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(view.eri_image)

            view.eri_score.setOnKeyListener(object : View.OnKeyListener {

                override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {

                    try {
                        // Unlike `bindExam`, unparsable text leaves the previous score unchanged
                        // instead of storing -1.0.
                        student.finalscore.score = view.eri_score.text.toString().toDouble()

                    } catch (e: Exception) {

                    }

                    return false
                }

            })
            view.eri_seekDescrpitive.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }


                // Programmatic progress changes made while binding are ignored, so only user drags
                // update `finalscore`.
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                    if (fromUser) {

                        view.eri_Descriptive.text = descriptive_score[progress]
                        try {
                            // A failed conversion keeps the earlier final score.
                            student.finalscore.score= DescriptiveToScore(progress).toDouble()
                        } catch (e: Exception) {

                        }
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })



        }
    }
}
