/*
 * Shows discipline records as rows in a RecyclerView, each with the student's name, subject,
 * description, date and a coloured point score. Each row gets an edit button and a delete button.
 * Edit puts the record in the shared selectedDisc and opens NewDisciplineActivity. Delete asks for
 * confirmation, then sends a GET to the server's delete endpoint and drops the record from this
 * adapter's list only after a successful response.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_URL
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.ClassActivity
import ir.cyleto.samteacher.NewDisciplineActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Discipline
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.sharedQueue
import ir.cyleto.samteacher.models.disciplineList
import ir.cyleto.samteacher.models.selectedDisc
import ir.cyleto.samteacher.models.studentsList

import kotlinx.android.synthetic.main.homework_item_layout.view.*

class Discipline_Adapter(private val disciplines: ArrayList<Discipline>):RecyclerView.Adapter<Discipline_Adapter.DisciplineHolder>(){
    // Binding fills the row's views first, then attaches a delete listener that captures this
    // position for use when the dialog is confirmed.
    override fun onBindViewHolder(holder: DisciplineHolder, position: Int) {
        val itemGrade=disciplines[position]
        holder.bindItems(itemGrade)

        holder.itemView.hwi_delete.setOnClickListener(object : View.OnClickListener{override  fun onClick(it: View?){
            val db= AlertDialog.Builder(holder.itemView.context)
            db.setTitle("حذف امتحان")
            db.setMessage("آیا از حذف این مورد اطمینان دارید؟")
            db.setPositiveButton("بله", object:DialogInterface.OnClickListener{override fun onClick(dialog: DialogInterface?, which: Int) {
                val queue = sharedQueue(holder.itemView.context)
                // Taken now, so an answer landing after another delete removes this record.
                val record = disciplineList[position]
                // Request a string response from the provided URL.
                val url = "${BASE_URL}delete.php?i=${record.ID}&k=3"
                // Volley delivers the response on the main thread, so changing the list and
                // notifying the adapter here stays on the UI thread.
                val deleteRequest = StringRequest(
                        Request.Method.GET, url,
                        Response.Listener<String> { response ->
                            disciplines.remove(record)
                            // Redraws every row rather than one, so any remaining rows rebind with
                            // their new positions.
                            notifyDataSetChanged()
                        },
                        Response.ErrorListener {
                            // On failure the list stays as it was, and the user sees a toast
                            // before connErr runs.
                            Toast.makeText(holder.itemView.context,holder.itemView.context.getString(R.string.connectionError),Toast.LENGTH_LONG).show()
                            connErr(holder.itemView.context)
                        })

                queue.add(deleteRequest)
            }})
            // Declining only closes the dialog, and no request is sent.
            db.setNegativeButton("خیر", object :DialogInterface.OnClickListener{override fun onClick(dialog: DialogInterface?, which: Int) {dialog!!.dismiss()}})
            db.create().show()
        }})
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DisciplineHolder {
        val inflatedView = parent.inflate(R.layout.homework_item_layout, false)
        return DisciplineHolder(inflatedView)
    }

    override fun getItemCount() = disciplines.size
    // The holder keeps the inflated row view so bindItems can reach its synthetic child views.
    class DisciplineHolder(v: View): RecyclerView.ViewHolder(v), View.OnClickListener{
        private var view: View=v
        companion object {
            private val Grad="GRAD"}
        init{
            v.setOnClickListener(this)
        }
        /**
         * Tapping the row itself only writes a log entry.
         */
        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }
        fun bindItems(discipline: Discipline) {
            // findLast takes the last student whose ID matches. If none matches, the `student!!`
            // below throws a NullPointerException.
            val student=studentsList.findLast{it.studentID==discipline.studentID}

            view.hwi_visit.visibility=View.GONE
            view.hwi_delete.visibility=View.VISIBLE
            view.hwi_HWName.text="${student!!.lastName    } ${student.firstName}"
            view.hwi_visitDate.text="${discipline.subject} : ${discipline.descripte}"
            view.hwi_date.text="${discipline.ddate.shDay}  ${discipline.ddate.monthName()}  ${discipline.ddate.shYear}"
            view.hwi_point.visibility=View.VISIBLE
            view.hwi_point.text="امتیاز : ${discipline.point}"
            // A true isdiscipline shows the points in red, and any other record shows them in
            // green.
            if(discipline.isdiscipline)
                view.hwi_point.setTextColor(Color.RED)
            else
                view.hwi_point.setTextColor(Color.GREEN)
            view.hwi_edit.visibility=View.VISIBLE
            // The cast needs the row's context to be a ClassActivity, or it throws
            // ClassCastException. The result comes back to that activity with request code 100.
            view.hwi_edit.setOnClickListener(object:View.OnClickListener{override fun onClick(it: View?) {
                selectedDisc=discipline
                (view.context as ClassActivity).startActivityForResult(Intent(view.context,NewDisciplineActivity::class.java),100)
            }})

        }
    }
}
