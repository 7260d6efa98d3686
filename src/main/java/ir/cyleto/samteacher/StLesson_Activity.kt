/*
 * Shows one lesson of the selected student: its picture, name, teacher, average and rate, above
 * three tabs for that lesson's disciplines, homework and exams. onCreate finds the lesson in
 * selectedStudent.lessons by the "le_id" intent extra. It passes the lesson's ID to each tab's
 * fragment through ViewPagerAdapter. The average appears as a descriptive label or a number,
 * depending on the selected schedule. The last tab opens first.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_LE_PIC_URL
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import de.hdodenhof.circleimageview.CircleImageView
import ir.cyleto.samteacher.Fragments.StDisciplines_Fragment
import ir.cyleto.samteacher.Fragments.StExams_fragment
import ir.cyleto.samteacher.Fragments.StHomeWork_Fragment
import ir.cyleto.samteacher.models.Lesson
import ir.cyleto.samteacher.models.descriptive_score
import ir.cyleto.samteacher.models.scoreToDescriptive
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.selectedStudent

class StLesson_Activity : AppCompatActivity() {
    /**
     * Replaced in onCreate by the lookup result, which is null when no lesson matches; the later
     * !! uses then throw.
     */
    var selectedLesson: Lesson? = Lesson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.st_lesson_layout)
        // findLast takes the last lesson if several share the ID; a missing extra is looked up as
        // 0.
        selectedLesson = selectedStudent.lessons.findLast { it.le_ID == this.intent.getIntExtra("le_id", 0) }
        // The picture URL is the base URL, the lesson ID and ".jpg", e.g. ID 12 gives "…12.jpg".
        Glide.with(this).load("${BASE_LE_PIC_URL}${selectedLesson!!.le_ID}.jpg")
            .into(findViewById<CircleImageView>(R.id.l_lessonImage))
        findViewById<TextView>(R.id.l_lessonName).text = selectedLesson!!.le_Name
        findViewById<TextView>(R.id.l_teacher).text =
            " " + selectedLesson!!.te_fName + " " + selectedLesson!!.te_lName
        // An average of 0 is shown as the bare label with no value.
        if (selectedLesson!!.le_Ave == 0) {
            findViewById<TextView>(R.id.l_avg).text = getString(R.string.avg)
        } else {
            // For descriptive schedules, scoreToDescriptive turns the average into an index into
            // descriptive_score, and that entry follows the label.
            if (selectedSchedule!!.sc_IsDescriptive) {
                findViewById<TextView>(R.id.l_avg).text =
                    getString(R.string.avg) + descriptive_score[scoreToDescriptive(selectedLesson!!.le_Ave)]
            } else {
                findViewById<TextView>(R.id.l_avg).text =
                    getString(R.string.avg) + selectedLesson!!.le_Ave.toShort().toString()

            }
        }

        // The rate is appended only when positive; otherwise the label stands alone.
        if (selectedLesson!!.le_Rate > 0) {
            findViewById<TextView>(R.id.l_rate).text =
                getString(R.string.rate) + selectedLesson!!.le_Rate.toString()
        } else {
            findViewById<TextView>(R.id.l_rate).text = getString(R.string.rate)
        }


        val viewPager = findViewById<ViewPager>(R.id.l_viewpager)
        // The adapter is set first so setupWithViewPager can build one tab per page from
        // getPageTitle.
        setupViewPager(viewPager)

        findViewById<TabLayout>(R.id.l_tabs).setupWithViewPager(findViewById<ViewPager>(R.id.l_viewpager))

        // Index tabCount - 1 selects the last page added, the exams fragment.
        findViewById<TabLayout>(R.id.l_tabs).getTabAt(findViewById<TabLayout>(R.id.l_tabs).tabCount - 1)!!
            .select()

        findViewById<ImageView>(R.id.l_goback).setOnClickListener { finish() }
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        // The order of these calls fixes the tab order: disciplines, homework, exams.
        adapter.addFragment(StDisciplines_Fragment.newInstance(selectedLesson!!.le_ID), "انظباطی")
        adapter.addFragment(StHomeWork_Fragment.newInstance(selectedLesson!!.le_ID), "تکالیف")
        adapter.addFragment(StExams_fragment.newInstance(selectedLesson!!.le_ID), "نمرات ")
        viewPager.adapter = adapter
    }

    /**
     * Pages and titles sit in two lists at matching indexes; addFragment appends to both, so
     * position n always pairs fragment n with title n.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        /**
         * Returns the instance built in setupViewPager rather than creating a new fragment.
         */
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
