/*
 * Displays one scheduled class session, chosen through the shared selectedSchedule, with tabs for
 * discipline, exams, homework and students. onCreate fills the header and calls getStudents.
 * getStudents clears the shared lists, fetches the session's students, absences, homework, exams
 * and discipline records in one request, fills the lists, and only then calls start to build the
 * tabs. A floating button fans out four action buttons that open the roll call, discipline,
 * homework and exam editors. A dialog returning -1, or a successful discipline result, relaunches
 * the activity so everything reloads.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_URL
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout

import ir.cyleto.samteacher.Dialogs.AddExamDialogFragment
import ir.cyleto.samteacher.Dialogs.AddHomeWorkDialogFragment
import ir.cyleto.samteacher.Dialogs.RollCallDialogFragment
import ir.cyleto.samteacher.Dialogs.absentsUN
import ir.cyleto.samteacher.Fragments.Discipline_Fragment
import ir.cyleto.samteacher.Fragments.ExamFragment
import ir.cyleto.samteacher.Fragments.HomeWorkFragment
import ir.cyleto.samteacher.Fragments.StudentsFragment
import ir.cyleto.samteacher.models.Absent
import ir.cyleto.samteacher.models.Discipline
import ir.cyleto.samteacher.models.Ex_Hm_Mode
import ir.cyleto.samteacher.models.Exams
import ir.cyleto.samteacher.models.HomeWorks
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.NUMBERS_IN_LETERS
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.disciplineList
import ir.cyleto.samteacher.models.examList
import ir.cyleto.samteacher.models.homeWorksList
import ir.cyleto.samteacher.models.selectedDisc
import ir.cyleto.samteacher.models.selectedEX
import ir.cyleto.samteacher.models.selectedHM
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.selectedStudents
import ir.cyleto.samteacher.models.studentsList

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

/**
 * This is top-level, so it is shared across the app. The homework and exam buttons set it just
 * before opening their dialog, which records globally which kind is being added.
 */
var mod: Ex_Hm_Mode = Ex_Hm_Mode.DISCIPLINE;

class ClassActivity : AppCompatActivity(),IExamHomeworkReturnDialog {

