/*
 * Binds a list of Lesson objects to RecyclerView rows. Each row shows the lesson name, its average
 * and its rate. The average is blank when it is zero, a descriptive label when the shared
 * selectedSchedule is descriptive, and the number otherwise. The rate is blank unless it is
 * positive. Tapping the row's arrow image opens StLesson_Activity with the lesson id under
 * "le_id", while a tap on the row itself is only logged.
 */
package ir.cyleto.samteacher.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.StLesson_Activity
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Lesson
import ir.cyleto.samteacher.models.descriptive_score
import ir.cyleto.samteacher.models.scoreToDescriptive
import ir.cyleto.samteacher.models.selectedSchedule

/**
 * The adapter keeps a reference to the caller's list and indexes it directly, so changes to that
 * list appear only after the adapter is notified.
 */
class edu_state_Adapter(private val lessons: ArrayList<Lesson>) : RecyclerView.Adapter<edu_state_Adapter.edu_stateHolder>() {

    override fun onBindViewHolder(holder: edu_stateHolder, position: Int) {

        val itemNews = lessons[position]
        holder.bindItems(itemNews)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): edu_stateHolder {
        val inflatedView = parent.inflate(R.layout.edu_state_item_layout, false)
        return edu_stateHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return lessons.count()
    }

    class edu_stateHolder// את המחלקה הפנימית שלנו אנחנו ממשקים עם View.OnClickListener, והוא ימומש
    (v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        //אווירדייד את הפונ' לחיצה. מה לעשות כשלחיצה.
        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }

        fun bindItems(lesson: Lesson) {

            val news: TextView = view.findViewById(R.id.esi_lesson)
            news.text = lesson.le_Name
            // Holders are recycled, so every branch writes the text. Otherwise a row could keep
            // the previous lesson's average.
            if(lesson.le_Ave==0){
                val statement: TextView = view.findViewById(R.id.esi_avg)
                statement.text = ""

            }else if (selectedSchedule!!.sc_IsDescriptive) {

                val statement: TextView = view.findViewById(R.id.esi_avg)
                statement.text = descriptive_score[scoreToDescriptive(lesson.le_Ave)]
            } else {
                val statement: TextView = view.findViewById(R.id.esi_avg)
                statement.text = lesson.le_Ave.toString()
            }
            // A rate of zero or below counts as no rate and shows an empty field.
            if(lesson.le_Rate>0) {
                val rate: TextView = view.findViewById(R.id.esi_rate)
                rate.text = lesson.le_Rate.toString()
            }else{
                val rate: TextView = view.findViewById(R.id.esi_rate)
                rate.text =  ""
            }
            val goPage: ImageView = view.findViewById(R.id.esi_goPage)
            // Each bind replaces the image's listener, so the captured lesson is always the one
            // currently shown.
            goPage.setOnClickListener{
                val intent = Intent(view.context, StLesson_Activity::class.java)
                intent.putExtra("le_id",lesson.le_ID)
                view.context.startActivity(intent)
            }

        }

        companion object {
            private const val News = "News"
        }
    }
}
