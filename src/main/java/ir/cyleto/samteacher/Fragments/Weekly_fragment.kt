/*
 * Builds a weekly timetable from scheduleList on every resume. It marks entries on today's Persian
 * weekday as selected, groups the entries into six per-day lists and gives them to Weekly_Adapter.
 * onCreateView only inflates the layout, while onResume looks up the RecyclerView and layout
 * manager that fillRecycler needs.
 */
package ir.cyleto.samteacher.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.Adapter.Weekly_Adapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.Schedule

import java.util.ArrayList
import java.util.Calendar
import java.util.TimeZone

import saman.zamani.persiandate.PersianDate

class Weekly_fragment: Fragment() {
    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: Weekly_Adapter
    private lateinit var recycler :RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.news_tab, container, false)
        return view
    }
    override fun onResume() {
        super.onResume()

        recycler = view!!.findViewById<RecyclerView>(R.id.ni_Recycler)
        linearLayoutManager = LinearLayoutManager(context)
        fillRecycler()
    }

    /**
     * This must run after onResume has set recycler and linearLayoutManager, or the lateinit
     * access throws.
     */
    fun fillRecycler(){
        recycler.layoutManager = linearLayoutManager
        var days: ArrayList<List<Schedule>> = arrayListOf()
        val now = Calendar.getInstance(TimeZone.getDefault()).time
        var nowPersian = PersianDate(now)
        // Mark today's entries as selected
        scheduleList.filter { it.scd_DayNum == nowPersian.dayOfWeek() }.forEach {it.scd_Selected = true}
        // Index i holds the entries with scd_DayNum == i, for i from 0 to 5. Entries [a: day 0, b:
        // day 0, c: day 2] give [[a, b], [], [c], [], [], []], and day numbers outside 0..5 are
        // left out.
        for (i in 0..5){
            val inDay = scheduleList.filter {it.scd_DayNum == i }
            days.add(inDay)
        }
        adapter = Weekly_Adapter(days)
        recycler.adapter = adapter
    }
}
