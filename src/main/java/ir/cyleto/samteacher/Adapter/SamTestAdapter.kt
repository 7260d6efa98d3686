/*
 * Shows each SamTest as a row in a RecyclerView. onCreateViewHolder inflates samtest_item_layout,
 * and onBindViewHolder passes the test at that position, together with the adapter's listener, to
 * SamTestHolder.bindExam. bindExam fills the name, description and question count. It turns
 * startDateOfTest into a Persian-calendar label and shows the online-test button only for online
 * tests. Clicks on the name or the button are sent to the shared listener.
 */
package ir.cyleto.samteacher.Adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.GeneralItemClickListener
import ir.cyleto.samteacher.models.SamTest

import java.text.SimpleDateFormat

import saman.zamani.persiandate.PersianDate

class SamTestAdapter(private val samTests: List<SamTest>, listener: GeneralItemClickListener) : RecyclerView.Adapter<SamTestAdapter.SamTestHolder>() {

    /**
     * One listener serves every row; bindExam passes it the test id and the id of the view that
     * was tapped.
     */
    val itemClickListener: GeneralItemClickListener = listener

    override fun onBindViewHolder(holder: SamTestHolder, position: Int) {
        val samTest = samTests[position]
        holder.bindExam(samTest,itemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SamTestHolder {
        val inflatedView = parent.inflate(R.layout.samtest_item_layout, false)
        return SamTestHolder(inflatedView)
    }
    override fun getItemCount(): Int {
        return samTests.size
    }
    class SamTestHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        /**
         * Tapping the row outside the name and button only logs; the work is done by the listeners
         * set in bindExam.
         */
        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        fun bindExam(test: SamTest, listener: GeneralItemClickListener) {
            // Only isOnline == 1 shows the button; any other value sets it to GONE, so it takes no
            // space in the row.
            if (test.isOnline==1){
                view.findViewById<Button>(R.id.ti_visitOnlineTest).visibility=View.VISIBLE
            }else{
                view.findViewById<Button>(R.id.ti_visitOnlineTest).visibility=View.GONE
            }
            // startDateOfTest must match this pattern, or parse throws a ParseException that is
            // not caught here.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val testDate = PersianDate(inputFormat.parse(test.startDateOfTest))
            val dateString = when {
                // A start time of exactly 00:00 is shown as a date only; any other time is
                // appended as hour:minute without zero padding, so 14:05 reads "14:5".
                testDate.hour==0 && testDate.minute==0 -> {
                    "تاریخ برگزاری آزمون : ${testDate.shDay}/${testDate.monthName()}/${testDate.shYear}"
                }else->{
                    "تاریخ برگزاری آزمون : ${testDate.shDay}/${testDate.monthName()}/${testDate.shYear}  ${testDate.hour}:${testDate.minute}"
                }
            }

            view.findViewById<TextView>(R.id.ti_testName).text=test.name
            view.findViewById<TextView>(R.id.ti_descripte).text=test.testDescripte
            view.findViewById<TextView>(R.id.ti_questionCount).text=view.context.resources.getString(R.string.questionTotalCount)+" : "+test.questionCount.toString()
            view.findViewById<TextView>(R.id.ti_testDate).text=dateString

            view.findViewById<TextView>(R.id.ti_testName).setOnClickListener { listener.onItemClick(test.id,it.id) }
            // Both listeners send the same test id, so the second argument, a view id, is what
            // lets the listener tell a name tap from an online-test tap.
            view.findViewById<Button>(R.id.ti_visitOnlineTest).setOnClickListener { listener.onItemClick(test.id,view.findViewById<Button>(R.id.ti_visitOnlineTest).id) }

        }
        companion object {
            private const val Grad = "GRAD"
        }
    }

}
