/*
 * Shows one RecyclerView row per exam, filling in its name, registration date and exam date, and
 * switching icons by whether the exam has been held. Tapping the row, the visit icon or the edit
 * icon sets the shared globals mod and selectedEX, then opens a dialog fragment through the
 * hosting ClassActivity. The delete icon asks for confirmation and sends a GET request to
 * delete.php. On success it removes the exam from the shared examList and redraws the list; on
 * failure it shows a toast and calls connErr.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_URL
import android.app.AlertDialog
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import ir.cyleto.samteacher.ClassActivity
import ir.cyleto.samteacher.Dialogs.AddExamDialogFragment
import ir.cyleto.samteacher.Dialogs.ExamResultsDialogFragment
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Ex_Hm_Mode
import ir.cyleto.samteacher.models.Exams
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.sharedQueue
import ir.cyleto.samteacher.models.examList
import ir.cyleto.samteacher.models.selectedEX
import ir.cyleto.samteacher.mod

/**
 * Allexam sets the row count and supplies the item bound to each row.
 */
class Exam_Adapter(private val Allexam: MutableList<Exams>) : RecyclerView.Adapter<Exam_Adapter.ExamHolder>() {

    override fun onBindViewHolder(holder: ExamHolder, position: Int) {
        val item = Allexam[position]
        holder.bindExam(item)
        // The delete listener is set again on every bind, so a recycled row's icon uses the
        // position it was last bound to.
        holder.itemView!!.findViewById<ImageView>(R.id.hwi_delete).setOnClickListener {
            val db = AlertDialog.Builder(holder.itemView!!.context)
            db.setTitle("حذف امتحان")
            // The confirmation text reads the shared examList at this position, not the bound
            // item.
            db.setMessage("آیا از حذف " + examList[position].ex_Name + " " + examList[position].ex_Descripte + "  اطمینان دارید؟")
                    .setPositiveButton("بله") { _, _ ->
                        // Deletes the exam on the server, then drops it from the list
                        val queue = sharedQueue(holder.itemView!!.context)
                        // Taken now, so an answer landing after another delete removes this exam.
                        val exam = examList[position]
                        // For example, an exam whose ex_ID is 12 gives BASE_URL followed by
                        // delete.php?i=12&k=1.
                        val url = "${BASE_URL}delete.php?i=" + exam.ex_ID + "&k=" + 1
                        val deleteRequest = StringRequest(Request.Method.GET, url,
                                Response.Listener {
                                    examList.remove(exam)
                                    // No single removed position is reported, so every visible row
                                    // is rebound.
                                    notifyDataSetChanged()
                                }, Response.ErrorListener { _ ->
                            Toast.makeText(holder.itemView!!.context, holder.itemView!!.context.getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                            // connErr is called after the toast, with the same row context.
                            connErr(holder.itemView!!.context)
                        })
                        // One request queue serves every confirmed delete.
                        queue.add(deleteRequest)
                    }
                    .setNegativeButton("خیر") { dialog, _ ->
                        dialog.dismiss()
                    }

            db.create().show()
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExamHolder {
        val inflatedView = parent.inflate(R.layout.homework_item_layout, false)
        return ExamHolder(inflatedView)
    }


    override fun getItemCount(): Int {
        return Allexam.size
    }

    /**
     * The listener set in init only logs a click, and it is replaced as soon as bindExam runs.
     */
    class ExamHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View
        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        fun bindExam(exam: Exams) {
            val name = view.findViewById(R.id.hwi_HWName) as TextView
            name.text = exam.ex_Name + " " + exam.ex_Descripte
            // The registration date is day, month name and year separated by double spaces, while
            // the exam date uses slashes after a label.
            val date = exam.ex_RegDate.shDay.toString() + "  " + exam.ex_RegDate.monthName() + "  " + exam.ex_RegDate.shYear;
            val date2 = "تاریخ امتحان" + "  : " + exam.ex_examDate.shDay + "/" + exam.ex_examDate.monthName() + "/" + exam.ex_examDate.shYear;
            val del = view.findViewById(R.id.hwi_date) as TextView
            del.text = date
            val del2 = view.findViewById(R.id.hwi_visitDate) as TextView
            del2.text = date2
            // Exams not yet held show the unchecked icon and keep delete and edit available. Held
            // exams use GONE, so both icons also take up no space in the row.
            if (!exam.isExamed) {
                view.findViewById<ImageView>(R.id.hwi_visit).setImageResource(R.drawable.unchecked)



                view.findViewById<View>(R.id.hwi_delete).visibility = View.VISIBLE
                view.findViewById<View>(R.id.hwi_edit).visibility = View.VISIBLE
            }else {

                view.findViewById<ImageView>(R.id.hwi_visit).setImageResource(R.drawable.checked)


                view.findViewById<View>(R.id.hwi_delete).visibility = View.GONE
                view.findViewById<View>(R.id.hwi_edit).visibility = View.GONE
            }
            view.findViewById<View>(R.id.hwi_edit).setOnClickListener {
                // mod and selectedEX are assigned before the dialog is shown, and each tap
                // overwrites the previous selection.
                mod = Ex_Hm_Mode.EXAM
                selectedEX = exam
                val show =  AddExamDialogFragment()
                // Because of as? followed by !!, a context that is not a ClassActivity throws a
                // NullPointerException instead of a ClassCastException.
                val manager = (view.context as? ClassActivity)!!.supportFragmentManager
                show.show(manager, "dialog")


            }

            view.findViewById<View>(R.id.hwi_visit).setOnClickListener {
                mod = Ex_Hm_Mode.EXAM
                selectedEX = exam
                val show = ExamResultsDialogFragment()
                val manager = (view.context as? ClassActivity)!!.supportFragmentManager
                show.show(manager, "dialog")


            }

            // This replaces the logging listener set in init, because view and v are the same
            // object.
            view.setOnClickListener {
                mod = Ex_Hm_Mode.EXAM
                selectedEX = exam
                val show = ExamResultsDialogFragment()
                val manager = (view.context as? ClassActivity)!!.supportFragmentManager
                show.show(manager, "dialog")


            }


        }

        init {
            v.setOnClickListener(this)
            // view is assigned after the listener is attached, and bindExam reads every child
            // widget through it.
            view = v
        }

        companion object {
            private val Grad = "GRAD"
        }
    }
}
