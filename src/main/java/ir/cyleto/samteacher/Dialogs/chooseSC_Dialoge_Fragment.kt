/*
 * Offers a choice between the schedules that fall on one day and time slot. `newInstance` stores
 * "day" and "time" in the arguments bundle. `onCreateView` reads them back to filter the shared
 * `scheduleList` and labels two buttons with each lesson and classroom name. A tap sets the shared
 * `selectedSchedule` and opens `ClassActivity`. A long press sets it and then replaces this dialog
 * with `ClassDetailsDialogFragment`. The arguments are read with `!!`, so the dialog must be
 * created through `newInstance`.
 */
package ir.cyleto.samteacher.Dialogs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.DialogFragment

import ir.cyleto.samteacher.ClassActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Schedule
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedSchedule

    class chooseSC_Dialoge_Fragment : DialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.choose_schedule_layout, container, false)
        val firstButton: Button = view.findViewById(R.id.cs_sc1)
        val secondButton: Button = view.findViewById(R.id.cs_sc2)

        // Only schedules matching both values are kept; with day 2 and time 3, only entries whose
        // `scd_DayNum` is 2 and `scd_TimeNum` is 3 remain.
        val schedule: List<Schedule> = scheduleList.filter {
           it.scd_DayNum==arguments!!.getInt("day")&& it.scd_TimeNum==arguments!!.getInt(
               "time"
           )
        }

        // Labels are set only when there is at least one match; otherwise the buttons keep the
        // text from the layout.
        if (schedule.isNotEmpty())
        {
            firstButton.text=schedule[0].le_Name + " کلاس " + schedule[0].classRoom.cl_Name
            secondButton.text=schedule[1].le_Name + " کلاس " + schedule[1].classRoom.cl_Name

        }

        // A tap opens the class screen without dismissing the dialog.
        firstButton.setOnClickListener{
            selectedSchedule =schedule[0]
            context!!.startActivity(Intent(context,ClassActivity::class.java))
        }
        secondButton.setOnClickListener{
            selectedSchedule =schedule[1]
            context!!.startActivity(Intent(context,ClassActivity::class.java))
        }

        // Returning true consumes the long press, so the ordinary click listener does not also
        // fire.
        firstButton.setOnLongClickListener{
            selectedSchedule =schedule[0]
            showDetails()
            return@setOnLongClickListener true
        }
        secondButton.setOnLongClickListener{
            selectedSchedule =schedule[1]
            showDetails()
            return@setOnLongClickListener true
        }
        return view
    }

    companion object {

        /**
         * The values go into the arguments bundle, which Android keeps when it recreates the
         * fragment; constructor parameters would not survive that.
         */
        fun newInstance(day:Int,time:Int): chooseSC_Dialoge_Fragment {
            val f = chooseSC_Dialoge_Fragment()

            val args = Bundle()
            args.putInt("day", day)
            args.putInt("time", time)
            f.arguments = args

            return f
        }
    }
    /**
     * The details dialog is shown through the same fragment manager, with this fragment as its
     * target under request code 1. Only then does this dialog dismiss itself. Callers set
     * `selectedSchedule` before calling it.
     */
    fun showDetails() {

        //Set the fragment itself as a listener for the child fragment
        val ft= fragmentManager!!
        val newFragment:DialogFragment = ClassDetailsDialogFragment() //calling the custom dialog fragment here
        newFragment.setTargetFragment(this, 1)
        newFragment.show(ft, "dialog")
        dismiss()
    }

}
