/*
 * Shows a week's timetable in a RecyclerView, with one row per day and up to six time-slot cells
 * in each row. The adapter pairs each day's list of Schedule entries with the Persian weekday name
 * at the same position and passes both to WeeklyHolder.bindItems. That method resets the recycled
 * row, groups the day's entries by scd_TimeNum, writes lesson and classroom names into the cells
 * and attaches tap handlers. Tapping a cell with one lesson stores it in the shared
 * selectedSchedule and opens ClassActivity, and long-pressing it opens a details dialog. A cell
 * with two lessons opens a chooser dialog on either gesture, and every dialog path needs the row's
 * context to be a Home activity.
 */
package ir.cyleto.samteacher.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import ir.cyleto.samteacher.ClassActivity
import ir.cyleto.samteacher.Dialogs.ClassDetailsDialogFragment
import ir.cyleto.samteacher.Dialogs.chooseSC_Dialoge_Fragment
import ir.cyleto.samteacher.Home
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Schedule
import ir.cyleto.samteacher.models.selectedSchedule
import saman.zamani.persiandate.PersianDate
import java.util.Calendar
import java.util.TimeZone

/**
 * schedules holds one inner list per row, and position i of the outer list is matched with
 * DayNames[i].
 */
class Weekly_Adapter(private val schedules: ArrayList<List<Schedule>>) : RecyclerView.Adapter<Weekly_Adapter.WeeklyHolder>() {
    /**
     * Weekday names indexed by row position, starting from Saturday. onBindViewHolder reads this
     * list by position, so schedules must have at most seven entries.
     */
    private val DayNames: ArrayList<String> = arrayListOf("شنبه",  "یکشنبه" ,"دوشنبه" ,"سه شنبه" , "چهارشنبه" ,"پنجشنبه" , "جمعه")

    /**
     * Holds a single day row. Taps on the whole row only write a log line; the cell listeners set
     * in bindItems do the real work.
     */
    class WeeklyHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener  {
        private var view: View = v
        companion object {
            private val Grad = "GRAD"
        }
        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }

        // schedule is every entry for this day, in any order. A cell's slot comes only from
        // scd_TimeNum, and entries whose scd_TimeNum is outside 0..5 are never shown.
        fun bindItems(schedule: List<Schedule>, dayname:String) {
            val tehran = TimeZone.getDefault()
            val cal = Calendar.getInstance(tehran)
            val dat = PersianDate(cal.time)
            view.findViewById<TextView>(R.id.WI_day).text = dayname
            // A recycled row first drops the day it showed before: its lessons, their taps and its
            // highlight, so a day with no classes or not today shows none of them
            view.findViewById<LinearLayout>(R.id.WI_Cl0).setBackgroundResource(R.color.white)
            view.findViewById<TextView>(R.id.WI_day).textSize = 13F
            for (id in arrayOf(R.id.WI_Cl00, R.id.WI_Cl01, R.id.WI_Cl02, R.id.WI_Cl03, R.id.WI_Cl04, R.id.WI_Cl05)) {
                view.findViewById<TextView>(id).text = ""
                view.findViewById<TextView>(id).setOnClickListener(null)
                view.findViewById<TextView>(id).setOnLongClickListener(null)
                view.findViewById<TextView>(id).setTextColor(ContextCompat.getColor(view.context, R.color.textDark))
                view.findViewById<TextView>(id).textSize = 11F
            }
            if(schedule.size > 0) {
                // Columns 3..5 are only shown when a later time slot is in use
                view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.GONE
                view.findViewById<TextView>(R.id.WI_Cl04).visibility = View.GONE
                view.findViewById<TextView>(R.id.WI_Cl05).visibility = View.GONE
                // Only the first entry's scd_Selected decides whether the whole row is
                // highlighted, with larger text and the accent color.
                if (schedule[0].scd_Selected){
                    view.findViewById<LinearLayout>(R.id.WI_Cl0).setBackgroundResource(R.drawable.selected_row)
                    view.findViewById<TextView>(R.id.WI_Cl00).setTextColor(ContextCompat.getColor(view.context, R.color.defaultColor))
                    view.findViewById<TextView>(R.id.WI_Cl01).setTextColor(ContextCompat.getColor(view.context, R.color.defaultColor))
                    view.findViewById<TextView>(R.id.WI_Cl02).setTextColor(ContextCompat.getColor(view.context, R.color.defaultColor))
                    view.findViewById<TextView>(R.id.WI_Cl03).setTextColor(ContextCompat.getColor(view.context, R.color.defaultColor))
                    view.findViewById<TextView>(R.id.WI_Cl04).setTextColor(ContextCompat.getColor(view.context, R.color.defaultColor))
                    view.findViewById<TextView>(R.id.WI_Cl05).setTextColor(ContextCompat.getColor(view.context, R.color.defaultColor))
                    view.findViewById<TextView>(R.id.WI_day).textSize = 12F
                    view.findViewById<TextView>(R.id.WI_Cl00).textSize = 12F
                    view.findViewById<TextView>(R.id.WI_Cl01).textSize = 12F
                    view.findViewById<TextView>(R.id.WI_Cl02).textSize = 12F
                    view.findViewById<TextView>(R.id.WI_Cl03).textSize = 12F
                    view.findViewById<TextView>(R.id.WI_Cl04).textSize = 12F
                    view.findViewById<TextView>(R.id.WI_Cl05).textSize = 12F
                }
                // Gets exactly one string for each slot 0..5, so index i in this list always
                // matches cell WI_Cl0i below.
                var lenames = ArrayList<String>()
                for (i in 0..5)
                {
                    var sc = schedule.filter { b -> b.scd_TimeNum == i }
                    if(sc.size > 0)
                    {
                        // Showing a later slot also shows every optional column before it. For
                        // example, a lesson only in slot 4 makes columns 3 and 4 visible and
                        // leaves column 5 hidden, so the visible cells stay contiguous.
                        if (i == 3) view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.VISIBLE
                        if (i == 4) {
                            view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.WI_Cl04).visibility = View.VISIBLE
                        }
                        if (i == 5) {
                            view.findViewById<TextView>(R.id.WI_Cl03).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.WI_Cl04).visibility = View.VISIBLE
                            view.findViewById<TextView>(R.id.WI_Cl05).visibility = View.VISIBLE
                        }
                    }
                    // For one lesson the cell shows "name\nroom". For two lessons A in R1 and B in
                    // R2 it shows "A - B  \n R1 - R2". Three or more lessons in one slot fall to
                    // the else branch and show an empty cell. The !! calls throw if le_Name or
                    // classRoom is null for a slot holding one or two entries.
                    if (sc.size == 1)
                    {
                        lenames.add(sc[0].le_Name!! + "\n" + sc[0].classRoom!!.cl_Name)
                    }
                    else if(sc.size == 2)
                    {
                        lenames.add(sc[0].le_Name!! + " - " + sc[1].le_Name!! + "  \n " +sc[0].classRoom!!.cl_Name+ " - "  + sc[1].classRoom!!.cl_Name)
                    }
                    else{
                        lenames.add("")
                    }
                }
                view.findViewById<TextView>(R.id.WI_Cl00).text = lenames[0]
                view.findViewById<TextView>(R.id.WI_Cl01).text = lenames[1]
                view.findViewById<TextView>(R.id.WI_Cl02).text = lenames[2]
                view.findViewById<TextView>(R.id.WI_Cl03).text = lenames[3]
                view.findViewById<TextView>(R.id.WI_Cl04).text = lenames[4]
                view.findViewById<TextView>(R.id.WI_Cl05).text = lenames[5]

                // Each tap filters the day list captured at bind time again, so textclick gets the
                // entries for that cell's slot only.
                view.findViewById<TextView>(R.id.WI_Cl00).setOnClickListener {textclick(schedule.filter { b -> b.scd_TimeNum == 0 })}
                view.findViewById<TextView>(R.id.WI_Cl01).setOnClickListener {textclick(schedule.filter { b -> b.scd_TimeNum == 1 })}
                view.findViewById<TextView>(R.id.WI_Cl02).setOnClickListener {textclick(schedule.filter { b -> b.scd_TimeNum == 2 })}
                view.findViewById<TextView>(R.id.WI_Cl03).setOnClickListener {textclick(schedule.filter { b -> b.scd_TimeNum == 3 })}
                view.findViewById<TextView>(R.id.WI_Cl04).setOnClickListener {textclick(schedule.filter { b -> b.scd_TimeNum == 4 })}
                view.findViewById<TextView>(R.id.WI_Cl05).setOnClickListener {textclick(schedule.filter { b -> b.scd_TimeNum == 5 })}

