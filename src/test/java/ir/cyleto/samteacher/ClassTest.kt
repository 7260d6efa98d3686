/*
 * Drives ClassActivity and the screens and dialogs it opens through Robolectric, against the stub
 * SchoolServer. Each test then checks the views and also the server's tables through rows().
 * Answers come back on other threads, so every read of the screen polls through waitFor, idling
 * the main looper between tries. openClass sets the state ClassActivity reads (teacher,
 * scheduleList, selectedSchedule) before building it. It then waits for the first layout and for
 * the progress view to go. The tab, row and dialog helpers find views by id and by shown text, so
 * the tests depend on the Persian names and dates held by the stub's data.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog
import ir.cyleto.samteacher.Adapter.StExam_Adapter
import ir.cyleto.samteacher.Adapter.StHomeWork_Adapter
import ir.cyleto.samteacher.Dialogs.ClassDetailsDialogFragment
import ir.cyleto.samteacher.Fragments.Discipline_Fragment
import ir.cyleto.samteacher.Fragments.ExamFragment
import ir.cyleto.samteacher.Fragments.HomeWorkFragment
import ir.cyleto.samteacher.Fragments.StudentsFragment
import ir.cyleto.samteacher.Fragments.Weekly_fragment
import ir.cyleto.samteacher.models.Schedule
import ir.cyleto.samteacher.models.StExam
import ir.cyleto.samteacher.models.StHomeWorks
import ir.cyleto.samteacher.models.homeWorksList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import saman.zamani.persiandate.PersianDate
import java.net.URL
import java.time.Duration

/** The class session. Schedule ids are those of stubs/server/school.json. A tall screen shows whole lists. */
@Config(qualifiers = "w400dp-h1600dp")
class ClassTest : AppTest() {

    /**
     * Advances the main looper's clock by 300 ms and runs every task that falls due in that time,
     * including delayed ones such as list binding and animations.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    /**
     * Reads the stub server directly, with a blocking call on the test thread, bypassing the app.
     * SchoolServer.start() yields the base URL, as AppTest's use of URI(...).port shows.
     */
    private fun get(path: String) = JSONObject(URL(SchoolServer.start() + path).readText())


    /** Fills the timetable from schudule.php as Home does, picks a slot as Weekly_Adapter does and opens the class. */
    private fun openClass(id: Int): ActivityController<ClassActivity> {
        // The teacher id has to match the t_id in the timetable query, because the class screen
        // asks the server on behalf of this teacher.
        teacher.te_ID = "0012345678"
        val list = get("/api99/teachers/schudule.php?t_id=0012345678").getJSONArray("t_schedule")
        scheduleList.clear()
        for (i in 0 until list.length()) scheduleList.add(Schedule(list.getJSONObject(i)))
        // Throws NoSuchElementException when the timetable has no slot with this id, so each
        // test's id must exist in the stub's data.
        selectedSchedule = scheduleList.first { it.Scd_ID == id }
        val c = drawnFirst { Robolectric.buildActivity(ClassActivity::class.java).setup() }
        loaded(c.get())
        return c
    }

    /** Starts the class holding the server's answer until the screen is drawn once, as on a phone. */
    private fun drawnFirst(start: () -> ActivityController<ClassActivity>) = synchronized(SchoolServer.get().lock()) {
        // The lock is held until c_viewpager has completed a layout pass, because the block only
        // returns after waitFor succeeds. waitFor keeps idling the main looper inside the lock, so
        // the screen can still be drawn.
        start().also { c -> waitFor("first layout") { c.get().findViewById<View>(R.id.c_viewpager)!!.isLaidOut } }
    }

    /** NewDisciplineActivity's result reaches the class, which then opens afresh in its place. */
    private fun returned(a: ClassActivity, start: android.content.Intent, form: Activity): ClassActivity {
        // Finishing is the form's sign that it has set its result code and intent.
        waitFor("saved") { form.isFinishing }
        // Hands the form's result to the class, as Android would on return. The class answers by
        // starting a new ClassActivity and finishing itself, which the next two lines check.
        shadowOf(a).receiveResult(start, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        val again = waitForStart(a, ClassActivity::class.java)
        assertTrue(a.isFinishing)
        // The new class is built from the exact intent the old one started, so the extras it
        // passed are kept.
        return drawnFirst { Robolectric.buildActivity(ClassActivity::class.java, again).setup() }.get().also { loaded(it) }
    }

    /**
     * The class hides c_progress only once its data has been loaded, so GONE here means the lists
     * can be read.
     */
    private fun loaded(a: ClassActivity) =
        waitFor("class loaded") { a.findViewById<View>(R.id.c_progress)!!.visibility == View.GONE }

    /** Selects tab [i] of the class and returns its list. */
    private fun tab(a: ClassActivity, i: Int): RecyclerView {
        a.findViewById<TabLayout>(R.id.c_tabs)!!.getTabAt(i)!!.select()
        // The tab index maps to the page classes in the tabs' order: 0 discipline, 1 exams, 2
        // homework, 3 students.
        val kind = listOf(Discipline_Fragment::class.java, ExamFragment::class.java, HomeWorkFragment::class.java, StudentsFragment::class.java)[i]
        var shown: View? = null // the page on screen (a reloaded class may also hold the old page's fragment)
        waitFor("tab $i") { shown = a.supportFragmentManager.fragments.firstOrNull { kind.isInstance(it) && it.view?.isLaidOut == true }?.view; shown != null }
        // All four pages use the same id for their list, so the search must start from the page's
        // own view and not from the activity.
        return shown!!.findViewById(R.id.ct_recycler)!!
    }

    /**
     * Only the rows attached to the RecyclerView are read, so rows scrolled off screen are
     * missing; this is why the class is set on a tall screen.
     */
    private fun texts(rv: RecyclerView, id: Int): List<String> {
        // Running the looper first lets pending binds and adapter updates reach the rows.
        idle()
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(id)!!.text.toString() }
    }

