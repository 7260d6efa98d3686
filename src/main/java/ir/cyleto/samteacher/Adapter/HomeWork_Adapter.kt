/*
 * Builds one list row per homework, showing its description, registration and visit dates, and
 * icons whose visibility depends on whether it is visited and whether it has an online homework
 * id. The delete icon opens a confirmation dialog. On yes, it sends a GET request through the
 * shared Volley queue, and a successful answer removes the homework from the shared homeWorksList
 * and rebinds every row. The edit icon, the visit icon, the online-results button and a tap on the
 * row each first store their homework in the shared selectedHM, then open a dialog fragment on
 * ClassActivity or start OnlineHMresultsActivity.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_URL
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import ir.cyleto.samteacher.ClassActivity
import ir.cyleto.samteacher.Dialogs.AddHomeWorkDialogFragment
import ir.cyleto.samteacher.Dialogs.HmVisitDialogFragment
import ir.cyleto.samteacher.OnlineHMresultsActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.HomeWorks
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.sharedQueue
import ir.cyleto.samteacher.models.homeWorksList
import ir.cyleto.samteacher.models.selectedHM
import ir.cyleto.samteacher.models.selectedSchedule

/**
 * Adapter for a class's homework rows. Row count comes from the list passed in, but the delete
 * flow reads items in the shared homeWorksList by position.
 */
class HomeWork_Adapter (private val homework: List<HomeWorks>) : RecyclerView.Adapter<HomeWork_Adapter.HomeWorkHolder>() {

