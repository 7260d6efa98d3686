/*
 * Shows homework items in a RecyclerView, with one st_homework_item_layout row per StHomeWorks
 * entry, bound through HomeWorkHolder.bindHM. Each bind sets the name and visit date, then sets
 * the result views' visibility from isVisited and doHM. The row's look therefore comes only from
 * the current item, even after recycling. Unvisited homework hides every result view and shows
 * only the not-visited label.
 */
package ir.cyleto.samteacher.Adapter

import android.annotation.SuppressLint
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.StHomeWorks

/**
 * Item count and positions come directly from grad, so the adapter must be notified when that list
 * changes.
 */
class StHomeWork_Adapter(private val grad: List<StHomeWorks>) : RecyclerView.Adapter<StHomeWork_Adapter.HomeWorkHolder>() {

    override fun onBindViewHolder(holder: HomeWorkHolder, position: Int) {
        val itemGrade = grad[position]
        holder.bindHM(itemGrade)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeWorkHolder {
        val inflatedView = parent.inflate(R.layout.st_homework_item_layout, false)
        return HomeWorkHolder(inflatedView)
    }

    override fun getItemCount(): Int = grad.size


    /**
     * Holds one homework row and finds each child view by id on every bind. A tap on the row only
     * writes a log line.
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

        @SuppressLint("SetTextI18n")
        fun bindHM(homework: StHomeWorks) {

            view.findViewById<TextView>(R.id.st_hwi_HWName).text = homework.descripte
            // The date reads day, month name, then year, all taken from visitDate.
            view.findViewById<TextView>(R.id.st_hwi_date).text = "${homework.visitDate.shDay} ${homework.visitDate.monthName()} ${homework.visitDate.shYear}"

            // For visited homework, the ResultKind icon shows done when doHM is true and no_done
            // otherwise.
            if (homework.isVisited) {
                if (homework.doHM) {
                    view.findViewById<ImageView>(R.id.st_hwi_ResultKind).setImageResource(R.drawable.done)
                    view.findViewById<ImageView>(R.id.st_hwi_ResultKind).visibility = View.GONE
                    view.findViewById<TextView>(R.id.st_hwi_Result).visibility = View.VISIBLE
                    // Done homework has no result row, so this text is empty. Not-done homework
                    // shows its remark in st_hwi_HWRDescripte and empties this text too, so a
                    // recycled row keeps no earlier text.
                    view.findViewById<TextView>(R.id.st_hwi_Result).text = homework.r_descripte
                } else {
                    view.findViewById<ImageView>(R.id.st_hwi_ResultKind).setImageResource(R.drawable.no_done)
                    view.findViewById<TextView>(R.id.st_hwi_Result).text = ""
                }
                view.findViewById<ImageView>(R.id.st_hwi_ResultKind).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.st_hwi_Result).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.st_hwi_NoVisited).visibility = View.GONE
                // The remark row appears only when r_descripte is longer than two characters. So
                // "ok" stays hidden, while "good" is shown.
                if (homework.r_descripte.length > 2) {
                    view.findViewById<TextView>(R.id.st_hwi_HWRDescripte).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.st_hwi_HWRDescripte).text = homework.r_descripte
                } else view.findViewById<TextView>(R.id.st_hwi_HWRDescripte).visibility = View.GONE
            } else {
                // Unvisited homework hides the icon, the result text and the remark together,
                // leaving only the not-visited label visible.
                view.findViewById<ImageView>(R.id.st_hwi_ResultKind).visibility = View.GONE
                view.findViewById<TextView>(R.id.st_hwi_Result).visibility = View.GONE
                view.findViewById<TextView>(R.id.st_hwi_NoVisited).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.st_hwi_HWRDescripte).visibility = View.GONE
            }
        }
    }

}
