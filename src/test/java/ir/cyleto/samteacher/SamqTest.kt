/*
 * Drives the teacher's test-building screens end to end under Robolectric against the stub
 * SchoolServer, and checks both what the views show and what the server stored. The activities
 * read and write shared global models (teacher, questionsList, selectedSamTest, selectedChat,
 * chatsList). A test reads those globals to see a screen's effect, and freshSelections resets them
 * before each test. Server answers arrive asynchronously, so the code polls with waitFor and
 * settle, and settle counts requests to a path before anything is asserted. Each activity is
 * launched on its own, so results between screens are handed over by hand with receiveResult.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import ir.cyleto.samteacher.Dialogs.AddHomeWorkDialogFragment
import ir.cyleto.samteacher.Dialogs.ChainsDialogFragment
import ir.cyleto.samteacher.Dialogs.SelectLessonDialogFragment
import ir.cyleto.samteacher.models.QuestionsList
import ir.cyleto.samteacher.models.SamTest
import ir.cyleto.samteacher.models.Teacher
import ir.cyleto.samteacher.models.chatsList
import ir.cyleto.samteacher.models.createSamFolder
import ir.cyleto.samteacher.models.questionsList
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.selectedSamTest
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.text.SimpleDateFormat

/** The question bank, the teacher's tests, online homework and online results. */
class SamqTest : AppTest() {
    /**
     * A getter, so each use calls SchoolServer.get() again rather than keeping one instance for
     * the whole class.
     */
    private val srv get() = SchoolServer.get()

    /**
     * Runs before every test so models left by an earlier test cannot leak in. The question page
     * shows this teacher's name as author, and later checks compare selectedSamTest.questions and
     * questionsList starting from empty.
     */
    @Before
    fun freshSelections() {
        teacher = Teacher("0012345678", "علی", "رضایی")
        questionsList = QuestionsList()
        selectedSamTest = SamTest()
    }

    // ---- helpers
    /** Home after the timetable arrived (fills the lessons, classes and channels the screens use). */
    private fun openHome(): Home {
        // Waiting on startted, not just on launch, matters because some tests call openHome only
        // for what it loads and go straight on using the globals.
        val home = launch(Home::class.java)
        waitFor("home") { home.startted }
        return home
    }

    /**
     * Built with Robolectric's controller instead of launch so callers keep the controller and can
     * pause and resume it, which makes the list reload. Returns only once the recycler has at
     * least one row, that is, once the tests have come from the server.
     */
    private fun openSamQ() = Robolectric.buildActivity(SamQActivity::class.java).setup().also { c ->
        waitFor("tests") { c.get().findViewById<RecyclerView>(R.id.P_Recycler)!!.childCount > 0 }
    }