                // Unlike the click handlers, these listeners are built right now, each holding the
                // slot's entries as filtered during this bind.
                view.findViewById<TextView>(R.id.WI_Cl00).setOnLongClickListener(textLongclick(schedule.filter { b -> b.scd_TimeNum == 0 }))
                view.findViewById<TextView>(R.id.WI_Cl01).setOnLongClickListener(textLongclick(schedule.filter { b -> b.scd_TimeNum == 1 }))
                view.findViewById<TextView>(R.id.WI_Cl02).setOnLongClickListener(textLongclick(schedule.filter { b -> b.scd_TimeNum == 2 }))
                view.findViewById<TextView>(R.id.WI_Cl03).setOnLongClickListener(textLongclick(schedule.filter { b -> b.scd_TimeNum == 3 }))
                view.findViewById<TextView>(R.id.WI_Cl04).setOnLongClickListener(textLongclick(schedule.filter { b -> b.scd_TimeNum == 4 }))
                view.findViewById<TextView>(R.id.WI_Cl05).setOnLongClickListener(textLongclick(schedule.filter { b -> b.scd_TimeNum == 5 }))

            }
        }

        // Acts on a cell's entries by count. With no entries, or three or more, the tap does
        // nothing.
        fun textclick(schedule: List<Schedule>){
            if(schedule.size == 1)
            {
                // selectedSchedule is set even when le_ID is not positive and no activity starts.
                // Code that reads it later sees this entry either way.
                selectedSchedule = schedule[0]
                if (selectedSchedule!!.le_ID > 0)view.context.startActivity(Intent(view.context, ClassActivity::class.java))
            }
            else if(schedule.size == 2)
            {
                // The cast gives null for any context other than Home, and the !! then throws. The
                // chooser is given only the first entry's day and slot numbers, not the entries
                // themselves.
                var mContext = (view.context as? Home)!!
                var ft: FragmentManager = mContext.supportFragmentManager
                val newFragment = chooseSC_Dialoge_Fragment.newInstance(schedule[0].scd_DayNum, schedule[0].scd_TimeNum)
                newFragment.show(ft, "dialog")
            }
            
        }

        // Builds the long-press handler for one cell from its entries as filtered at bind time.
        fun textLongclick(schedule: List<Schedule>):View.OnLongClickListener{
            return object : View.OnLongClickListener {
                override fun onLongClick(it: View): Boolean {
                    var mContext:Home?
                    if(schedule.size == 1)
                    {
                        selectedSchedule = schedule[0]
                        if (selectedSchedule!!.le_ID > 0){
                            mContext = (view.context as? Home)
                            var ft: FragmentManager = mContext!!.supportFragmentManager
                            // The dialog is given no arguments. The only lesson data set just
                            // before it is the shared selectedSchedule.
                            var newFragment = ClassDetailsDialogFragment()
                            newFragment.show(ft, "dialog")
                        }
                    }
                    else if(schedule.size == 2)
                    {
                        mContext = (view.context as? Home)
                        var ft: FragmentManager = mContext!!.supportFragmentManager
                        val newFragment = chooseSC_Dialoge_Fragment.newInstance(schedule[0].scd_DayNum, schedule[0].scd_TimeNum)
                        newFragment.show(ft, "dialog")
                    }
                    // Returns true even when nothing was shown, so the long press is consumed and
                    // the cell's click handler does not also fire.
                    return true
                }
            }
        }

    }

    /**
     * Gives back the adapter's own list rather than a copy, so changes a caller makes to it change
     * the names shown on later binds.
     */
    fun getDayNames():ArrayList<String> {
        return this.DayNames
    }
    /**
     * Must run in order with the lookups below: position picks both the day's entries and its
     * name, so a position of seven or more fails on DayNames.
     */
    override fun onBindViewHolder(holder: WeeklyHolder, position: Int) {
        val daySchedules = schedules[position]
        val dayName = DayNames[position]
        holder.bindItems(daySchedules, dayName)
    }

    /**
     * Every row uses the same layout, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeeklyHolder {
        val inflatedView = parent.inflate(R.layout.weekly_item_layout, false)
        return WeeklyHolder(inflatedView)
    }

    /**
     * The row count follows schedules alone, even though DayNames has a fixed seven names.
     */
    override fun getItemCount(): Int {
        return schedules.size
    }
}
