/*
 * Lists lessons from schedule entries, showing each lesson's name and a centre-cropped picture
 * that Glide loads from a URL built from the lesson id. A tap on a row hands the lesson id and the
 * row view's id to the GeneralItemClickListener given to the adapter, which decides what happens
 * next.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_LE_PIC_URL
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.GeneralItemClickListener
import ir.cyleto.samteacher.models.Schedule

class LessonsAdapter (private val lessons: List<Schedule>,clickListener: GeneralItemClickListener) : RecyclerView.Adapter<LessonsAdapter.LessonHolder>() {
    /**
     * The same listener instance is passed into every bind, so all rows report to one receiver.
     */
    val itemClickListener=clickListener

    override fun onBindViewHolder(holder: LessonHolder, position: Int) {

        holder.bindLesson(lessons[position],itemClickListener)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonHolder {
        val inflatedView = parent.inflate(R.layout.coursechains_item_layout, false)
        return LessonHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return lessons.size
    }


    class LessonHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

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

        fun bindLesson(lesson: Schedule, clickListener: GeneralItemClickListener)
        {
            view.findViewById<TextView>(R.id.cci_name).text = lesson.le_Name
            // No separator is added between the base and the id, so for le_ID 7 the address is
            // BASE_LE_PIC_URL directly followed by "7.jpg".
            val url="${BASE_LE_PIC_URL}"+ lesson.le_ID.toString()+".jpg"
            Glide
                    .with(view)
                    .load(url)
                    .centerCrop()
                    .into(view.findViewById<ImageView>(R.id.cci_image))
            // This replaces the holder's logging listener on the root view. view.id is the
            // inflated layout root's id, so it is the same for every row, and only le_ID tells the
            // rows apart.
            view.setOnClickListener(object:View.OnClickListener{
                override fun onClick(it: View?) {
                    clickListener.onItemClick(lesson.le_ID,view.id)
                }
            })


        }
    }
}
