/*
 * Shows a list of StExam records in a RecyclerView, with one st_exam_item_layout row per exam.
 * onCreateViewHolder inflates a row and wraps it in gradHolder. onBindViewHolder passes the exam
 * at that position to bindExam, which sets every text and visibility on each bind, so a recycled
 * row keeps nothing from an earlier exam. bindExam reads the global selectedSchedule, which must
 * be non-null before a tested exam is bound.
 */
package ir.cyleto.samteacher.Adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.StExam
import ir.cyleto.samteacher.models.descriptive_score
import ir.cyleto.samteacher.models.scoreToDescriptive
import ir.cyleto.samteacher.models.selectedSchedule

/**
 * Positions and the item count come straight from grad, so the adapter must be notified whenever
 * that list changes.
 */
class StExam_Adapter(private val grad: List<StExam>) : RecyclerView.Adapter<StExam_Adapter.gradHolder>() {

    override fun onBindViewHolder(holder: gradHolder, position: Int) {
        val itemGrade = grad[position]
        holder.bindExam(itemGrade)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): gradHolder {
        val inflatedView = parent.inflate(R.layout.st_exam_item_layout, false)
        return gradHolder(inflatedView)
    }

    override fun getItemCount(): Int = grad.size


    /**
     * Holds one exam row and finds each child by id on every bind. A tap on the whole row only
     * writes a log line.
     */
    class gradHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private val Grad = "GRAD"
        }

        @SuppressLint("SetTextI18n")
        fun bindExam(exam: StExam) {
            // The details panel starts collapsed on each bind, so a recycled row does not open
            // already expanded.
            view.findViewById<LinearLayout>(R.id.st_si_details).visibility = View.GONE
            view.findViewById<TextView>(R.id.st_si_exmName).text = exam.exm_Name
            // Joins the exam description with ex_Scores as the total points. For example,
            // ex_Scores 20 makes the text end with "( از 20 نمره )".
            view.findViewById<TextView>(R.id.st_si_Descripte).text = "توضیحات : " + exam.exm_Descripte + " ( از " + exam.ex_Scores.toString() + " نمره )"
            view.findViewById<TextView>(R.id.st_si_avg).text = exam.ex_Avg.toString()
            view.findViewById<TextView>(R.id.st_si_date).text = "${exam.exm_RegisterDate.shDay} ${exam.exm_RegisterDate.monthName()} ${exam.exm_RegisterDate.shYear}"
            if (exam.ex_Avg == 0) view.findViewById<TextView>(R.id.st_si_avg).visibility = View.GONE//no avg

            // A tested exam shows its grade and average, plus the r_Descripte remark when there is
            // one. An untested exam hides all three and shows the not-tested label instead.
            if (exam.exm_Tested) {
                view.findViewById<TextView>(R.id.st_si_grade).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.st_si_avg).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.st_si_NoTested).visibility = View.GONE

                view.findViewById<TextView>(R.id.st_si_grade).text = exam.r_Score.toString()
                // The !! throws if no schedule is selected. For a descriptive schedule, the
                // numbers set above are overwritten: scoreToDescriptive turns a score into an
                // index, and descriptive_score supplies the label at that index.
                if (selectedSchedule!!.sc_IsDescriptive) {
                    view.findViewById<TextView>(R.id.st_si_avg).text = descriptive_score[scoreToDescriptive(exam.ex_Avg)]
                    view.findViewById<TextView>(R.id.st_si_grade).text = descriptive_score[scoreToDescriptive(exam.r_Score)]
                }
                if (exam.r_Descripte.isNotEmpty()) {
                    view.findViewById<TextView>(R.id.st_si_RDescripte).text = exam.r_Descripte
                    view.findViewById<TextView>(R.id.st_si_RDescripte).visibility = View.VISIBLE
                } else view.findViewById<TextView>(R.id.st_si_RDescripte).visibility = View.GONE
            } else {
                view.findViewById<TextView>(R.id.st_si_grade).visibility = View.GONE
                view.findViewById<TextView>(R.id.st_si_avg).visibility = View.GONE
                view.findViewById<TextView>(R.id.st_si_NoTested).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.st_si_RDescripte).visibility = View.GONE
            }

            // toggles the details panel and turns the arrow accordingly
            view.findViewById<ImageView>(R.id.st_si_more).setOnClickListener {
                // The current visibility decides the new state, so each tap flips it. A collapsed
                // row turns the arrow to 90 degrees and an expanded row to -90.
                if (view.findViewById<LinearLayout>(R.id.st_si_details).visibility == View.VISIBLE) {
                    view.findViewById<LinearLayout>(R.id.st_si_details).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.st_si_more).rotation = 90f
                } else {
                    view.findViewById<LinearLayout>(R.id.st_si_details).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.st_si_more).rotation = -90f
                }
            }
        }
    }

}
