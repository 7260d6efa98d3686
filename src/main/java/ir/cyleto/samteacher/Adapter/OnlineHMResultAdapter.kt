/*
 * Shows each student's online homework result in a RecyclerView row. bindStudent loads the
 * student's photo, name and father name, then picks one of two states from onlineHM.id. Above
 * zero, it shows the result description and, when an image string is present, a horizontal nested
 * list of those images through ImagesAdapter. Otherwise it shows a "not done" label. Each branch
 * sets visibility explicitly because holders are reused across students.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.hdodenhof.circleimageview.CircleImageView
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Students

class OnlineHMResultAdapter(private val students: ArrayList<Students>) : RecyclerView.Adapter<OnlineHMResultAdapter.StudentsHolder>() {

    override fun onBindViewHolder(holder: StudentsHolder, position: Int) {
        val student = students[position]
        holder.bindStudent(student)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsHolder {
        val inflatedView = parent.inflate(R.layout.online_hm_result_item_layout, false)
        return StudentsHolder(inflatedView)
    }

    override fun getItemCount() = students.size

    class StudentsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }


        fun bindStudent(student: Students) {
            // The photo URL is the base + studentID + ".jpg", so student 42 loads "<base>42.jpg";
            // the user drawable is shown while loading.
            Glide.with(view).load("${BASE_USER_PIC_URL}${student.studentID}.jpg").centerCrop().placeholder(R.drawable.user).into(view.findViewById<CircleImageView>(R.id.ohri_image))
            val name=view.findViewById<TextView>(R.id.ohri_name)
            name.text="${student.lastName}  ${student.firstName}"
            val father=view.findViewById<TextView>(R.id.ohri_className)
            father.text=view.context.getString(R.string.father)+" ${student.father}"
            // An id of zero or less is treated as no submitted homework.
            if (student.onlineHM.id>0){
                view.findViewById<TextView>(R.id.ohri_dontDoOnlineHM).visibility=View.GONE
                view.findViewById<LinearLayout>(R.id.ohri_onlineHMLay).visibility=View.VISIBLE
                view.findViewById<TextView>(R.id.ohri_desc).text=student.onlineHM.resultDescripte
                if (student.onlineHM.images.isNotEmpty()){
                    // Image names are joined by "-", so "a.jpg-b.jpg" gives two entries for
                    // ImagesAdapter.
                    val images=student.onlineHM.images.split("-")
                    if (images.isNotEmpty()){
                        view.findViewById<RecyclerView>(R.id.ohri_recyclerView).visibility=View.VISIBLE
                        // The true flag reverses the layout, so the nested images are placed
                        // starting from the opposite end.
                        view.findViewById<RecyclerView>(R.id.ohri_recyclerView).layoutManager = LinearLayoutManager(view.context,RecyclerView.HORIZONTAL,true)
                        view.findViewById<RecyclerView>(R.id.ohri_recyclerView).adapter=ImagesAdapter(images)
                    }else{
                        view.findViewById<RecyclerView>(R.id.ohri_recyclerView).visibility=View.GONE
                    }
                }else{
                    // Hidden explicitly so a recycled row does not keep the previous student's
                    // images.
                    view.findViewById<RecyclerView>(R.id.ohri_recyclerView).visibility=View.GONE
                }
            }else{
                view.findViewById<TextView>(R.id.ohri_dontDoOnlineHM).visibility=View.VISIBLE
                view.findViewById<LinearLayout>(R.id.ohri_onlineHMLay).visibility=View.GONE
            }
            // An empty listener still makes the layout clickable, so taps inside it are handled
            // there and do not reach the row's logging listener.
            view.findViewById<LinearLayout>(R.id.ohri_onlineHMLay).setOnClickListener { }
        }


        companion object {
            private const val Grad = "GRAD"
        }
    }


}