    override fun onBindViewHolder(holder: HomeWorkHolder, position: Int) {

        // A new delete listener is set on every bind because holders are reused, so the closure
        // always carries the position of the row it is currently showing.
        holder.bindHomeWork(homework[position])
        holder.itemView.findViewById<ImageView>(R.id.hwi_delete).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                val db = AlertDialog.Builder(holder.itemView.context)
                // The confirmation text is built when the icon is clicked, from whatever
                // homeWorksList holds at this row's position at that moment.
                db
                        .setTitle("حذف امتحان")
                        .setMessage("آیا از حذف " + homeWorksList[position].HW_Descripte + "   اطمینان دارید؟")

                db.setPositiveButton("بله", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val queue = sharedQueue(holder.itemView.context)
                        // The homework is taken now, so an answer landing after another delete
                        // removes this one and not whichever then sits at its position.
                        val hw = homeWorksList[position]
                        // For a homework with HW_ID 15 this gives BASE_URL followed by
                        // "delete.php?i=15&k=2".
                        val url = "${BASE_URL}delete.php?i=" + hw.HW_ID.toString()+ "&k=2"
                        val deleteRequest = StringRequest(Request.Method.GET, url,
                                Response.Listener<String> { response ->
                                    homeWorksList.remove(hw)
                                    // A full refresh, not a single-item removal, rebinds every
                                    // row, so each delete listener picks up its row's new position
                                    // after the list shrinks.
                                    notifyDataSetChanged()
                                }, Response.ErrorListener { error ->
                            Toast.makeText(holder.itemView.context, holder.itemView.context.getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                            // On failure the homework stays in the list and the row is unchanged;
                            // only the toast and connErr react.
                            connErr(holder.itemView.context)
                        })
                        // Nothing is sent until the request is queued, and Volley delivers the
                        // listener or error callback later on the main thread.
                        queue.add(deleteRequest)
                    }
                }).setNegativeButton("خیر", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // Choosing no closes the dialog without creating any request.
                        dialog!!.dismiss()
                    }
                })
                val alertDialog = db.create()
                alertDialog.show()

            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeWorkHolder {
        val inflatedView = parent.inflate(R.layout.homework_item_layout, false)
        return HomeWorkHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        // The row count follows the list given to the constructor, not homeWorksList.
        return homework.size
    }


    /**
     * The logging listener set in init is replaced once bindHomeWork sets its own click listener
     * on the same root view.
     */
    class HomeWorkHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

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

        fun bindHomeWork(homework: HomeWorks) {
            view.findViewById<TextView>(R.id.hwi_HWName).text = homework.HW_Descripte
            // The registration date joins day, month name and year with two spaces, while the
            // visit date below joins them with slashes after a fixed label.
            val hmDate = homework.HW_RegDate.shDay.toString() + "  " + homework.HW_RegDate.monthName() + "  " + homework.HW_RegDate.shYear.toString()
            val visitDate = "تاریخ بازدید  : "+homework.HW_VisitDate.shDay.toString() + "/" + homework.HW_VisitDate.monthName() + "/" + homework.HW_VisitDate.shYear.toString()
            view.findViewById<TextView>(R.id.hwi_date).text =  hmDate
            view.findViewById<TextView>(R.id.hwi_visitDate).text =  visitDate
            // Both branches set all three icons because a recycled row keeps the visibility left
            // by the homework it showed before.
            if (homework.isVisited) {
                view.findViewById<ImageView>(R.id.hwi_visit).setImageResource(R.drawable.checked)
                view.findViewById<ImageView>(R.id.hwi_delete).visibility = View.GONE
                view.findViewById<ImageView>(R.id.hwi_edit).visibility = View.GONE
            } else
            {
                view.findViewById<ImageView>(R.id.hwi_visit).setImageResource(R.drawable.unchecked)
                view.findViewById<ImageView>(R.id.hwi_delete).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.hwi_edit).visibility = View.VISIBLE
            }
            // This check runs after the visited check: any online homework hides the delete icon,
            // any other keeps it only while not visited.
            if (homework.onlineHMID > 0)
            {
                // The results button appears only when onlineHMID is above zero, so an id of 0 or
                // less counts as no online homework.
                view.findViewById<Button>(R.id.hwi_visitOnlineHM).visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.hwi_delete).visibility = View.GONE
            } else
            {
                view.findViewById<Button>(R.id.hwi_visitOnlineHM).visibility = View.GONE
                view.findViewById<ImageView>(R.id.hwi_delete).visibility = if (homework.isVisited) View.GONE else View.VISIBLE
            }


            view.findViewById<Button>(R.id.hwi_visitOnlineHM).setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    // selectedHM is assigned before the activity starts, so the shared value holds
                    // this row's homework when the new screen opens.
                    selectedHM=homework
                    val i = Intent(view.context, OnlineHMresultsActivity::class.java)
                    i.putExtra("id",homework.onlineHMID)
                    i.putExtra("mood","hm")
                    // The classes extra is a one-element list holding the current schedule's class
                    // id, and it throws if selectedSchedule is null.
                    i.putIntegerArrayListExtra("classes", arrayListOf(selectedSchedule!!.classRoom.cl_ID))
                    view.context.startActivity(i)

                }
            })

            view.findViewById<ImageView>(R.id.hwi_edit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    selectedHM=homework
                    // The row's context must be a ClassActivity: the safe cast gives null
                    // otherwise, and the !! then throws.
                    val ft: FragmentManager = (view.context as? ClassActivity)!!.supportFragmentManager
                    // A visited homework opens the visit dialog from its edit icon as well, and
                    // only an unvisited one opens AddHomeWorkDialogFragment.
                    if (homework.isVisited) {
                        val newFragment = HmVisitDialogFragment()
                        newFragment.show(ft, "dialog")
                    }
                    else
                    {
                        val newFragment = AddHomeWorkDialogFragment.newInstance(false)
                        newFragment.show(ft, "dialog")
                    }

                }
            })

            view.findViewById<ImageView>(R.id.hwi_visit).setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    selectedHM=homework
                    val ft: FragmentManager = (view.context as? ClassActivity)!!.supportFragmentManager
                    // The visit icon opens the visit dialog whatever the homework's visited state.
                    val newFragment = HmVisitDialogFragment()
                    newFragment.show(ft, "dialog")

                }
            })

            // Tapping anywhere else on the row behaves like the visit icon.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    selectedHM=homework
                    val ft: FragmentManager = (view.context as? ClassActivity)!!.supportFragmentManager
                    val newFragment = HmVisitDialogFragment()
                    newFragment.show(ft, "dialog")

                }
            })

        }
    }
}