    /**
     * Goes through waitFor instead of sleeping, so the time is spent in waitFor's polling loop.
     * With ms = 300 it returns on the first poll after 300 ms have passed.
     */
    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor { System.currentTimeMillis() > end }
    }

    /** Waits until [part] was asked [n] times more than [before], and lets the answers arrive. */
    private fun settle(part: String, before: Int, n: Int) {
        // The caller takes the before count itself so requests made earlier in the test are not
        // counted. Example: before = 5 and n = 2 waits until asked reports 7 or more.
        waitFor(part) { asked(part) >= before + n }
        // A counted request is not yet an applied answer; the pause gives the answers time to
        // reach the views.
        pause(300)
    }

    /**
     * Lists only the rows currently laid out as children, not every adapter item; row() reaches an
     * item by adapter position.
     */
    private fun rows(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it) }
    /**
     * Depth-first search for the first TextView whose text equals the given text exactly. Children
     * are searched in order, and null comes back when nothing matches. Buttons and check boxes
     * match too, since they extend TextView.
     */
    private fun View.byText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).byText(text) }.firstOrNull()
        else -> null
    }

    /**
     * Reified so the cast checks the fragment's real type: a fragment of another type under the
     * tag reads as null and the wait goes on. The wait ends only once the fragment has a view,
     * because callers go straight to requireView().
     */
    private inline fun <reified T : DialogFragment> dialog(a: androidx.fragment.app.FragmentActivity, tag: String = "dialog"): T {
        var f: T? = null
        // The tag defaults to the one the screens use; the second chain dialog in
        // chainDialogAsksForWholeChaptersOrSingleSections is found under a tag the caller passes.
        waitFor(tag) { f = a.supportFragmentManager.findFragmentByTag(tag) as? T; f?.view != null }
        return f!!
    }

    /** QuestionsActivity as the math lesson's card opens it (its chain dialog open). */
    private fun startBank(): QuestionsActivity {
        // Read before launching, because the spinners ask during the first layout inside launch.
        val before = asked("/samq/questions/")
        // newTestStartsByPickingALesson checks that picking the first lesson card sends this same
        // chain extra of 1.
        val qa = launch(QuestionsActivity::class.java, Intent(app, QuestionsActivity::class.java).putExtra("chain", 1))
        // the two filter spinners ask once each on the first layout (no chapter yet): let them answer
        settle("/samq/questions/", before, 2)
        return qa
    }

    /** QuestionsActivity as a lesson card opens it, with the named chapters ticked in its chain dialog. */
    private fun openBank(vararg chapters: String): QuestionsActivity {
        val qa = startBank()
        val chains = dialog<ChainsDialogFragment>(qa)
        // Each chapter name is awaited before its click, since the tree fills in from the server
        // after the dialog shows, and it is looked up afresh each time.
        chapters.forEach { name ->
            waitFor("chapter $name") { chains.requireView().byText(name) != null }
            click(chains.requireView().byText(name)!!)
        }
        click(chains.requireView().findViewById(R.id.cd_ok)!!)
        // Both the list filling and the progress bar hiding are awaited, so callers find rows laid
        // out and no load still running.
        waitFor("questions") { questionsList.list.isNotEmpty() && qa.findViewById<View>(R.id.q_progressBar)!!.visibility == View.GONE }
        return qa
    }

    /** Presses back on [a]; the result code it holds when it goes on to finish (what Android hands back). */
    private fun back(a: androidx.activity.ComponentActivity): Int {
        // -2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so a callback that never ran shows
        // up as a wrong code rather than a plausible one.
        var code = -2
        // Added last, this callback runs first when the dispatcher runs. It reads the result code
        // set so far, then disables itself and dispatches again so the back press reaches the next
        // handler and the activity finishes.
        a.onBackPressedDispatcher.addCallback(object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                code = shadowOf(a).resultCode
                isEnabled = false
                a.onBackPressedDispatcher.onBackPressed()
            }
        })
        // Goes through the activity's onBackPressed, so anything the activity does there before
        // dispatching, such as setting its result, is already in place when the callback reads the
        // code.
        a.onBackPressed()
        // Guards the returned code: a code read from an activity that did not go on to finish
        // would not be what a caller receives.
        assertTrue(a.isFinishing)
        return code
    }

    /** Opens a picker from [v], sets its wheels to [values] and confirms. */
    private fun pick(a: Activity, v: Int, vararg values: Int) {
        click(a.findViewById(v)!!)
        // The picker is shown through the platform fragment manager; running pending transactions
        // makes it show now, so getLatestAlertDialog finds it.
        a.fragmentManager.executePendingTransactions()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog's view is taken as a row of NumberPickers set by position, so values[0] goes
        // to the first wheel. Passing only a year sets only the first wheel and leaves the others
        // as they were.
        val wheels = shadowOf(alert).view as ViewGroup
        values.forEachIndexed { i, x -> (wheels.getChildAt(i) as NumberPicker).value = x }
        click(alert.getButton(AlertDialog.BUTTON_POSITIVE))
    }

    /** The row of the test named [name] in SamQActivity's list. */
    private fun testRow(samq: SamQActivity, name: String): View {
        // Waits on samTestsList, not on the views, because the row index comes from that list; the
        // recycler is taken to show the tests in the same order.
        waitFor(name) { samq.samTestsList.any { it.name == name } }
        return row(samq.findViewById(R.id.P_Recycler)!!, samq.samTestsList.indexOfFirst { it.name == name })
    }

    /** The row at adapter position [pos], scrolled into view. */
    private fun row(rv: RecyclerView, pos: Int): View {
        // Scrolling first lets the position bind. findViewHolderForAdapterPosition is null for
        // positions not laid out, so the wait covers the layout pass after the scroll.
        rv.scrollToPosition(pos)
        waitFor("row $pos") { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    // ---- what a teacher does
    @Test
    fun toolsTabOpensTheTeachersTests() {
        val home = openHome()
        // Page 0 of the pager holds tt_samQ; waiting for isShown covers the page being laid out
        // after the switch.
        home.viewPager!!.currentItem = 0
        waitFor("tools tab") { home.findViewById<View>(R.id.tt_samQ)?.isShown == true }
        click(home.findViewById(R.id.tt_samQ)!!)
        // The intent Home started with is handed to launch, so SamQActivity starts with exactly
        // what Home sent.
        val samq = launch(SamQActivity::class.java, waitForStart(home, SamQActivity::class.java))
        val online = testRow(samq, "آزمون آنلاین فصل یک")
        // Only the tail of the count label is checked: 4 questions.
        assertTrue(online.text(R.id.ti_questionCount).endsWith(" : 4"))
        assertEquals("تاریخ برگزاری آزمون : 26/دی/1403  8:0", online.text(R.id.ti_testDate))
        // The online test's row shows its results button, while the practice test's row below
        // hides it.
        assertEquals(View.VISIBLE, online.findViewById<View>(R.id.ti_visitOnlineTest)!!.visibility)
        val offline = testRow(samq, "تمرین عبارت های جبری")
        assertEquals(View.GONE, offline.findViewById<View>(R.id.ti_visitOnlineTest)!!.visibility)
    }

    @Test
    fun newTestStartsByPickingALesson() {
        openHome()
        // A non-zero id is set first, so the assertion after the fab click shows that starting a
        // new test resets selectedSamTest.
        selectedSamTest = SamTest().apply { id = 2 }
        val samq = openSamQ().get()
        click(samq.findViewById(R.id.P_fab)!!)
        val pick = dialog<SelectLessonDialogFragment>(samq)
        val cards = pick.requireView().findViewById<RecyclerView>(R.id.cc_recyclerView)!!
        // The three lesson cards come from the timetable that openHome loaded.
        waitFor("lessons") { cards.childCount == 3 }
        assertEquals(listOf("ریاضی", "فارسی", "علوم تجربی"), rows(cards).map { it.text(R.id.cci_name) })
        assertEquals(0, selectedSamTest.id)
        click(rows(cards)[0])
        assertEquals(1, waitForStart(samq, QuestionsActivity::class.java).getIntExtra("chain", 0))
        // Idling the main looper lets the dialog's dismissal run before the check that it is gone.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(samq.supportFragmentManager.findFragmentByTag("dialog") == null)
    }

    @Test
    fun questionBankPagesOnFiltersAndPicks() {
        // Called before the bank opens, as in the other question-screen tests; a bare Activity is
        // passed for it.
        createSamFolder(app, Activity())
        val qa = openBank("فصل ۲: عبارت های جبری")
        val rv = qa.findViewById<RecyclerView>(R.id.q_Recycler)!!
        // The first page holds 30 questions while the total shown is 31, which leaves one question
        // for the next page.
        assertEquals(30, questionsList.list.size)
        assertTrue(qa.text(R.id.q_totalCount).contains("از 31 سوال"))
        assertEquals("1 فصل ", qa.text(R.id.q_chainState))
        // Scrolling far past the end asks for the next page, and the list grows to all 31.
        rv.scrollBy(0, 100000)
        waitFor("second page") { questionsList.list.size == 31 }
        // level 2 of chapter 2, then only its multiple-choice questions; setSelection(n, false) tells the
        // listener once, from layout, as a phone does (Robolectric's setSelection(n) tells it a second time)
        qa.findViewById<Spinner>(R.id.q_levelSpinner)!!.setSelection(2, false)
        // Choosing level 2 replaces the list rather than adding to it: 11 rows, all of level 2.
        waitFor("level 2") { questionsList.list.size == 11 }
        assertTrue(questionsList.list.all { it.questionLevel == 2 })
        qa.findViewById<Spinner>(R.id.q_typeSpinner)!!.setSelection(1, false)
        // The type filter narrows the level-2 list further, down to the single question with id 5.
        waitFor("type 1") { questionsList.list.size == 1 && questionsList.list[0].id == 5 }
        // Ticking the row's box adds the question and marks the test changed without opening the
        // question page; the null next-started activity shows that.
        click(row(rv, 0).findViewById(R.id.qi_selected)!!)
        assertEquals(listOf(5), selectedSamTest.questions.map { it.id })
        assertTrue(selectedSamTest.hasChange)
        assertEquals(View.VISIBLE, qa.findViewById<View>(R.id.q_viewTest)!!.visibility)
        assertTrue(shadowOf(qa).nextStartedActivityForResult == null)
    }

    @Test
    fun questionPageTakesAndDropsAQuestion() {
        createSamFolder(app, Activity())
        val qa = openBank("فصل ۱: عددهای صحیح", "فصل ۲: عبارت های جبری")
        // Clicking the row body, not its box, opens the question page for a result; row 1 is
        // question 2.
        click(row(qa.findViewById(R.id.q_Recycler)!!, 1))
        val open = shadowOf(qa).nextStartedActivityForResult
        assertEquals(QuestionViewActivity::class.java.name, open.intent.component!!.className)
        val qv = launch(QuestionViewActivity::class.java, open.intent)
        assertEquals("علی رضایی", qv.text(R.id.sqd_author))
        assertEquals("متوسط", qv.text(R.id.sqd_level))
        assertEquals("جمع و تفریق", qv.text(R.id.sqd_chain3))
        assertEquals(View.VISIBLE, qv.findViewById<View>(R.id.sqd_questionImage)!!.visibility)
        assertEquals(View.VISIBLE, qv.findViewById<View>(R.id.sqd_choiceLay4)!!.visibility)
        click(qv.findViewById(R.id.sqd_select)!!)
        assertEquals(listOf(2), selectedSamTest.questions.map { it.id })
        // stepping away and back shows it taken without taking it again; a written question shows no choices
        click(qv.findViewById(R.id.sqd_next)!!)
        click(qv.findViewById(R.id.sqd_previews)!!)
        assertEquals(listOf(2), selectedSamTest.questions.map { it.id })
        // From question 2, four steps forward reach question 6. In this data question 6 is
        // written, so its choice rows are hidden.
        repeat(4) { click(qv.findViewById(R.id.sqd_next)!!) }
        assertEquals(6, qv.selectedQuestion.id)
        assertEquals(View.GONE, qv.findViewById<View>(R.id.sqd_choiceLay1)!!.visibility)
        // The result code read at finish is passed to the bank by hand, since the two activities
        // run unconnected here.
        val handedBack = back(qv)
        assertEquals(Activity.RESULT_OK, handedBack)
        shadowOf(qa).receiveResult(open.intent, handedBack, null)
        assertTrue(selectedSamTest.hasChange)
        // The bank's count line now shows one question taken out of the two chapters' 35.
        assertTrue(qa.text(R.id.q_totalCount).contains(": 1 سوال از 35"))
        // open it again and drop it
        val again = launch(QuestionViewActivity::class.java, open.intent)
        assertTrue(again.findViewById<CheckBox>(R.id.sqd_select)!!.isChecked)
        click(again.findViewById(R.id.sqd_select)!!)
        assertTrue(selectedSamTest.questions.isEmpty())
    }

    @Test
    fun testQuestionsAreShownAndEdited() {
        createSamFolder(app, Activity())
        val samq = openSamQ().get()
        click(testRow(samq, "تمرین عبارت های جبری").findViewById(R.id.ti_testName)!!)
        val view = launch(SamTestViewActivity::class.java, waitForStart(samq, SamTestViewActivity::class.java))
        // Opening a stored test fills selectedSamTest with its questions and sets
        // questionsList.selectedChain, whose second child has id 12.
        waitFor("test questions") { selectedSamTest.questions.size == 2 }
        assertEquals(listOf(5, 6), selectedSamTest.questions.map { it.id })
        assertEquals(12, questionsList.selectedChain.childsList[1].id)
        val list = view.findViewById<RecyclerView>(R.id.stv_Recycler)!!
        // Done stays hidden while nothing has changed; it shows after the edits below.
        assertEquals(View.GONE, view.findViewById<View>(R.id.stv_done)!!.visibility)
        // the first question's page: untick it, step on to the second, back, and tick it again
        click(row(list, 0))
        val open = shadowOf(view).nextStartedActivityForResult
        val qv = launch(QuestionViewActivity::class.java, open.intent)
        click(qv.findViewById(R.id.sqd_select)!!)
        click(qv.findViewById(R.id.sqd_next)!!)
        assertEquals(6, qv.selectedQuestion.id)
        click(qv.findViewById(R.id.sqd_previews)!!)
        click(qv.findViewById(R.id.sqd_select)!!)
        shadowOf(view).receiveResult(open.intent, back(qv), null)
        // Unticking and ticking again appends question 5 after 6, so the order becomes [6, 5].
        assertEquals(listOf(6, 5), selectedSamTest.questions.map { it.id })
        // Row 0 now holds question 6, so unticking its box leaves [5].
        click(row(list, 0).findViewById(R.id.qi_selected)!!)
        assertEquals(listOf(5), selectedSamTest.questions.map { it.id })
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.stv_done)!!.visibility)
        assertTrue(view.text(R.id.stv_totalCount).contains(": 1 سوال"))
        // dropping the last question closes the screen
        click(row(list, 0).findViewById(R.id.qi_selected)!!)
        // Removing the only remaining question finishes the screen.
        assertTrue(view.isFinishing)
    }

    @Test
    fun savedTestIsListedWithItsDatesAndClasses() {
        // Home comes first so the classes in the testers dialog are known; openSamQ keeps its
        // controller for the resume below.
        openHome()
        createSamFolder(app, Activity())
        val samq = openSamQ()
        val qa = openBank("فصل ۱: عددهای صحیح")
        val rv = qa.findViewById<RecyclerView>(R.id.q_Recycler)!!
        // Rows 0 and 3 are questions 1 and 4, stored below as "1-4".
        click(row(rv, 0).findViewById(R.id.qi_selected)!!)
        click(row(rv, 3).findViewById(R.id.qi_selected)!!)
        click(qa.findViewById(R.id.q_viewTest)!!)
        val view = launch(SamTestViewActivity::class.java, waitForStart(qa, SamTestViewActivity::class.java))
        click(view.findViewById(R.id.stv_done)!!)
        val toSave = shadowOf(view).nextStartedActivityForResult
        val save = launch(SamTestSaveActivity::class.java, toSave.intent)
        save.findViewById<EditText>(R.id.std_testName)!!.setText("آزمونک فصل یک")
        save.findViewById<EditText>(R.id.std_testDescripte)!!.setText("دو سوال")
        click(save.findViewById(R.id.std_isOnline)!!)
        click(save.findViewById(R.id.std_editTesters)!!)
        var alert = ShadowAlertDialog.getLatestAlertDialog()
        val classes = shadowOf(alert).view as ListView
        // Items 0 and 2 of the class list are ticked; they are stored as testers "1-3" and shown
        // as two lines.
        classes.performItemClick(null, 0, 0)
        classes.performItemClick(null, 2, 2)
        click(alert.getButton(AlertDialog.BUTTON_POSITIVE))
        assertEquals("دانش آموزان کلاس  هفتم الف \nدانش آموزان کلاس  هشتم الف \n", save.text(R.id.std_testers))
        click(save.findViewById(R.id.std_testTime)!!)
        alert = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(alert).view as NumberPicker).value = 25
        click(alert.getButton(AlertDialog.BUTTON_POSITIVE))
        // Moves only the year wheel of the finish date one year on.
        pick(save, R.id.std_finishDate, save.finishDate.shYear + 1)
        click(save.findViewById(R.id.std_confirm)!!)
        waitFor("saved") { save.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(save).resultCode)
        // The stored dates are compared with the screen's own start and finish dates in the
        // server's column format, so the check does not depend on the day the test runs.
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val row = rows("tests", "testName", "آزمونک فصل یک").single()
        // Questions and testers are stored as ids joined by a dash, and the numbers as plain ints.
        assertEquals(listOf("1-4", "1-3", 1, 25, 1), listOf(row["questions"].asString, row["testers"].asString,
            row["lessonID"].asInt, row["testTime"].asInt, row["isOnline"].asInt))
        assertEquals(f.format(save.startDate.toDate()), row["startDate"].asString)
        assertEquals(f.format(save.finishDate.toDate()), row["finishDate"].asString)
        // the test screen closes with the save screen and the list shows the new test
        shadowOf(view).receiveResult(toSave.intent, Activity.RESULT_OK, null)
        assertTrue(view.isFinishing)
        // Pausing and resuming SamQActivity makes it load the list again, which now includes the
        // new test.
        samq.pause().resume()
        val shown = testRow(samq.get(), "آزمونک فصل یک")
        assertTrue(shown.text(R.id.ti_testDate).contains("${save.startDate.shDay}/${save.startDate.monthName()}/${save.startDate.shYear}"))
    }

    @Test
    fun onlineHomeworkIsCreatedInAChannel() {
        openHome()
        // The channel with id 1 among the chats that openHome loaded.
        selectedChat = chatsList.first { it.isChannel && it.id == 1 }
        val msg = launch(Messaging_Activity::class.java)
        click(msg.findViewById(R.id.m_send)!!)
        click(msg.findViewById(R.id.m_createOnlineHM)!!)
        val hm = dialog<AddHomeWorkDialogFragment>(msg)
        val v = hm.requireView()
        assertEquals(app.getString(R.string.onlineHM), v.text(R.id.nhm_title))
        val lessons = v.findViewById<Spinner>(R.id.nhm_classLesson)!!
        assertEquals("ریاضی هفتم", lessons.adapter.getItem(0))
        // an empty description is refused
        click(v.findViewById(R.id.nhm_register)!!)
        assertEquals("شرح تکلیف را بنویسید", v.text(R.id.nhm_error))
        // a picture from the gallery
        click(v.findViewById(R.id.nhm_pickImage)!!)
        // The gallery pick is answered by hand. An image stream is registered for a content uri,
        // and the uri is handed back as the result's data, which fills hm.imageString.
        val pick = shadowOf(msg).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(uri, File("stubs/server/pic01/users/0012345001.jpg").inputStream())
        shadowOf(msg).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertTrue(hm.imageString.isNotEmpty())
        v.findViewById<EditText>(R.id.nhm_desc)!!.setText("حل تمرین های صفحه ۵۰ و ارسال عکس")
        click(v.findViewById(R.id.nhm_register)!!)
        // result is the dialog's own flag, polled until the send has finished.
        waitFor("homework sent") { hm.result }
        // The server side is checked directly. There is one message in channel 1 of type "hm", and
        // its picture file exists under the channel folder.
        val m = rows("messages", "message", "حل تمرین های صفحه ۵۰ و ارسال عکس").single()
        assertEquals(listOf(1, "hm"), listOf(m["channelID"].asInt, m["fileType"].asString))
        assertTrue(File(srv.workDir().toFile(), "pic01/channel/" + m["file"].asString).length() > 0)
        // The homework rows are linked to the message by onlineID: one row each for classes 1 and
        // 3, all for lesson 1.
        val hws = rows("homeworks", "onlineID", m["id"].asInt)
        assertEquals(listOf(1, 3), hws.map { it["classID"].asInt })
        assertTrue(hws.all { it["lessonID"].asInt == 1 })
    }

    @Test
    fun onlineHomeworkResultsPerClassWithPictures() {
        // Home's messages button, the channel's row, then the homework message's results button
        val home = openHome()
        click(home.findViewById(R.id.h_messaing)!!)
        val chats = launch(Chats_Activity::class.java, waitForStart(home, Chats_Activity::class.java))
        click(row(chats.findViewById(R.id.ch_Recycler)!!, chatsList.indexOfFirst { it.isChannel && it.id == 1 }))
        val msg = launch(Messaging_Activity::class.java, waitForStart(chats, Messaging_Activity::class.java))
        // Message 3 and the channel's members are both awaited before its results button is
        // clicked.
        waitFor("messages") { selectedChat.messages.any { it.ID == 3 } && msg.chMembers.isNotEmpty() }
        click(row(msg.findViewById(R.id.m_Recycler)!!, selectedChat.messages.indexOfFirst { it.ID == 3 }).findViewById(R.id.mi_visitOnlineHM)!!)
        val i = waitForStart(msg, OnlineHMresultsActivity::class.java)
        // The intent carries the classes the homework was sent to, in order.
        assertEquals(listOf(1, 3), i.getIntegerArrayListExtra("classes"))
        val before = asked("/onlinehmr/3/1")
        val res = launch(OnlineHMresultsActivity::class.java, i)
        val rv = res.findViewById<RecyclerView>(R.id.ohr_recyclerView)!!
        // asked on start and again when the class spinner first selects
        settle("/onlinehmr/3/1", before, 2)
        // Class 1 lists four students, whether they did the homework or not.
        assertEquals(4, rv.adapter!!.itemCount)
        assertEquals("کلاس هفتم الف", res.findViewById<Spinner>(R.id.ohr_classesSpinner)!!.selectedItem)
        val done = row(rv, 0)
        assertEquals("کریمی  محمد", done.text(R.id.ohri_name))
        assertEquals("تمرین ها را حل کردم", done.text(R.id.ohri_desc))
        val pics = done.findViewById<RecyclerView>(R.id.ohri_recyclerView)!!
        assertEquals(2, pics.adapter!!.itemCount)
        // Each picture cell is narrower than its strip, so both pictures sit in the row.
        assertTrue((0..1).all { p -> pics.findViewHolderForAdapterPosition(p)?.itemView?.let { it.width < pics.width } == true })
        click(pics.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.ii_lay)!!)
        val url = waitForStart(res, MediaPlayerActivity::class.java).getStringExtra("url")!!
        assertTrue(url.endsWith("/pic01/onlinehm//3/1.jpg"))
        val notDone = row(rv, 2)
        assertEquals("حسینی  امیر", notDone.text(R.id.ohri_name))
        assertEquals(View.VISIBLE, notDone.findViewById<View>(R.id.ohri_dontDoOnlineHM)!!.visibility)
        // Choosing the second class reloads with class 3's three students, none of whom did the
        // homework.
        res.findViewById<Spinner>(R.id.ohr_classesSpinner)!!.setSelection(1, false)
        waitFor("class 3") { rv.adapter?.itemCount == 3 }
        assertEquals(listOf("قاسمی  نرگس", "رحیمی  مهدی", "شریفی  الهام"), (0..2).map { row(rv, it).text(R.id.ohri_name) })
        assertTrue((0..2).all { row(rv, it).findViewById<View>(R.id.ohri_dontDoOnlineHM)!!.visibility == View.VISIBLE })
    }

    @Test
    fun onlineTestResultsShowEachStudentsOwnAnswerSheet() {
        openHome()
        val samq = openSamQ().get()
        click(testRow(samq, "آزمون آنلاین فصل یک").findViewById(R.id.ti_visitOnlineTest)!!)
        // The same results activity serves tests; the request path checked below shows it asking
        // the test results endpoint.
        val i = waitForStart(samq, OnlineHMresultsActivity::class.java)
        assertEquals(listOf(1, 3), i.getIntegerArrayListExtra("classes"))
        val before = asked("/onlinetestresults/1/1")
        val res = launch(OnlineHMresultsActivity::class.java, i)
        val list = res.findViewById<RecyclerView>(R.id.ohr_recyclerView)!!
        settle("/onlinetestresults/1/1", before, 2)
        assertEquals(4, list.adapter!!.itemCount)
        assertEquals(listOf("کریمی  محمد", "محمدی  سارا"), (0..1).map { row(list, it).text(R.id.otri_name) })
        // The score is right answers over questions. The second student has 2 right, 1 wrong and 1
        // blank out of 4, which gives 50.0%.
        assertEquals("100.0%", row(list, 0).text(R.id.otri_score))
        val sara = row(list, 1)
        assertEquals(listOf("2", "1", "1", "50.0%"), listOf(R.id.otri_trueNum, R.id.otri_falseNum, R.id.otri_noAnswerNum, R.id.otri_score).map { sara.text(it) })
        // Sara's sheet: question 2 answered wrong (3rd choice red, right one blue), question 4 left (right one blue)
        val sheet = sara.findViewById<RecyclerView>(R.id.otri_recyclerView)!!
        waitFor("sheet") { sheet.childCount == 4 }
        // Reads which drawable each choice circle was built from; q is the adapter position and c
        // the 0-based choice slot.
        fun circle(q: Int, c: Int) = shadowOf((sheet.findViewHolderForAdapterPosition(q)!!.itemView
            .findViewById<ImageView>(listOf(R.id.tri_choice1, R.id.tri_choice2, R.id.tri_choice3, R.id.tri_choice4)[c]))!!.drawable).createdFromResId
        // Green marks the right choice when chosen, blue the right choice when not chosen, red a
        // wrong choice picked, and the empty circle a wrong choice left alone.
        assertEquals(listOf(R.drawable.circle_fill_green, R.drawable.circle_null), listOf(circle(0, 0), circle(0, 1)))
        assertEquals(listOf(R.drawable.circle_fill_blue, R.drawable.circle_fill_red), listOf(circle(1, 1), circle(1, 2)))
        assertEquals(R.drawable.circle_fill_blue, circle(3, 2))
        assertEquals(View.VISIBLE, row(list, 2).findViewById<View>(R.id.otri_dontDoOnlineTest)!!.visibility)
    }

    // ---- rules these rest on
    @Test
    fun chainDialogAsksForWholeChaptersOrSingleSections() {
        createSamFolder(app, Activity())
        val qa = startBank()
        val chains = dialog<ChainsDialogFragment>(qa)
        chains.requireView().findViewById<android.widget.ExpandableListView>(R.id.cd_expandableListView)!!.expandGroup(0)
        waitFor("sections") { chains.requireView().byText("جمع و تفریق") != null }
        click(chains.requireView().byText("جمع و تفریق")!!)
        click(chains.requireView().findViewById(R.id.cd_ok)!!)
        // Ticking one section asks for that section's id, 111, exactly once, while the state line
        // still reads one chapter.
        waitFor("section 111") { questionsList.list.map { it.id } == listOf(1, 2) }
        assertEquals(1, asked("/samq/questions/111/0/0/0/30"))
        assertEquals("1 فصل ", qa.text(R.id.q_chainState))
        // both sections of chapter 1 ticked: the chapter itself is asked for
        click(qa.findViewById(R.id.q_chainStateLay)!!)
        val again = dialog<ChainsDialogFragment>(qa, "dislog")
        waitFor("sections") { again.requireView().byText("ضرب و تقسیم") != null }
        // With both sections of chapter 1 ticked, the request switches to chapter 11 and brings
        // questions 1 to 4.
        click(again.requireView().byText("ضرب و تقسیم")!!)
        click(again.requireView().findViewById(R.id.cd_ok)!!)
        waitFor("chapter 11") { questionsList.list.map { it.id } == listOf(1, 2, 3, 4) }
        assertEquals("11", questionsList.selectedChainsID)
    }

    @Test
    fun testSaveRefusesBadInputAndEditsATestInPlace() {
        openHome()
        createSamFolder(app, Activity())
        val samq = openSamQ().get()
        click(testRow(samq, "آزمون کلاسی هفتم ب").findViewById(R.id.ti_testName)!!)
        val view = launch(SamTestViewActivity::class.java, waitForStart(samq, SamTestViewActivity::class.java))
        waitFor("test questions") { selectedSamTest.questions.size == 3 }
        click(row(view.findViewById(R.id.stv_Recycler)!!, 2).findViewById(R.id.qi_selected)!!)
        click(view.findViewById(R.id.stv_done)!!)
        val save = launch(SamTestSaveActivity::class.java, shadowOf(view).nextStartedActivityForResult.intent)
        // the stored test, read back from yyyy-MM-dd HH:mm:ss
        assertEquals(listOf("آزمون کلاسی هفتم ب", "20 دقیقه ", "2/اسفند/1403", "ساعت 30 : 10", "ساعت 0 : 18", "دانش آموزان کلاس  هفتم ب \n"),
            listOf(R.id.std_testName, R.id.std_testTime, R.id.std_startDate, R.id.std_startTime, R.id.std_finishTime, R.id.std_testers).map { save.text(it) })
        assertTrue(save.findViewById<CheckBox>(R.id.std_hasNegativePoint)!!.isChecked)
        fun confirmShows(error: String) {
            click(save.findViewById(R.id.std_confirm)!!)
            assertEquals(error, save.text(R.id.std_Error))
        }
        val name = save.findViewById<EditText>(R.id.std_testName)!!
        name.setText("")
        confirmShows("برای آزمون یک نام انتخاب کنید")
        name.setText("آزمون کلاسی هفتم ب")
        fun toggleClass(pos: Int) {
            click(save.findViewById(R.id.std_editTesters)!!)
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(alert).view as ListView).performItemClick(null, pos, pos.toLong())
            click(alert.getButton(AlertDialog.BUTTON_POSITIVE))
        }
        toggleClass(1)
        confirmShows("کلاس هایی که باید در آزمون شرکت کنند را مشخص کنید")
        toggleClass(1)
        pick(save, R.id.std_finishTime, 9, 0)
        confirmShows("محدوده زمانی برگزاری آزمون به درستی مشخص نشده است.")
        pick(save, R.id.std_finishTime, 19, 0)
        val seek = save.findViewById<android.widget.SeekBar>(R.id.std_timeSeekBar)!!
        seek.progress = 0
        confirmShows("مدت آزمون را مشخص کنید.")
        seek.progress = 30
        click(save.findViewById(R.id.std_confirm)!!)
        waitFor("saved") { save.isFinishing }
        val row = rows("tests", "testName", "آزمون کلاسی هفتم ب").single()
        assertEquals(listOf(3, "3-4", "2", 30, "2025-02-20 10:30:00", "2025-02-20 19:00:00"), listOf(row["id"].asInt,
            row["questions"].asString, row["testers"].asString, row["testTime"].asInt, row["startDate"].asString, row["finishDate"].asString))
    }

    @Test
    fun questionPagesTakeNoStaleOrFailedPageAndAFifthChoice() {
        createSamFolder(app, Activity())
        // Adds a fifth choice to question 2 while holding the server's lock, as the other direct
        // edits here do.
        synchronized(srv.lock()) { srv.insert("choices", SchoolServer.obj("questionID", 2, "isAnswer", 0, "choice", "صفر", "image", "")) }
        openBank("فصل ۱: عددهای صحیح", "فصل ۲: عبارت های جبری")
        // a question of five choices shows the four slots
        val five = launch(QuestionViewActivity::class.java, Intent(app, QuestionViewActivity::class.java).putExtra("id", 2))
        assertEquals(5, five.selectedQuestion.choicesList.size)
        assertEquals(View.VISIBLE, five.findViewById<View>(R.id.sqd_choiceLay4)!!.visibility)
        // the next page answered with an error: no next past the last question loaded
        serverAnswering(500, "") {
            val qv = launch(QuestionViewActivity::class.java, Intent(app, QuestionViewActivity::class.java).putExtra("id", questionsList.list[28].id))
            click(qv.findViewById(R.id.sqd_next)!!)
            waitFor("page answered") { qv.findViewById<View>(R.id.sqd_loadQuestionsProgressBar)!!.visibility == View.GONE }
            assertEquals(30, questionsList.list.size)
            assertTrue(!qv.findViewById<View>(R.id.sqd_next)!!.isShown)
        }
        // opened again (as a test's add button does): both spinners ask on layout, one page is kept
        val before = asked("/samq/questions/")
        launch(QuestionsActivity::class.java, Intent(app, QuestionsActivity::class.java).putExtra("chain", 1))
        settle("/samq/questions/", before, 2)
        assertEquals(30, questionsList.list.map { it.id }.distinct().size)
        assertEquals(30, questionsList.list.size)
    }

    @Test
    fun chainDialogClosedBeforeItsAnswerOrForALessonWithoutChapters() {
        // a lesson with no chapters in the tree: an empty tree
        val none = dialog<ChainsDialogFragment>(launch(QuestionsActivity::class.java, Intent(app, QuestionsActivity::class.java).putExtra("chain", 99)))
        waitFor("empty tree") { none.requireView().findViewById<View>(R.id.cd_ok)!!.isShown }
        assertEquals(0, none.requireView().findViewById<android.widget.ExpandableListView>(R.id.cd_expandableListView)!!.expandableListAdapter.groupCount)
        // closed before the tree arrives, then before the lost connection is known
        questionsList = QuestionsList()
        val lists = asked("/samq/lists")
        // Holding the lock keeps the server from answering until the dialog has been dismissed.
        synchronized(srv.lock()) { dialog<ChainsDialogFragment>(launch(QuestionsActivity::class.java, Intent(app, QuestionsActivity::class.java).putExtra("chain", 1))).dismiss() }
        settle("/samq/lists", lists, 1)
        assertTrue(questionsList.selectedChain.childsList.isEmpty())
        lateinit var qa: QuestionsActivity
        synchronized(srv.lock()) {
            qa = launch(QuestionsActivity::class.java, Intent(app, QuestionsActivity::class.java).putExtra("chain", 1))
            dialog<ChainsDialogFragment>(qa).dismiss()
            // Stopping the server while it is held leaves the pending request to fail, and the
            // bank then starts ConnectionErrorActivity.
            SchoolServer.stop()
        }
        waitForStart(qa, ConnectionErrorActivity::class.java)
        // The pause lets work still running after the error finish within this test.
        pause(1000)
    }

    @Test
    fun testScreensBearAnErrorAnswerAClassGoneAndACancelledPick() {
        openHome()
        createSamFolder(app, Activity())
        // the online test's classes: 1, and 4, which has no math lesson now
        synchronized(srv.lock()) { srv.byId("tests", 1).addProperty("testers", "1-4") }
        val samq = openSamQ().get()
        click(testRow(samq, "آزمون آنلاین فصل یک").findViewById(R.id.ti_testName)!!)
        launch(SamTestViewActivity::class.java, waitForStart(samq, SamTestViewActivity::class.java))
        waitFor("test questions") { selectedSamTest.questions.size == 4 }
        // opened again while the server answers with an error: the questions loaded before are counted
        serverAnswering(500, "") {
            val again = launch(SamTestViewActivity::class.java)
            waitFor("error answer") { again.findViewById<View>(R.id.stv_progressBar)!!.visibility == View.GONE }
            // The reload fails, but the count still shows the four questions loaded before.
            assertTrue(again.text(R.id.stv_totalCount).contains(": 4 سوال"))
        }
        val save = launch(SamTestSaveActivity::class.java)
        // Only class 1 is shown as a tester; class 4 is left out.
        assertEquals("دانش آموزان کلاس  هفتم الف \n", save.text(R.id.std_testers))
        // a class ticked, then cancelled
        click(save.findViewById(R.id.std_editTesters)!!)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(alert).view as ListView).performItemClick(null, 1, 1)
        // Cancel throws away the tick, and the list of testers stays as it was.
        click(alert.getButton(AlertDialog.BUTTON_NEGATIVE))
        assertEquals("دانش آموزان کلاس  هفتم الف \n", save.text(R.id.std_testers))
        click(save.findViewById(R.id.std_confirm)!!)
        waitFor("saved") { save.isFinishing }
        // Saving stores testers "1", dropping class 4, which the test held before.
        assertEquals("1", rows("tests", "id", 1).single()["testers"].asString)
    }
}
