/*
 * Lists students in a RecyclerView, with one student_item_layout row per entry in students.
 * bindstudent loads the photo with Glide, fills the names, and sets the absence label and the
 * app-use icon. Tapping a name stores the student in the global selectedStudent first and only
 * then shows ST_Brief_Dialoge_Fragment.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.samteacher.ClassActivity
import ir.cyleto.samteacher.Dialogs.ST_Brief_Dialoge_Fragment
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.selectedStudent

import saman.zamani.persiandate.PersianDate

class Students_Adapter(private val students: ArrayList<Students>) : RecyclerView.Adapter<Students_Adapter.StudentsHolder>() {

    override fun onBindViewHolder(holder: StudentsHolder, position: Int) {
        val itemGrade = students[position]
        holder.bindstudent(itemGrade)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsHolder {
        val inflatedView = parent.inflate(R.layout.student_item_layout, false)
        return StudentsHolder(inflatedView)
    }

    override fun getItemCount(): Int = students.size

    /**
     * Holds one student row and finds each child by id on every bind. A tap on the row itself only
     * writes a log line, and only the name text opens the dialog.
     */
    class StudentsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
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
        fun bindstudent(student: Students) {
            // The photo URL is BASE_USER_PIC_URL plus the student ID plus ".jpg". For example, ID
            // 57 gives BASE_USER_PIC_URL + "57.jpg". The user drawable shows until the image
            // loads.
            Glide.with(view)
                    .load("${BASE_USER_PIC_URL}" + student.studentID + ".jpg")
                    .centerCrop()
                    .placeholder(R.drawable.user)
                    .into(view.findViewById(R.id.sti_image) as CircleImageView)

            // The last name comes first, then the first name.
            view.findViewById<TextView>(R.id.sti_name).text = student.lastName + " " + student.firstName
            if (student.father.isNotEmpty()) {
                view.findViewById<TextView>(R.id.sti_father).text = view.context.getString(R.string.father) + " " + student.father
            } else view.findViewById<TextView>(R.id.sti_father).text = ""
            // A present student hides the absence label, and any other student shows it.
            if (student.present) view.findViewById<TextView>(R.id.sti_isAbsent).visibility = View.GONE
            else view.findViewById<TextView>(R.id.sti_isAbsent).visibility = View.VISIBLE

            // a last log other than the zero date means the student has used the app
            if (student.lastLog.compareTo(PersianDate(0L)) != 0) {
                view.findViewById<ImageView>(R.id.sti_hasApp).visibility = View.VISIBLE
            } else view.findViewById<ImageView>(R.id.sti_hasApp).visibility = View.GONE

            view.findViewById<TextView>(R.id.sti_name).setOnClickListener {
                // Setting selectedStudent before show means the field already holds this student
                // when the dialog opens.
                selectedStudent = student
                // The !! throws if the row's context is not a ClassActivity, so tapping a name
                // works only inside that activity.
                val ft = (view.context as? ClassActivity)!!.supportFragmentManager
                val newFragment = ST_Brief_Dialoge_Fragment()
                newFragment.show(ft, "dialog")
            }
        }
    }

}