    /**
     * True while the action buttons are fanned out. The main button and the back key check it to
     * decide whether to close them.
     */
    var FABsVisible = false
    /**
     * ViewPagerAdapter.addFragment fills this in tab order, so index 3 is StudentsFragment;
     * onReturnDialog indexes it directly by tab number.
     */
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList = ArrayList<String>()
    /**
     * Request code that onActivityResult matches for the discipline editor.
     */
    var NEW_DISCIPLINE_KEY=100
    /**
     * A single roll call dialog instance, reused by both roll call buttons.
     */
    private val newFragment = RollCallDialogFragment.newInstance(RollcallMode.ROLLCALL)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.class_layout) // main container view loads

        // date refers to the same object as selectedSchedule.date, so addDay moves the shared
        // schedule date itself by scd_DayNum minus its weekday. For example, weekday 2 with
        // scd_DayNum 4 moves it two days ahead. The header and the request below both use the
        // moved date.
        var date=selectedSchedule!!.date
        date.addDay(selectedSchedule!!.scd_DayNum-selectedSchedule!!.date.dayOfWeek())

        // scd_TimeNum is used directly as an index into NUMBERS_IN_LETERS, so it must lie within
        // that array's bounds.
        findViewById<TextView>(R.id.c_timnuum).text= NUMBERS_IN_LETERS[selectedSchedule!!.scd_TimeNum]
        findViewById<TextView>(R.id.c_date).text="${selectedSchedule!!.date.dayName()} ${selectedSchedule!!.date.shDay} ${selectedSchedule!!.date.monthName()}"
        findViewById<TextView>(R.id.c_lessonName).text="${selectedSchedule!!.le_Name} ${getString(
            R.string._class
        )}  ${selectedSchedule!!.classRoom.cl_Name}"
        getStudents()

        findViewById<ImageView>(R.id.c_goback).setOnClickListener {
            finish()
        }

        // When closed, this shows the overlay and fans the four buttons upward starting from -450,
        // with staggered durations. When open, the same press closes them.
        findViewById<FloatingActionButton>(R.id.c_floatingbutton).setOnClickListener {
            if(!FABsVisible){

                findViewById<RelativeLayout>(R.id.c_fabs).visibility=View.VISIBLE
                findViewById<RelativeLayout>(R.id.c_fabs).animate()
                    .translationY(0f)
                    .setDuration(100)

                animateFABs(-450f,500)
                FABsVisible=true

            }else{
                hideFAB()

            }

        }

        val ft=supportFragmentManager

        findViewById<LinearLayout>(R.id.c_fab_rollcall).setOnClickListener {
            newFragment.show(ft, "dialog")
            findViewById<RelativeLayout>(R.id.c_fabs).visibility=View.GONE
        }

        findViewById<LinearLayout>(R.id.c_dorollcall).setOnClickListener {
            newFragment.show(ft, "dialog")
            findViewById<RelativeLayout>(R.id.c_fabs).visibility=View.GONE
        }

        findViewById<RelativeLayout>(R.id.c_fabs).setOnClickListener {
            hideFAB()
        }




        // selectedDisc is replaced with a new Discipline before the editor opens. The editor's
        // result comes back to onActivityResult under NEW_DISCIPLINE_KEY.
        findViewById<LinearLayout>(R.id.c_fab_discipline).setOnClickListener{
            hideFAB()
            selectedDisc=Discipline()
            startActivityForResult(Intent(this,NewDisciplineActivity::class.java),NEW_DISCIPLINE_KEY)
        }
        findViewById<LinearLayout>(R.id.c_fab_addhomework).setOnClickListener {
            selectedHM=HomeWorks()
            mod=Ex_Hm_Mode.HOMEWORK
            AddHomeWorkDialogFragment.newInstance(false).show(supportFragmentManager,"dialog")
            hideFAB()
        }
        findViewById<LinearLayout>(R.id.c_fab_addexam).setOnClickListener{
            selectedEX=Exams()
            mod=Ex_Hm_Mode.EXAM
            val examDialog: AddExamDialogFragment = AddExamDialogFragment()
            examDialog.show(supportFragmentManager,"dialog")
            hideFAB()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After a successful discipline save, the activity relaunches with its own intent and
        // finishes. onCreate and getStudents then run again on fresh data.
        if (requestCode === NEW_DISCIPLINE_KEY) {
            if (resultCode === RESULT_OK) {
                startActivity(intent)
                finish()

            }
        }

    }

    override fun onReturnDialog(targetTab: Int) {

        // A non-negative targetTab refreshes that tab's fragment by calling onResume directly and
        // then selects the tab. Index 3 is the students tab, and returning to it also hides the
        // roll call prompt.
        if(targetTab>=0){
            mFragmentList[targetTab].onResume()
            findViewById<TabLayout>(R.id.c_tabs).getTabAt(targetTab)!!.select()
            if(targetTab==3) findViewById<LinearLayout>(R.id.c_dorollcall).visibility=View.GONE
        }
        // -1 asks for a full reload, which runs getStudents again in a new instance.
        if(targetTab==-1){
            startActivity(intent)
            finish()

        }
    }

    override fun onBackPressed() {

        // Back first closes the fanned-out buttons. It leaves the screen only when they are
        // already closed.
        if(FABsVisible){
            hideFAB()
        }else{
            super.onBackPressed()
        }


    }

    /**
     * Returns every button to translation 0 and starts a 1000 ms slide of the overlay downward.
     * Visibility is set to GONE right away, before that slide ends.
     */
    private fun hideFAB(){
            animateFABs(0f,500)
                findViewById<RelativeLayout>(R.id.c_fabs).animate()
                    .translationY(1000f)
                    .setDuration(1000)
                findViewById<RelativeLayout>(R.id.c_fabs).visibility=View.GONE
                FABsVisible=false

    }



    /**
     * Each button's target is 100 px lower than the one before it, and its animation runs 100 ms
     * longer. With maxY -450 and duration 500, discipline goes to -450 over 400 ms and homework
     * goes to -150 over 800 ms. With maxY 0 the targets are 0, 100, 200 and 300.
     */
    fun animateFABs(maxY:Float, duration:Long){
        findViewById<LinearLayout>(R.id.c_fab_discipline).animate()
                .translationY(maxY)
                .setDuration(duration-100)
            findViewById<LinearLayout>(R.id.c_fab_rollcall).animate()
                .translationY(maxY+100)
                .setDuration(duration+100)
            findViewById<LinearLayout>(R.id.c_fab_addexam).animate()
                .translationY(maxY+200)
                .setDuration(duration+200)
           findViewById<LinearLayout>(R.id.c_fab_addhomework).animate()
                .translationY(maxY+300)
                .setDuration(duration+300)
    }

    /**
     * Called only after getStudents has filled the shared lists. It builds the tabs, selects the
     * students tab at index 3 and hides the progress bar. Calling it a second time on the same
     * instance would append four more fragments to mFragmentList.
     */
    fun start(){


        setupViewPager(findViewById<ViewPager>(R.id.c_viewpager)!!)
        findViewById<TabLayout>(R.id.c_tabs)!!.setupWithViewPager(findViewById<ViewPager>(R.id.c_viewpager))
        findViewById<TabLayout>(R.id.c_tabs)!!.getTabAt(3)!!.select()
        findViewById<ProgressBar>(R.id.c_progress).visibility=View.GONE


    }


    fun getStudents(){
        findViewById<ProgressBar>(R.id.c_progress).visibility=View.VISIBLE
        // Every shared list is emptied before the request, so any screen that reads them sees
        // nothing until the response fills them again.
        studentsList.clear()
        absentsUN.clear()
        homeWorksList.clear()
        examList.clear()
        disciplineList.clear()
        selectedStudents.clear()

        val queue = Volley.newRequestQueue(this)
        // Clearing the cache here, together with setShouldCache(false) below, makes each load go
        // to the server.
        queue.cache.clear()
        val c: Calendar = Calendar.getInstance(TimeZone.getDefault())
        val currentDate = c.time
        val date = PersianDate(currentDate)
        // The Gregorian date is packed as digits with year*10000 + month*100 + day. Month 3 and
        // day 7 end the string in 0307, because the arithmetic pads both parts to two digits.
        val datestring=((selectedSchedule!!.date.grgYear*10000)+(selectedSchedule!!.date.grgMonth*100)+selectedSchedule!!.date.grgDay).toString()
        // The class id, lesson id, time slot and date together identify one session on the server.
        val url = "${BASE_URL}students.php?cl_id=${selectedSchedule!!.classRoom.cl_ID}&l=${selectedSchedule!!.le_ID}&t=${selectedSchedule!!.scd_TimeNum}&date=${datestring}"

        val studentsRequest = StringRequest(Request.Method.GET, url,
            object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    val strResp = response.toString()
                    val jsonObj = JSONObject(strResp)
                    // getJSONArray throws a JSONException when a key is missing, so all five
                    // arrays must be present in the reply.
                    val studentsObject= jsonObj.getJSONArray("students")
                    val absentsObject= jsonObj.getJSONArray("absents")
                    val hmObject= jsonObj.getJSONArray("hm")
                    val examObject= jsonObj.getJSONArray("exam")
                    val desciplineObject= jsonObj.getJSONArray("descipline")


                    for(i in 0..studentsObject.length()-1){
                        val h= studentsObject.getJSONObject(i)
                        val student= Students(h)
                        // absentsUN was emptied at the start of getStudents, so unless something
                        // refills it in the meantime, each student starts as present here.
                        // Absences are applied by the loop below.
                        student.present = absentsUN.any { it.studentID == student.studentID && it.isAbsent }.not()

                        studentsList.add(student)

                    }

                    for(i in 0..absentsObject.length()-1){
                        val h= absentsObject.getJSONObject(i)
                        val a=Absent()
                        a.studentID=h.getString("studentID")
                        // Marks the last student with a matching ID as absent. Every absence must
                        // name a listed student, because indexOfLast returns -1 when nothing
                        // matches and indexing with -1 throws.
                        studentsList.indexOfLast { it.studentID==a.studentID }.also {
                            studentsList[it].present=false
                        }
                    }
                    for(i in 0..hmObject.length()-1){

                        val h= hmObject.getJSONObject(i)

                        homeWorksList.add(HomeWorks(h))
                    }
                    for(i in 0..examObject.length()-1){

                        val h= examObject.getJSONObject(i)

                        examList.add(Exams(h))
                    }
                    for(i in 0..desciplineObject.length()-1){

                        val h= desciplineObject.getJSONObject(i)

                        disciplineList.add(Discipline(h))
                    }
                    // A nonzero rollcall field hides the roll call prompt and zero shows it. start
                    // runs only after every list has been filled.
                    if(jsonObj.getInt("rollcall")!=0) findViewById<LinearLayout>(R.id.c_dorollcall).visibility=View.GONE else  findViewById<LinearLayout>(R.id.c_dorollcall).visibility=View.VISIBLE
                        start()

                }

            },

            object : Response.ErrorListener {
                // On any network or server error, a connection error toast appears and the error
                // screen opens on top. That screen's retry button only finishes, which returns
                // here without fetching again.
                override fun onErrorResponse(it: VolleyError?) {
                    Toast.makeText(this@ClassActivity,"خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                    startActivity(Intent(this@ClassActivity,ConnectionErrorActivity::class.java))
                }
            }
        )
        studentsRequest.setShouldCache(false)
        queue.add(studentsRequest)

    }

    /**
     * The order of the addFragment calls sets the tab indexes used elsewhere: 0 discipline, 1
     * exams, 2 homework, 3 students.
     */
    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(
            supportFragmentManager
        )
        adapter.addFragment(Discipline_Fragment(), "انضباطی/تشویقی ")
        adapter.addFragment(ExamFragment(), getString(R.string.examName))
        adapter.addFragment(HomeWorkFragment(), "تکالیف")
        adapter.addFragment(StudentsFragment(), "دانش آموزان")

        viewPager.adapter = adapter
    }

    /**
     * An inner class so it can append to the activity's fragment and title lists. position indexes
     * both lists, and addFragment keeps their lengths equal.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) :
        FragmentPagerAdapter(manager) {
        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }



}