    /**
     * Compares the whole list, in order, with nothing missing or extra.
     */
    private fun listed(rv: RecyclerView, id: Int, expected: List<String>) =
        waitFor("rows $expected") { texts(rv, id) == expected }

    /** Waits for the row whose view [id] shows [text]. */
    private fun row(rv: RecyclerView, id: Int, text: String): View {
        try {
            waitFor("row $text") { texts(rv, id).any { it.contains(text) } }
        } catch (e: AssertionError) {
            // Adds the texts shown at the time of failure to the error, keeping the timeout as its
            // cause.
            throw AssertionError("no row $text in ${texts(rv, id)}", e)
        }
        // The match uses contains, so when several rows hold the text, the topmost one is
        // returned.
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(id)!!.text.contains(text) }
    }

    private fun dialog(a: FragmentActivity): Fragment {
        idle()
        // Every dialog fragment the app opens here is shown under the tag "dialog"; if none is
        // showing, the !! fails the test.
        return a.supportFragmentManager.findFragmentByTag("dialog")!!
    }

    private fun gone(a: FragmentActivity) = waitFor("dialog closed") { a.supportFragmentManager.findFragmentByTag("dialog") == null }

    private fun confirm() {
        // Presses OK on the most recent AlertDialog, which is the delete confirmation the list
        // rows ask for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun edit(v: View, id: Int, text: String) = v.findViewById<EditText>(id)!!.setText(text)

    /** Picks a Persian date in the date picker the screen opened and presses OK. */
    @Suppress("DEPRECATION")
    private fun pickDate(a: Activity, y: Int, m: Int, d: Int) {
        idle()
        // The Persian date picker is a platform fragment tagged "tpd", so it is found through the
        // deprecated Activity.fragmentManager, which is why the deprecation warning is suppressed.
        val dlg = (a.fragmentManager.findFragmentByTag("tpd") as DatePickerDialog).dialog as android.app.AlertDialog
        val pickers = mutableListOf<NumberPicker>()
        fun walk(v: View) {
            // A depth-first walk collects the NumberPickers in their view order.
            if (v is NumberPicker) pickers.add(v) else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(dlg.window!!.decorView)
        // The order is taken to be year, month, day. For example, 1405, 9, 20 is saved as
        // 2026-12-11, as the discipline test checks.
        pickers[0].value = y; pickers[1].value = m; pickers[2].value = d
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun speak(text: String) {
        // Feeds the latest recognizer a result list holding one string, as if that text had been
        // spoken. The screen's listener then handles it as a normal recognition.
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
        idle()
    }

    /**
     * Formats the Gregorian side of a Persian date as yyyy-MM-dd, the form the server's date
     * columns hold. For example, Gregorian 2026, 1 and 5 gives "2026-01-05".
     */
    private fun day(d: PersianDate) = "%04d-%02d-%02d".format(d.grgYear, d.grgMonth, d.grgDay)

    @Test
    fun previewFromTheTimetableShowsTheLastExamAndHomeworkThenGoesToClass() {
        // Home loads the timetable itself, so the list starts empty and only the teacher id is
        // set.
        teacher.te_ID = "0012345678"
        scheduleList.clear()
        val home = launch(Home::class.java)
        waitFor("timetable") { home.supportFragmentManager.fragments.any { it is Weekly_fragment && it.view != null } }
        val rv = home.supportFragmentManager.fragments.first { it is Weekly_fragment }.requireView().findViewById<RecyclerView>(R.id.ni_Recycler)!!
        waitFor("saturday row") { rv.childCount > 0 }
        rv.getChildAt(0).findViewById<TextView>(R.id.WI_Cl00)!!.performLongClick() // Saturday, first hour: math of class 1
        val d = dialog(home) as ClassDetailsDialogFragment
        val go = d.requireView().findViewById<View>(R.id.d_GoClass)!!
        // The button is enabled only after the dialog's meeting.php request has answered, so this
        // wait means the exam and homework texts are filled in.
        waitFor("meeting.php") { go.isEnabled }
        assertEquals("ریاضی کلاس هفتم الف", d.requireView().findViewById<TextView>(R.id.d_Lesson)!!.text)
        assertEquals("امتحان فصل دو، عبارت های جبری (1403/12/11)", d.requireView().findViewById<TextView>(R.id.d_exam)!!.text)
        assertEquals("تکلیف: حل مسئله های فصل دو و ارسال عکس", d.requireView().findViewById<TextView>(R.id.d_HomeWork)!!.text)
        click(go)
        val intent = waitForStart(home, ClassActivity::class.java)
        val a = launch(ClassActivity::class.java, intent)
        // The class screen shows two spaces between the lesson and the class, unlike the preview
        // dialog's text.
        assertEquals("ریاضی کلاس  هفتم الف", a.findViewById<TextView>(R.id.c_lessonName)!!.text)
    }

    @Test
    fun classLoadsItsListsIntoFourTabsAndTheActionButtonOpensItsMenu() {
        val a = openClass(1).get()
        val tabs = a.findViewById<TabLayout>(R.id.c_tabs)!!
        assertEquals(listOf("انضباطی/تشویقی ", "امتحان", "تکالیف", "دانش آموزان"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The class opens on the students tab, index 3, and not on the first tab.
        assertEquals(3, tabs.selectedTabPosition)
        listed(tab(a, 3), R.id.sti_name, listOf("کریمی محمد", "محمدی سارا", "حسینی امیر", "جعفری زهرا"))
        listed(tab(a, 0), R.id.hwi_HWName, listOf("حسینی امیر", "محمدی سارا"))
        listed(tab(a, 1), R.id.hwi_HWName, listOf("امتحان کتبی فصل دو، عبارت های جبری", "آزمون مستمر فصل یک، عددهای صحیح"))
        // Only the count of homework rows is checked, and not their texts.
        waitFor("homework") { texts(tab(a, 2), R.id.hwi_HWName).size == 3 }
        val fabs = a.findViewById<View>(R.id.c_fabs)!!
        click(a.findViewById(R.id.c_floatingbutton)!!)
        assertEquals(View.VISIBLE, fabs.visibility)
        assertTrue(a.findViewById<View>(R.id.c_fab_rollcall)!!.isShown)
        // Clicking the layer behind the small buttons closes the menu again.
        click(fabs)
        assertEquals(View.GONE, fabs.visibility)
    }

    @Test
    fun rollCallMarksAnAbsentThatTheClassAndTheServerThenShow() {
        val a = openClass(4).get() // class 3, math, Sunday first hour
        // The roll-call prompt shows while this session has no roll call on the server.
        val prompt = a.findViewById<View>(R.id.c_dorollcall)!!
        assertEquals(View.VISIBLE, prompt.visibility)
        click(prompt)
        val rc = dialog(a).requireView()
        // Switching off a student's presence marks them absent for this session.
        click(row(rc.findViewById(R.id.rc_RecyclerView)!!, R.id.rci_name, "شریفی الهام").findViewById(R.id.rci_present_switch)!!)
        click(rc.findViewById(R.id.rc_save)!!)
        gone(a)
        assertEquals(View.GONE, prompt.visibility)
        // Saving leaves the students tab selected, where the absence mark is then checked.
        assertEquals(3, a.findViewById<TabLayout>(R.id.c_tabs)!!.selectedTabPosition)
        val absent = { c: ClassActivity -> row(tab(c, 3), R.id.sti_name, "شریفی").findViewById<View>(R.id.sti_isAbsent)!!.visibility }
        assertEquals(View.VISIBLE, absent(a))
        val date = day(selectedSchedule!!.date)
        // One absence row is stored, keyed by class, lesson, hour index, date and student.
        assertEquals(1, rows("absents", "classID", 3, "lessonID", 1, "timeNum", 0, "aDate", date, "studentID", "0012345010").size)
        // meeting.php takes the date with its dashes removed; for example, "2026-01-05" becomes
        // "20260105".
        assertEquals(1, get("/api99/teachers/meeting.php?cl_id=3&t=0&l=1&date=${date.replace("-", "")}")
            .getJSONArray("meeting").getJSONObject(0).getInt("rollcall"))
        // The class is opened afresh, so the prompt and the mark now come from the server and not
        // from the first screen's state.
        val again = openClass(4).get()
        assertEquals(View.GONE, again.findViewById<View>(R.id.c_dorollcall)!!.visibility)
        assertEquals(View.VISIBLE, absent(again))
    }

    @Test
    fun studentsBriefShowsTheirRecordAndOpensAMessageToThem() {
        val a = openClass(1).get()
        val st = row(tab(a, 3), R.id.sti_name, "حسینی امیر")
        assertEquals("فرزند علی", st.findViewById<TextView>(R.id.sti_father)!!.text)
        click(st.findViewById(R.id.sti_name)!!)
        val b = dialog(a).requireView()
        val text = { id: Int -> b.findViewById<TextView>(id)!!.text.toString() }
        assertEquals("امیر حسینی", text(R.id.sbd_StName))
        // The counts in the brief are built on the server from this student's absence, discipline
        // and homework rows in the stub data.
        assertEquals("غیبت ها : 1", text(R.id.sbd_absents))
        assertEquals("امتیاز منفی:  1", text(R.id.sbd_discipline).trim())
        assertEquals("انضباطی/تشویقی : ", ((b.findViewById<View>(R.id.sbd_discipline)!!.parent as ViewGroup).getChildAt(0) as TextView).text)
        assertEquals("عدم انجام تکلیف : 1", text(R.id.sbd_hm))
        assertEquals(a.getString(R.string.haventApp), text(R.id.sbd_lastLog))
        click(b.findViewById(R.id.sbd_sendMessage)!!)
        waitForStart(a, Messaging_Activity::class.java)
        // Sending a message sets the global selectedChat to this student's username before
        // Messaging_Activity starts.
        assertEquals("0012345003", selectedChat.username)
    }

    // 26 (and the visit date a student's homework shows)
    @Test
    fun educationalStatusAndOneLessonsPageWithItsThreeTabs() {
        val a = openClass(1).get()
        click(row(tab(a, 3), R.id.sti_name, "محمدی سارا").findViewById(R.id.sti_name)!!)
        click(dialog(a).requireView().findViewById(R.id.sbd_GoEDU)!!)
        val opened = waitForStart(a, edu_state_Activity::class.java)
        // With a reply that is not the expected JSON, the status screen falls back to
        // ConnectionErrorActivity. The same intent is launched again below against the real stub.
        serverAnswering(200, "<html></html>") { waitForStart(launch(edu_state_Activity::class.java, opened), ConnectionErrorActivity::class.java) }
        val edu = launch(edu_state_Activity::class.java, opened)
        val lessons = edu.findViewById<RecyclerView>(R.id.es_recycler)!!
        click(row(lessons, R.id.esi_lesson, "ریاضی").findViewById(R.id.esi_goPage)!!)
        val page = launch(StLesson_Activity::class.java, waitForStart(edu, StLesson_Activity::class.java))
        assertEquals(" علی رضایی", page.findViewById<TextView>(R.id.l_teacher)!!.text)
        assertEquals("میانگین: 19", page.findViewById<TextView>(R.id.l_avg)!!.text)
        assertEquals("رتبه: 1", page.findViewById<TextView>(R.id.l_rate)!!.text)
        // Selects a tab and returns its page's list. Pages are found by the
        // "android:switcher:<pager id>:<position>" tags that FragmentPagerAdapter gives them.
        val list = { i: Int ->
            page.findViewById<TabLayout>(R.id.l_tabs)!!.getTabAt(i)!!.select(); idle()
            page.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.l_viewpager}:$i")!!.requireView()
                .findViewById<RecyclerView>(R.id.st_ct_recycler)!!
        }
        // Tab 2 of the lesson page lists exams, each with its score.
        assertEquals("19.5", row(list(2), R.id.st_si_exmName, "آزمون مستمر").findViewById<TextView>(R.id.st_si_grade)!!.text)
        // The visit date is stored in Gregorian form and shown as Persian day, month name and
        // year; here 2025-01-25 is converted to build the expected text.
        val visit = PersianDate().initGrgDate(2025, 1, 25)
        assertEquals("${visit.shDay} ${visit.monthName()} ${visit.shYear}",
            row(list(1), R.id.st_hwi_HWName, "صفحه ۲۵").findViewById<TextView>(R.id.st_hwi_date)!!.text)
        page.findViewById<TabLayout>(R.id.l_tabs)!!.getTabAt(0)!!.select()
        idle()
        val points = page.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.l_viewpager}:0")!!.requireView()
            .findViewById<TextView>(R.id.st_dt_P_Points)!!
        // The points bar counts up over time, so the text is polled until it reaches its final
        // value.
        waitFor("positive points") { points.text.toString() == "امتیاز مثبت: 2" }
    }

    @Test
    fun disciplineRecordForChosenStudentsWithAPickedDateIsSavedListedAndEdited() {
        val c = openClass(8) // class 3, science
        click(c.get().findViewById(R.id.c_floatingbutton)!!)
        click(c.get().findViewById(R.id.c_fab_discipline)!!)
        val start = waitForStart(c.get(), NewDisciplineActivity::class.java)
        var nd = launch(NewDisciplineActivity::class.java, start)
        click(nd.findViewById(R.id.ndl_add)!!)
        val picker = dialog(nd).requireView()
        for (name in listOf("قاسمی نرگس", "رحیمی مهدی"))
            // Each chosen student is ticked with the select control, not with the presence switch.
            click(row(picker.findViewById(R.id.rc_RecyclerView)!!, R.id.rci_name, name).findViewById(R.id.rci_select)!!)
        click(picker.findViewById(R.id.rc_save)!!)
        gone(nd)
        // Every name is followed by " - ", so the text ends with a trailing separator.
        assertEquals("نرگس قاسمی - مهدی رحیمی - ", nd.findViewById<TextView>(R.id.ndl_selectedStudents)!!.text)
        edit(nd.window.decorView, R.id.ndl_subject, "همکاری")
        edit(nd.window.decorView, R.id.ndl_point, "3")
        nd.findViewById<android.widget.RadioButton>(R.id.ndl_noDiscipline)!!.isChecked = true
        click(nd.findViewById(R.id.ndl_regDate)!!)
        // Persian 1405/9/20 is stored as ddate 2026-12-11 in the check below.
        pickDate(nd, 1405, 9, 20)
        click(nd.findViewById(R.id.ndl_register)!!)
        waitFor("saved") { nd.isFinishing }
        // Two rows mean one discipline record was stored for each chosen student.
        assertEquals(2, rows("disciplines", "classID", 3, "lessonID", 2, "subject", "همکاری", "ddate", "2026-12-11", "point", 3).size)
        // The class reloads itself after the form returns, so the old activity must not be used
        // from here on.
        var again = returned(c.get(), start, nd)
        val records = tab(again, 0)
        val item = row(records, R.id.hwi_HWName, "رحیمی مهدی")
        assertEquals("همکاری : ", item.findViewById<TextView>(R.id.hwi_visitDate)!!.text)
        // The saved date is shown in Persian, with the month written as a name.
        assertEquals("20  آذر  1405", item.findViewById<TextView>(R.id.hwi_date)!!.text)
        // The tab holds exactly one row for each record of this class and lesson on the server.
        assertEquals(rows("disciplines", "classID", 3, "lessonID", 2).size, texts(records, R.id.hwi_HWName).size)
        // a record opened for editing and left with Back: the menu's new record starts blank
        click(item.findViewById(R.id.hwi_edit)!!)
        // The form is left with Back, without saving, so nothing is returned to the class.
        launch(NewDisciplineActivity::class.java, waitForStart(again, NewDisciplineActivity::class.java)).onBackPressed()
        click(again.findViewById(R.id.c_floatingbutton)!!)
        click(again.findViewById(R.id.c_fab_discipline)!!)
        // A blank subject shows that the edited record's values did not carry over into the new
        // form.
        assertEquals("", launch(NewDisciplineActivity::class.java, waitForStart(again, NewDisciplineActivity::class.java)).text(R.id.ndl_subject))
        // edit from the list (its row found again: the list may have been bound anew meanwhile): the class opens afresh when the form returns
        click(row(records, R.id.hwi_HWName, "رحیمی مهدی").findViewById(R.id.hwi_edit)!!)
        val start2 = waitForStart(again, NewDisciplineActivity::class.java)
        nd = launch(NewDisciplineActivity::class.java, start2)
        // The edit form opens holding the stored subject.
        assertEquals("همکاری", nd.findViewById<TextView>(R.id.ndl_subject)!!.text.toString())
        edit(nd.window.decorView, R.id.ndl_subject, "همکاری گروهی")
        click(nd.findViewById(R.id.ndl_register)!!)
        again = returned(again, start2, nd)
        row(tab(again, 0), R.id.hwi_visitDate, "همکاری گروهی")
        // Only the edited student's record changed; the other student's record keeps the old
        // subject.
        assertEquals(1, rows("disciplines", "classID", 3, "lessonID", 2, "subject", "همکاری گروهی").size)
        // an exam saved on the class that opened afresh shows in its tab
        click(again.findViewById(R.id.c_floatingbutton)!!)
        click(again.findViewById(R.id.c_fab_addexam)!!)
        val d = dialog(again).requireView()
        edit(d, R.id.ne_desc, "آزمونک")
        edit(d, R.id.ne_Scores, "5")
        click(d.findViewById(R.id.ne_register)!!)
        gone(again)
        // The exam is added from the class that was built by returned(), not from the first one.
        row(tab(again, 1), R.id.hwi_HWName, "آزمونک")
    }

    @Test
    fun examIsAddedListedEditedAndDeleted() {
        val a = openClass(2).get() // class 2, math: no exams yet
        click(a.findViewById(R.id.c_floatingbutton)!!)
        click(a.findViewById(R.id.c_fab_addexam)!!)
        var d = dialog(a).requireView()
        edit(d, R.id.ne_desc, "کسرها")
        edit(d, R.id.ne_Scores, "15")
        // Spinner item 2 is the exam type "پرسش کلاسی". The list row then shows that type in front
        // of the description, and the server stores it as examName.
        d.findViewById<android.widget.Spinner>(R.id.ne_spinner)!!.setSelection(2)
        click(d.findViewById(R.id.ne_examDate)!!)
        // Persian 1405/10/12 is stored as examDate 2027-01-02.
        pickDate(a, 1405, 10, 12)
        click(d.findViewById(R.id.ne_register)!!)
        gone(a)
        val exams = tab(a, 1)
        val item = row(exams, R.id.hwi_HWName, "پرسش کلاسی کسرها")
        assertEquals(1, a.findViewById<TabLayout>(R.id.c_tabs)!!.selectedTabPosition)
        // single() also checks that exactly one exam row matches; its id is then used to follow
        // the same row through the edit and the delete.
        val id = rows("exams", "classID", 2, "descripte", "کسرها", "scores", 15, "examName", "پرسش کلاسی", "examDate", "2027-01-02", "isexamed", 0).single().get("id").asInt
        click(item.findViewById(R.id.hwi_edit)!!)
        d = dialog(a).requireView()
        assertEquals("15", d.findViewById<TextView>(R.id.ne_Scores)!!.text.toString())
        edit(d, R.id.ne_desc, "کسرها و اعشار")
        click(d.findViewById(R.id.ne_register)!!)
        gone(a)
        // Editing only the description keeps the exam's type.
        assertEquals("پرسش کلاسی", rows("exams", "id", id).single().get("examName").asString)
        click(row(exams, R.id.hwi_HWName, "کسرها و اعشار").findViewById(R.id.hwi_delete)!!)
        confirm()
        // The row disappears from the list after the confirmation, and the server row is gone as
        // well.
        waitFor("exam deleted") { texts(exams, R.id.hwi_HWName).isEmpty() }
        assertTrue(rows("exams", "id", id).isEmpty())
    }

    @Test
    fun examScoresEnteredInTheListAndByVoiceComeBackWhenReopened() {
        val a = openClass(4).get() // class 3, math: exam 3 (out of 10) has no scores
        val exams = tab(a, 1)
        click(row(exams, R.id.hwi_HWName, "توان و جذر"))
        var d = dialog(a).requireView()
        val list = d.findViewById<RecyclerView>(R.id.rc_RecyclerView)!!
        val score = row(list, R.id.eri_name, "قاسمی نرگس").findViewById<EditText>(R.id.eri_score)!!
        score.setText("8.5")
        // A key release follows setText, as it would after typing on a phone. It is sent before
        // the dialog switches to voice entry.
        score.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5))
        // The switch changes the dialog from the list to voice entry.
        click(d.findViewById(R.id.rc_listSwich)!!)
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.rc_voiceLayout)!!.visibility)
        click(d.findViewById(R.id.sdl_speech)!!)
        // A spoken surname selects that student; the next spoken number becomes their score.
        speak("رحیمی")
        assertEquals("مهدی  رحیمی", d.findViewById<TextView>(R.id.sdl_name)!!.text.toString())
        speak("7")
        // The status shows the score as a decimal: the spoken "7" is kept as 7.0.
        assertTrue(d.findViewById<TextView>(R.id.sdl_statuse)!!.text.contains("7.0 ثبت شد"))
        click(d.findViewById(R.id.rc_save)!!)
        gone(a)
        // Saving scores marks the exam as taken on the server (isexamed 1).
        assertEquals(1, rows("exams", "id", 3, "isexamed", 1).size)
        assertEquals(listOf(8.5, 7.0), listOf("0012345008", "0012345009").map { rows("examResults", "examID", 3, "studentID", it).single().get("score").asDouble })
        click(row(exams, R.id.hwi_HWName, "توان و جذر"))
        d = dialog(a).requireView()
        val again = d.findViewById<RecyclerView>(R.id.rc_RecyclerView)!!
        // After reopening, the scores are read back from the server, so the field is polled until
        // it is filled.
        waitFor("stored scores") { row(again, R.id.eri_name, "رحیمی مهدی").findViewById<TextView>(R.id.eri_score)!!.text.toString() == "7.0" }
        assertEquals("8.5", row(again, R.id.eri_name, "قاسمی نرگس").findViewById<TextView>(R.id.eri_score)!!.text.toString())
    }

    @Test
    fun homeworkIsAddedEditedAndDeleted() {
        val a = openClass(2).get() // class 2, math: no homework yet
        click(a.findViewById(R.id.c_floatingbutton)!!)
        click(a.findViewById(R.id.c_fab_addhomework)!!)
        var d = dialog(a).requireView()
        edit(d, R.id.nhm_desc, "تمرین صفحه ۶۰")
        click(d.findViewById(R.id.nhm_register)!!)
        gone(a)
        val hms = tab(a, 2)
        // A new homework starts unchecked (isVisited 0); its id follows the same row through the
        // later edit and delete.
        val id = rows("homeworks", "classID", 2, "descripte", "تمرین صفحه ۶۰", "isVisited", 0).single().get("id").asInt
        click(row(hms, R.id.hwi_HWName, "تمرین صفحه ۶۰").findViewById(R.id.hwi_edit)!!)
        d = dialog(a).requireView()
        assertEquals("تمرین صفحه ۶۰", d.findViewById<TextView>(R.id.nhm_desc)!!.text.toString())
        edit(d, R.id.nhm_desc, "تمرین صفحه ۶۱")
        click(d.findViewById(R.id.nhm_regDate)!!)
        // Persian 1405/10/5 is stored as 2026-12-26 and shown as "5/دی/1405".
        pickDate(a, 1405, 10, 5)
        click(d.findViewById(R.id.nhm_register)!!)
        gone(a)
        val item = row(hms, R.id.hwi_HWName, "تمرین صفحه ۶۱")
        assertEquals("تاریخ بازدید  : 5/دی/1405", item.findViewById<TextView>(R.id.hwi_visitDate)!!.text)
        assertEquals("2026-12-26", rows("homeworks", "id", id).single().get("visitDate").asString)
        click(item.findViewById(R.id.hwi_delete)!!)
        confirm()
        waitFor("homework deleted") { texts(hms, R.id.hwi_HWName).isEmpty() }
        assertTrue(rows("homeworks", "id", id).isEmpty())
    }

    @Test
    @Config(qualifiers = "w400dp-h300dp") // a class longer than the screen: rows are bound again as the list scrolls
    fun homeworkCheckWithSearchAndRemarksIsKept() {
        val a = openClass(1).get()
        val hms = tab(a, 2)
        // On this short screen the homework may be off screen, so the list first scrolls to its
        // position in homeWorksList, found by HW_ID 2.
        val homework = { hms.scrollToPosition(homeWorksList.indexOfFirst { it.HW_ID == 2 }); row(hms, R.id.hwi_HWName, "کار در کلاس صفحه ۴۰") }
        click(homework())
        var d = dialog(a).requireView()
        val list = d.findViewById<RecyclerView>(R.id.rc_RecyclerView)!!
        waitFor("students") { list.adapter?.itemCount == 4 }
        // Fewer attached rows than students shows that the short screen really does leave some
        // students off screen.
        assertTrue(list.childCount < 4)
        val search = d.findViewById<TextView>(R.id.rc_Search)!!
        search.text = "(" // typed by mistake: no name holds it
        assertEquals(emptyList<String>(), texts(list, R.id.rci_name))
        search.text = "جعفری"
        // The search narrows the list to the one matching student, who is then the only attached
        // row.
        assertEquals(listOf("جعفری زهرا"), texts(list, R.id.rci_name))
        val st = list.getChildAt(0)
        click(st.findViewById(R.id.rci_present_switch)!!)
        edit(st, R.id.rci_desc, "ناقص")
        search.text = ""
        list.setItemViewCacheSize(0) // as in a longer class: rows scrolled away are bound again to other students
        // Scrolling down and back with no view cache makes the rows bind again for other students.
        // The edit above must survive that.
        for (dy in listOf(0, 10000, -10000)) { list.scrollBy(0, dy); idle() }
        click(d.findViewById(R.id.rc_save)!!)
        gone(a)
        assertEquals(1, rows("homeworks", "id", 2, "isVisited", 1).size)
        assertEquals("ناقص", rows("hmResults", "homeworkID", 2, "studentID", "0012345004").single().get("descripte").asString)
        // Exactly one result row is stored for homework 2: the student who was edited.
        assertEquals(1, rows("hmResults", "homeworkID", 2).size)
        // Once a homework has been checked, its row hides the delete button.
        waitFor("checked homework without delete") { homework().findViewById<View>(R.id.hwi_delete)!!.visibility == View.GONE }
        click(homework())
        d = dialog(a).requireView()
        val again = d.findViewById<RecyclerView>(R.id.rc_RecyclerView)!!
        waitFor("stored check") { again.adapter?.itemCount == 4 }
        // The edited student is the fourth row, so the list scrolls to it before the row is
        // searched.
        again.scrollToPosition(3)
        val back = row(again, R.id.rci_name, "جعفری زهرا")
        assertFalse(back.findViewById<android.widget.Switch>(R.id.rci_present_switch)!!.isChecked)
        assertEquals("ناقص", back.findViewById<TextView>(R.id.rci_desc)!!.text.toString())
    }

    // the roll call is kept whole: with nobody marked absent it still counts as taken, and a student marked
    // present again loses the absence
    @Test
    fun rollCallIsSavedWholeAndCanBeCorrected() {
        var a = openClass(7).get() // class 2, math, Monday second hour
        click(a.findViewById(R.id.c_dorollcall)!!)
        // The roll call is saved without switching anyone.
        click(dialog(a).requireView().findViewById(R.id.rc_save)!!)
        gone(a)
        a = openClass(7).get()
        assertEquals(View.GONE, a.findViewById<View>(R.id.c_dorollcall)!!.visibility)
        val date = day(selectedSchedule!!.date)
        // The session still gets a rollcalls row, keyed by class, lesson, hour index and date.
        assertEquals(1, rows("rollcalls", "classID", 2, "lessonID", 1, "timeNum", 1, "date", date).size)
        // Opens the roll call from the menu and flips Mousavi's presence; each call toggles it
        // once.
        val switch = { c: ClassActivity ->
            click(c.findViewById(R.id.c_floatingbutton)!!)
            click(c.findViewById(R.id.c_fab_rollcall)!!)
            val rc = dialog(c).requireView()
            click(row(rc.findViewById(R.id.rc_RecyclerView)!!, R.id.rci_name, "موسوی رضا").findViewById(R.id.rci_present_switch)!!)
            click(rc.findViewById(R.id.rc_save)!!)
            gone(c)
        }
        switch(a)
        // The first toggle stores an absence for that student on the session's date.
        assertEquals(1, rows("absents", "classID", 2, "aDate", date, "studentID", "0012345005").size)
        a = openClass(7).get()
        assertTrue(row(tab(a, 3), R.id.sti_name, "موسوی").findViewById<View>(R.id.sti_isAbsent)!!.isShown)
        switch(a)
        // The second toggle removes the absence row instead of keeping both.
        assertTrue(rows("absents", "classID", 2, "aDate", date, "studentID", "0012345005").isEmpty())
        assertNull(a.supportFragmentManager.findFragmentByTag("dialog"))
    }

    // the score sheet: a student absent from that session gets no score field; a descriptive school sees grades as words
    @Test
    fun scoreSheetShowsTheSessionsAbsentsAndDescriptiveGrades() {
        // Opens the class with the given schedule id and the score sheet of the exam whose row
        // shows the given text.
        val sheet = { id: Int, exam: String ->
            val a = openClass(id).get()
            click(row(tab(a, 1), R.id.hwi_HWName, exam))
            val list = dialog(a).requireView().findViewById<RecyclerView>(R.id.rc_RecyclerView)!!
            list
        }
        val math = sheet(1, "عددهای صحیح") // exam 1, held the day student 0012345003 was absent
        waitFor("absent") { row(math, R.id.eri_name, "حسینی امیر").findViewById<View>(R.id.eri_isAbsent)!!.visibility == View.VISIBLE }
        // An absent student gets no score field at all.
        assertEquals(View.GONE, row(math, R.id.eri_name, "حسینی امیر").findViewById<View>(R.id.eri_score)!!.visibility)
        assertEquals("19.5", row(math, R.id.eri_name, "محمدی سارا").findViewById<TextView>(R.id.eri_score)!!.text.toString())
        // Class 4 is graded in words, so its rows fill eri_Descriptive instead of a number.
        val persian = sheet(3, "املا") // class 4 is graded in words
        val grade = { name: String -> row(persian, R.id.eri_name, name).findViewById<TextView>(R.id.eri_Descriptive)!!.text.toString() }
        waitFor("grades") { grade("عباسی پارسا") == "خوب" }
        assertEquals(listOf("خیلی خوب", "قابل قبول"), listOf(grade("کاظمی نازنین"), grade("طاهری یاسین")))
    }

    // a homework checked before one of its students left the class opens for checking again
    @Test
    fun homeworkCheckedBeforeAStudentLeftTheClassOpensAgain() {
        // The student is moved to class 2 on the server, under the server's lock, before class 1
        // is opened.
        SchoolServer.get().let { s -> synchronized(s.lock()) { s.one("students", "userName", "0012345003").addProperty("classroomID", 2) } }
        val a = openClass(1).get()
        click(row(tab(a, 2), R.id.hwi_HWName, "صفحه ۲۵")) // checked: 0012345003 had not done it
        val list = dialog(a).requireView().findViewById<RecyclerView>(R.id.rc_RecyclerView)!!
        // Three rows remain, out of the four shown in class 1 earlier, so the moved student's
        // stored result does not keep the sheet from opening.
        waitFor("stored check") { list.adapter?.itemCount == 3 }
    }

    // answers that land after the teacher closed the dialog that asked: the class goes on, the saved homework listed
    @Test
    fun answersLandingAfterTheirDialogClosedAreLetGo() {
        val a = openClass(1).get()
        val fm = a.supportFragmentManager
        // Runs the pending fragment transactions at once, so the dialog is gone before the looper
        // can deliver any answer.
        val closed = { d: DialogFragment -> d.dismiss(); fm.executePendingTransactions() } // before any answer can land
        // Uses performClick and not click(), because click() idles the looper and would let the
        // answer land while the dialog is still open.
        val sendThenClose = { fab: Int, register: Int, fields: List<Pair<Int, String>> ->
            click(a.findViewById(R.id.c_floatingbutton)!!)
            click(a.findViewById(fab)!!)
            val d = dialog(a) as DialogFragment
            for ((id, text) in fields) edit(d.requireView(), id, text)
            d.requireView().findViewById<View>(register)!!.performClick()
            closed(d)
        }
        val homework = listOf(R.id.nhm_desc to "فصل سه")
        sendThenClose(R.id.c_fab_addhomework, R.id.nhm_register, homework)
        // The server stored the homework even though its dialog was already closed when it
        // answered.
        waitFor("saved") { rows("homeworks", "classID", 1, "descripte", "فصل سه").size == 1 }
        letAnswersLand()
        // The late answer still adds the homework to the global list.
        assertTrue(homeWorksList.any { it.HW_Descripte == "فصل سه" })
        // With the server down, the next two sends fail after their dialogs have closed; the test
        // only needs the class to keep going.
        SchoolServer.stop()
        sendThenClose(R.id.c_fab_addhomework, R.id.nhm_register, homework)
        sendThenClose(R.id.c_fab_addexam, R.id.ne_register, listOf(R.id.ne_desc to "فصل سه", R.id.ne_Scores to "20"))
        letAnswersLand()
        SchoolServer.start()
        ClassDetailsDialogFragment().show(fm, "dialog")
        // The dialog is resumed here, which makes it ask meeting.php; it is then closed before
        // that answer arrives.
        fm.executePendingTransactions() // resumed: asks meeting.php
        closed(fm.findFragmentByTag("dialog") as DialogFragment)
        letAnswersLand()
        serverAnswering(200, "{}") { // a reply without the exam, homework and meeting arrays
            ClassDetailsDialogFragment().show(fm, "dialog")
            // A reply without the expected arrays opens the error screen.
            waitForStart(a, ConnectionErrorActivity::class.java)
        }
        closed(fm.findFragmentByTag("dialog") as DialogFragment)
        click(row(tab(a, 1), R.id.hwi_HWName, "عبارت های جبری"))
        val scores = dialog(a) as DialogFragment
        val list = scores.requireView().findViewById<RecyclerView>(R.id.rc_RecyclerView)!!
        waitFor("score rows") { list.childCount > 0 }
        val score = list.getChildAt(0).findViewById<EditText>(R.id.eri_score)!!
        score.setText("9")
        score.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_9))
        // The server is stopped before the scores are sent, so their save fails after the sheet
        // has closed.
        SchoolServer.stop()
        scores.requireView().findViewById<View>(R.id.rc_save)!!.performClick()
        closed(scores)
        click(a.findViewById(R.id.c_floatingbutton)!!)
        click(a.findViewById(R.id.c_fab_rollcall)!!)
        val rollCall = dialog(a) as DialogFragment
        rollCall.requireView().findViewById<View>(R.id.rc_save)!!.performClick()
        closed(rollCall)
        // The test passes when the late failures of the score sheet and the roll call are handled
        // without any error.
        letAnswersLand()
    }

    // the discipline tab asked while the server is down: its progress dialog goes and the error screen opens
    @Test
    fun disciplineTabThatCannotLoadLeavesTheClassUsable() {
        val a = openClass(1).get()
        // The discipline page has not loaded yet, so selecting it below makes its first request
        // with the server stopped.
        SchoolServer.stop()
        tab(a, 0)
        waitForStart(a, ConnectionErrorActivity::class.java)
        // The page's progress dialog has to be dismissed when the request fails.
        assertFalse((a.supportFragmentManager.fragments.first { it is Discipline_Fragment } as Discipline_Fragment).pDialog.isShowing)
    }

    // a lesson page left while its points bar still counts up
    @Test
    fun lessonPageLeftWhileItsPointsCountUp() {
        // Adds a positive record worth 20 points, so this student's total becomes 22, up from the
        // 2 seen in the lesson page test.
        SchoolServer.get().let { s -> synchronized(s.lock()) { s.insert("disciplines", SchoolServer.obj("ddate", "2025-02-05", "schoolID", 11, "classID", 1, "lessonID", 1,
            "studentID", "0012345002", "teacherID", "0012345678", "isdiscipline", 0, "subject", "مسابقه", "descripte", "رتبه اول", "point", 20)) } }
        val a = openClass(1).get()
        click(row(tab(a, 3), R.id.sti_name, "محمدی سارا").findViewById(R.id.sti_name)!!)
        click(dialog(a).requireView().findViewById(R.id.sbd_GoEDU)!!)
        val edu = launch(edu_state_Activity::class.java, waitForStart(a, edu_state_Activity::class.java))
        click(row(edu.findViewById(R.id.es_recycler)!!, R.id.esi_lesson, "ریاضی").findViewById(R.id.esi_goPage)!!)
        val page = Robolectric.buildActivity(StLesson_Activity::class.java, waitForStart(edu, StLesson_Activity::class.java)).setup()
        page.get().findViewById<TabLayout>(R.id.l_tabs)!!.getTabAt(0)!!.select()
        idle()
        val points = page.get().supportFragmentManager.findFragmentByTag("android:switcher:${R.id.l_viewpager}:0")!!.requireView()
            .findViewById<TextView>(R.id.st_dt_P_Points)!!
        // The page is destroyed while the bar is still counting; the count goes on to its end
        // without failing.
        page.pause().stop().destroy() // about a second before the bar reaches 22
        waitFor("count ended") { points.text.toString() == "امتیاز مثبت: 22" }
    }

    // a student's exam or homework row bound again to another one shows only that one's remark
    @Test
    fun studentsRowsBoundAgainShowOnlyTheirOwnRemark() {
        selectedSchedule = Schedule()
        val parent = android.widget.FrameLayout(app)
        val exams = StExam_Adapter(listOf(StExam().apply { exm_Tested = true; r_Descripte = "دقت بیشتر" }, StExam().apply { exm_Tested = true }))
        val exam = exams.onCreateViewHolder(parent, 0)
        // One holder is bound first to an exam with a remark and then to one without.
        exams.onBindViewHolder(exam, 0)
        exams.onBindViewHolder(exam, 1)
        // The remark from the first exam must not stay visible after the holder is bound again.
        assertEquals(View.GONE, exam.itemView.findViewById<View>(R.id.st_si_RDescripte)!!.visibility)
        // Builds homework that was checked but not done, carrying the given remark.
        val notDone = { remark: String -> StHomeWorks().apply { isVisited = true; doHM = false; r_descripte = remark } }
        val hms = StHomeWork_Adapter(listOf(notDone("دفتر را نیاورده بود"), notDone("")))
        val hm = hms.onCreateViewHolder(parent, 0)
        hms.onBindViewHolder(hm, 0)
        hms.onBindViewHolder(hm, 1)
        // The homework holder must also hide the first item's remark after binding to an item with
        // an empty remark.
        assertEquals(View.GONE, hm.itemView.findViewById<View>(R.id.st_hwi_HWRDescripte)!!.visibility)
    }
}
