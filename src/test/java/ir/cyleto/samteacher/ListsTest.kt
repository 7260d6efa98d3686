package ir.cyleto.samteacher

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import ir.cyleto.samteacher.Dialogs.SelectOnlineClassesDialog
import ir.cyleto.samteacher.Fragments.Image_Fragment
import ir.cyleto.samteacher.models.Rooms
import ir.cyleto.samteacher.models.Teacher
import ir.cyleto.samteacher.models.newsList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.scorelists
import ir.cyleto.samteacher.models.selectedRoom
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class ListsTest : AppTest() {
    /** Home of teacher 0012345678 (Skyroom user 501) with its data loaded, as Splash leaves it. */
    private fun home(): Home {
        // Sets the global teacher directly; skyID 501 is the user_id the online-class rows are
        // checked against later.
        teacher = Teacher("0012345678", "علی", "رضایی").apply { skyID = 501 }
        // scheduleList is global and shared between tests; it is cleared so that no rows from an
        // earlier test are left in it.
        scheduleList.clear()
        val home = launch(Home::class.java)
        // Waits until the global score lists are filled and the tools row is inflated.
        waitFor("home data") { scorelists.isNotEmpty() && home.findViewById<View>(R.id.tt_ScoreLists) != null }
        return home
    }

    private fun <T : Activity> open(from: Activity, id: Int, cls: Class<T>): T {
        click(from.findViewById(id)!!)
        // Launches the target with the exact intent that was started, so its extras reach it.
        return launch(cls, waitForStart(from, cls))
    }

    private fun RecyclerView.row(pos: Int): View {
        // A RecyclerView only creates holders for rows that are laid out, so the scroll is
        // repeated inside the wait until the holder for pos exists.
        waitFor("row $pos") { scrollToPosition(pos); findViewHolderForAdapterPosition(pos) != null }
        return findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun scoreLists() = open(home(), R.id.tt_ScoreLists, ScoreLists_Activity::class.java)

    private fun openList(lists: Activity, id: Int): Send_ScoreList_Activity {
        // Rows appear in the order of scorelists, so a list's index there is its adapter position.
        click(lists.findViewById<RecyclerView>(R.id.sl_Recycler)!!.row(scorelists.indexOfFirst { it.ID == id }))
        return launch(Send_ScoreList_Activity::class.java, waitForStart(lists, Send_ScoreList_Activity::class.java))
    }

    private fun scoreBox(send: Activity, pos: Int) =
        send.findViewById<RecyclerView>(R.id.ssl_RecyclerView)!!.row(pos).findViewById<EditText>(R.id.eri_score)!!

    /**
     * Maps each student ID to the score stored in finalScores for that list.
     */
    private fun saved(list: Int) = rows("finalScores", "scorelistID", list).associate { it["studentID"].asString to it["score"].asDouble }

    private fun save(send: Activity) {
        click(send.findViewById(R.id.ssl_save)!!)
        // Saving finishes the activity once it is done, so isFinishing marks the end of the save.
        waitFor("score list saved") { send.isFinishing }
    }

    /**
     * Delivers one recognised phrase, as if the user had just spoken it.
     */
    private fun say(words: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words)) })

    /** An .xls sheet with [rows], as the file chooser hands it over: a content:// address. */
    private fun pickSheet(a: Activity, button: Int, vararg rows: List<String>) {
        val wb = HSSFWorkbook()
        val sheet = wb.createSheet()
        // One sheet row for each list passed in, with every value written as a string cell.
        rows.forEachIndexed { i, r -> val row = sheet.createRow(i); r.forEachIndexed { j, v -> row.createCell(j).setCellValue(v) } }
        pick(a, button, ByteArrayOutputStream().also { wb.write(it) }.toByteArray())
    }

    /** A file of [bytes], as the file chooser hands it over: a content:// address. */
    private fun pick(a: Activity, button: Int, bytes: ByteArray) {
        // The content hash makes the address differ for different bytes, so a second pick does not
        // reuse the first file's address.
        val uri = Uri.parse("content://com.android.providers.downloads.documents/document/${bytes.contentHashCode()}")
        // The activity's openInputStream for this address then returns these bytes.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        click(a.findViewById(button)!!)
        // The click must have started a chooser for a result; an OK result carrying the address is
        // then delivered to that request.
        shadowOf(a).receiveResult(chooser(a)!!.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun chooser(a: Activity) =
        generateSequence { shadowOf(a).nextStartedActivityForResult }.firstOrNull { it.intent.action == Intent.ACTION_CHOOSER }

    @Test
    fun scoreListsShowStatusAndCountsAndLockFinalLists() {
        val lists = scoreLists()
        val rv = lists.findViewById<RecyclerView>(R.id.sl_Recycler)!!
        // The seeded server data has five score lists for this teacher.
        assertEquals(5, rv.adapter!!.itemCount)
        val descriptive = rv.row(scorelists.indexOfFirst { it.ID == 4 })
        assertEquals("ارزشیابی بهمن فارسی دوم ابتدایی", descriptive.text(R.id.sli_Name))
        assertEquals("ارسال نشده", descriptive.text(R.id.sli_status))
        // The count shows 0 entered scores out of the class's 3 students.
        assertEquals(app.getString(R.string.registeredScores) + " 0 ( از 3 )", descriptive.text(R.id.sli_num))
        // List 4 is graded in words, so it has no sum and average line.
        assertEquals(View.GONE, descriptive.findViewById<View>(R.id.sli_sumAvg)!!.visibility)
        val final = rv.row(scorelists.indexOfFirst { it.ID == 1 })
        assertEquals("پایان یافته", final.text(R.id.sli_status))
        assertEquals("جمع: 69.75    میانگین:  17", final.text(R.id.sli_sumAvg))
        click(final)
        // A final list only shows a toast and starts nothing.
        assertEquals("لیست ثبت نهایی شده است و قابل تغییر نمی باشد", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(lists).nextStartedActivity)
    }

    @Test
    fun termScoresEnteredInListModeAreSavedAndShownAgain() {
        val lists = scoreLists()
        var send = openList(lists, 3)
        assertEquals("ارسال لیست نمرات نوبت اول ریاضی هشتم الف", send.text(R.id.ssl_title))
        for ((i, score) in listOf("18", "15.5", "12").withIndex()) {
            val box = scoreBox(send, i)
            box.setText(score)
            // After setText, a key-up for the last digit typed is sent, so that a key listener on
            // the box sees the entry; for "15.5" that is KEYCODE_5.
            box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + score.last().digitToInt()))
        }
        save(send)
        assertEquals(mapOf("0012345008" to 18.0, "0012345009" to 15.5, "0012345010" to 12.0), saved(3))
        send = openList(lists, 3)
        // Scores come back from the server as doubles, so "18" shows as "18.0".
        assertEquals(listOf("18.0", "15.5", "12.0"), (0..2).map { scoreBox(send, it).text.toString() })
        // a list of a class graded in words is entered in words, whichever class was opened last
        val words = openList(lists, 4).findViewById<RecyclerView>(R.id.ssl_RecyclerView)!!.row(0)
        // The word-graded list shows the descriptive seek control in its rows even though a
        // number-graded list was opened just before.
        assertEquals(View.VISIBLE, words.findViewById<View>(R.id.eri_seekDescrpitive)!!.visibility)
        // back on the lists, a list graded in numbers still shows its sum and average
        val rv = lists.findViewById<RecyclerView>(R.id.sl_Recycler)!!.apply { adapter!!.notifyDataSetChanged() }
        assertEquals(View.VISIBLE, rv.row(scorelists.indexOfFirst { it.ID == 3 }).findViewById<View>(R.id.sli_sumAvg)!!.visibility)
    }

    @Test
    fun averagesAreImportedAsScoresAndSaved() {
        val lists = scoreLists()
        var send = openList(lists, 2)
        click(send.findViewById(R.id.ssl_importAVGs)!!)
        // the list has scores: "No" keeps them and gives the averages only to students without one
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Students keep their own scores and receive their average only where they had none; the
        // third student has neither, so the box stays empty.
        assertEquals(listOf("16.0", "20.0", "", "14.0"), (0..3).map { scoreBox(send, it).text.toString() })
        save(send)
        // The empty box is not saved, so only three students have rows.
        assertEquals(mapOf("0012345001" to 16.0, "0012345002" to 20.0, "0012345004" to 14.0), saved(2))
        send = openList(lists, 2)
        assertEquals("14.0", scoreBox(send, 3).text.toString())
    }

    @Test
    fun scoresSpokenOrEnteredOneStudentAtATimeAreSaved() {
        val lists = scoreLists()
        var send = openList(lists, 5)
        // Switches to entering one student at a time, then starts speech input.
        click(send.findViewById(R.id.ssl_listSwich)!!)
        click(send.findViewById(R.id.ssl_speech)!!)
        say("رحیمی")
        // A spoken surname selects the student it matches.
        assertEquals("مهدی  رحیمی", send.text(R.id.ssl_name))
        say("17")
        // A spoken number that follows becomes that student's score, stored as a double.
        assertEquals("17.0", send.text(R.id.ssl_score))
        assertTrue(send.text(R.id.ssl_statuse).startsWith("نمره مهدی  رحیمی : 17.0 ثبت شد"))
        click(send.findViewById(R.id.ssl_next)!!)
        assertEquals("الهام  شریفی", send.text(R.id.ssl_name))
        val score = send.findViewById<EditText>(R.id.ssl_score)!!
        score.setText("13")
        // Enter pressed in the score box records the typed score for the current student.
        score.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        save(send)
        assertEquals(mapOf("0012345009" to 17.0, "0012345010" to 13.0), saved(5))
        send = openList(lists, 5)
        // The first student was never scored, so the box stays empty after reloading.
        assertEquals(listOf("", "17.0", "13.0"), (0..2).map { scoreBox(send, it).text.toString() })
    }

    @Test
    fun scoreEntryRefusesUnknownNamesBadScoresAndAnEmptySave() {
        val send = openList(scoreLists(), 5)
        // the search looks for the text as typed, a bracket too
        send.findViewById<EditText>(R.id.ssl_Search)!!.setText("[")
        // No rows match, so the bracket is matched as a plain character.
        assertEquals(0, send.findViewById<RecyclerView>(R.id.ssl_RecyclerView)!!.adapter!!.itemCount)
        click(send.findViewById(R.id.ssl_save)!!)
        // Saving with no score entered shows a toast and sends nothing.
        assertEquals("هیچ نمره ای وارد  نشده است", ShadowToast.getTextOfLatestToast())
        click(send.findViewById(R.id.ssl_listSwich)!!)
        click(send.findViewById(R.id.ssl_speech)!!)
        say("احمدی")
        // A name that matches no student is refused in the status line.
        assertTrue(send.text(R.id.ssl_statuse).startsWith("نام انتخابی در لیست وجود ندارد"))
        say("قاسمی")
        // A score given in words and a negative score are both refused.
        for (bad in listOf("بیست", "-3")) {
            say(bad)
            assertTrue(bad, send.text(R.id.ssl_statuse).startsWith("نمره وارد شده معتبر نیست"))
        }
        click(send.findViewById(R.id.ssl_save)!!)
        // Two toasts in total, the empty-save one from before and one for this save, and nothing
        // was stored for list 5.
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(rows("finalScores", "scorelistID", 5).isEmpty())
    }

    @Test
    fun aScoreListThatCannotBeLoadedSaysSo() {
        val lists = scoreLists()
        // The server is stopped after the lists have loaded, so only opening list 3 fails.
        SchoolServer.stop()
        val row = lists.findViewById<RecyclerView>(R.id.sl_Recycler)!!.row(scorelists.indexOfFirst { it.ID == 3 })
        click(row)
        waitForStart(lists, ConnectionErrorActivity::class.java)
        // After the failure the row's progress bar is hidden again, a toast shows and the error
        // screen opens.
        assertEquals(View.GONE, row.findViewById<View>(R.id.sli_progressBar)!!.visibility)
        assertEquals(app.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun studentsAreImportedFromASheet() {
        val a = open(home(), R.id.tt_sendStudentsList, SendStudentsList_Activity::class.java)
        // fab0 is clicked before the pick and send buttons are used.
        click(a.findViewById(R.id.fab0)!!)
        // a sheet picked again replaces the one picked before
        pickSheet(a, R.id.tv_get, listOf("NC-0012345109", "آرش", "کیانی", "رضا", "+989151110009", "11", "5"))
        pickSheet(a, R.id.tv_get,
            listOf("NC-0012345101", "کیان", "مرادی", "حسن", "+989151110001", "11", "5"),
            listOf("NC-0012345102", "هستی", "نیک نام", "علی", "+989151110002", "11", "5"))
        // The count is 2, not 3: the second sheet replaced the first one.
        assertEquals("تعداد دانش آموزان لیست : 2 نفر ", a.text(R.id.tv_desc))
        click(a.findViewById(R.id.tv_Post)!!)
        waitFor("import answer") { a.text(R.id.tv_desc).startsWith("okkkkkk") }
        // Students are stored in classroom 5 under the national code without its "NC-" prefix.
        val st = rows("students", "classroomID", 5).associateBy { it["userName"].asString }
        assertEquals(setOf("0012345101", "0012345102"), st.keys)
        assertEquals("نیک نام", st["0012345102"]!!["lastName"].asString)
        // The phone is stored without its "+98" prefix: "+989151110001" becomes "9151110001".
        assertEquals("9151110001", st["0012345101"]!!["phone"].asString)
    }

    @Test
    fun teachersAreImportedFromASheet() {
        val a = open(home(), R.id.tt_sendTeachersList, SendTeachersList_Activity::class.java)
        click(a.findViewById(R.id.fab0)!!)
        // Teacher rows have four cells: national code, two name fields and phone.
        pickSheet(a, R.id.tv_get, listOf("NC-0034567809", "بهرام", "کیانی", "+989121110009"))
        pickSheet(a, R.id.tv_get,
            listOf("NC-0034567801", "سعید", "کامرانی", "+989121110001"),
            listOf("NC-0034567802", "لیلا", "صدری", "+989121110002"))
        assertEquals("تعداد دانش آموزان لیست : 2 نفر ", a.text(R.id.tv_desc))
        click(a.findViewById(R.id.tv_Post)!!)
        waitFor("import answer") { a.text(R.id.tv_desc).startsWith("okkkkkk") }
        assertEquals("کامرانی", rows("teachers", "userName", "0034567801").single()["lastName"].asString)
        assertEquals("9121110002", rows("teachers", "userName", "0034567802").single()["phone"].asString)
        // The teacher from the replaced first sheet is never stored.
        assertTrue(rows("teachers", "userName", "0034567809").isEmpty())
    }

    @Test
    fun aClassTimetableIsImportedFromASheet() {
        val a = open(home(), R.id.tt_sendSchedule, Send_Schedule_Activity::class.java)
        a.findViewById<EditText>(R.id.ss_schoolID)!!.setText("11")
        a.findViewById<EditText>(R.id.ss_classID)!!.setText("6")
        // a row is a day: its number, then one "teacher&lesson" cell a slot (an empty cell = free slot)
        pickSheet(a, R.id.ss_SelectFile,
            listOf("0", "0034567811&1", "", "0034567812&2"),
            listOf("3", "0034567812&3", "0034567811&1"))
        // The status counts the filled slots, 4 here, since the empty cell is skipped.
        assertEquals("4", a.text(R.id.ss_statuse))
        click(a.findViewById(R.id.ss_Send)!!)
        waitFor("import answer") { a.text(R.id.ss_statuse).startsWith("okkkkkk") }
        val slots = rows("schedule", "classroomID", 6).map {
            listOf(it["dayNum"], it["timeNum"], it["teacherID"], it["lessonID"], it["schoolID"]).joinToString(" ") { v -> v.asString }
        }
        // The slot number is the cell's position after the day cell, so day 0's filled cells
        // become slots 0 and 2 and day 3's become slots 0 and 1; every row gets the school 11
        // typed above.
        assertEquals(listOf("0 0 0034567811 1 11", "0 2 0034567812 2 11", "3 0 0034567812 3 11", "3 1 0034567811 1 11"), slots)
        // a sheet of one slot imports like any other
        a.findViewById<EditText>(R.id.ss_classID)!!.setText("7")
        pickSheet(a, R.id.ss_SelectFile, listOf("2", "0034567811&1"))
        // A sheet with one slot shows a count of 1 and is sent like the others.
        assertEquals("1", a.text(R.id.ss_statuse))
        click(a.findViewById(R.id.ss_Send)!!)
        waitFor("one slot imported") { rows("schedule", "classroomID", 7).size == 1 }
    }

    @Test
    fun importsRefuseBadNationalCodesAndMissingClassCodes() {
        val home = home()
        val t = open(home, R.id.tt_sendTeachersList, SendTeachersList_Activity::class.java)
        click(t.findViewById(R.id.fab0)!!)
        pickSheet(t, R.id.tv_get, listOf("NC-0034567821", "رضا", "نادری", "+989121110021"), listOf("NC-34567", "نیما", "راد", "+989121110022"))
        click(t.findViewById(R.id.tv_Post)!!)
        // A code that is not 10 digits stops the send; "NC-34567" is listed as 34567.
        assertEquals("کد ملی دانش آموزان باید 10 رقم باشد.34567 , ", t.text(R.id.tv_desc))
        // a row short of a cell, or a file that is no .xls sheet, shows its error, and nothing is sent
        pickSheet(t, R.id.tv_get, listOf("NC-0034567821", "رضا", "نادری"))
        click(t.findViewById(R.id.tv_Post)!!)
        // A row without the phone cell puts an IndexOutOfBounds message in the description.
        assertTrue(t.text(R.id.tv_desc), t.text(R.id.tv_desc).contains("IndexOutOfBounds"))
        pick(t, R.id.tv_get, "کد ملی,نام".toByteArray())
        // Bytes that are not an .xls workbook put an exception message in the description.
        assertTrue(t.text(R.id.tv_desc), t.text(R.id.tv_desc).contains("Exception"))
        val s = open(home, R.id.tt_sendSchedule, Send_Schedule_Activity::class.java)
        click(s.findViewById(R.id.ss_SelectFile)!!)
        // Without school and class codes, picking a file only shows a status and starts no
        // chooser.
        assertEquals("کد کلاس و کد مدرسه را وارد کنید", s.text(R.id.ss_statuse))
        assertNull(chooser(s))
        s.findViewById<EditText>(R.id.ss_schoolID)!!.setText("11")
        s.findViewById<EditText>(R.id.ss_classID)!!.setText("7")
        pickSheet(s, R.id.ss_SelectFile, listOf("1", "0034567821&1", "12345&2"))
        click(s.findViewById(R.id.ss_Send)!!)
        // Teacher code 12345 is not 10 digits, so sending stops and lists it.
        assertEquals("کد ملی برخی از دبیران صحیح نیست : 12345", s.text(R.id.ss_statuse))
        // with several teachers a cell without "&" shows its error, on picking and on sending
        pickSheet(s, R.id.ss_SelectFile, listOf("1", "0034567821"))
        // A cell without "&" shows an IndexOutOfBounds message in the status when picked.
        assertTrue(s.text(R.id.ss_statuse), s.text(R.id.ss_statuse).contains("IndexOutOfBounds"))
        click(s.findViewById(R.id.ss_Send)!!)
        // Sending the same sheet shows the same message again.
        assertTrue(s.text(R.id.ss_statuse).contains("IndexOutOfBounds"))
        // Gives any request that might still be sent time to reach the server before checking that
        // nothing was stored.
        Thread.sleep(300)
        assertTrue(rows("teachers", "userName", "0034567821").isEmpty() && rows("schedule", "classroomID", 7).isEmpty())
    }

    @Test
    fun newsListAndOneNewsItemWithItsPictures() {
        val news = open(home(), R.id.h_news, News_Activity::class.java)
        val rv = news.findViewById<RecyclerView>(R.id.P_Recycler)!!
        // The seeded data has three news items.
        assertEquals(3, rv.adapter!!.itemCount)
        val row = rv.row(newsList.indexOfFirst { it.ID == "1" })
        assertEquals("برگزاری جشن دهه فجر", row.text(R.id.ni_Title))
        // Tapping the row's complete view opens the news screen for that item.
        click(row.findViewById(R.id.ni_complete)!!)
        val opened = waitForStart(news, News_View_Activity::class.java)
        val item = launch(News_View_Activity::class.java, opened)
        waitFor("news text") { item.text(R.id.nv_news).startsWith("جشن دهه فجر با حضور دانش آموزان") }
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.nv_pics)!!.visibility)
        // This item has two pictures, shown as pages of the view pager.
        assertEquals(2, item.findViewById<ViewPager>(R.id.vn_viewpager)!!.adapter!!.count)
        waitFor("news pictures") {
            item.supportFragmentManager.fragments.filterIsInstance<Image_Fragment>()
                .any { it.view?.findViewById<ImageView>(R.id.imageView)?.drawable != null }
        }
        // Both pictures of the item are fetched from the server's picture folder.
        waitFor("both pictures") { SchoolServer.requests().containsAll(listOf("GET /pic01/news/11/1(1).jpg", "GET /pic01/news/11/1(2).jpg")) }
        // a reply that is not the news opens the error screen
        serverAnswering(200, "<html></html>") { waitForStart(launch(News_View_Activity::class.java, opened), ConnectionErrorActivity::class.java) }
    }

    @Test
    fun onlineClassRoomIsPickedHeldAndEnded() {
        val home = home()
        click(home.findViewById(R.id.h_onlineClass)!!)
        val dialog = home.supportFragmentManager.findFragmentByTag("dialog") as SelectOnlineClassesDialog
        // Rooms load asynchronously into the dialog's recycler; two are expected.
        waitFor("rooms") { dialog.recycler.adapter?.itemCount == 2 }
        val room = dialog.recycler.row(0)
        assertEquals("ریاضی هفتم الف", room.text(R.id.classi_name))
        click(room)
        // Tapping a room starts SkyRoomActivity; it is built with that intent so it can be paused,
        // stopped and destroyed below.
        val sky = Robolectric.buildActivity(SkyRoomActivity::class.java, waitForStart(home, SkyRoomActivity::class.java)).setup()
        val web = sky.get().findViewById<WebView>(R.id.sky_web)!!
        waitFor("room page") { shadowOf(web).lastLoadedUrl != null }
        val url = shadowOf(web).lastLoadedUrl
        // The room page is loaded from the server named by the samteacher.server system property.
        assertTrue(url, url.startsWith(System.getProperty("samteacher.server") + "/ch/school/math-7a?"))
        shadowOf(web).webViewClient.onPageFinished(web, url) // the WebView has loaded the room page
        // A row for room 9001 and user 501 with an empty finishTime marks a class that is being
        // held.
        waitFor("class started") { rows("onlineClasses", "room_id", 9001, "user_id", 501, "finishTime", "").size == 1 }
        assertEquals(View.VISIBLE, sky.get().findViewById<View>(R.id.sky_main)!!.visibility)
        sky.pause().stop().destroy()
        // Destroying the activity fills in finishTime for that same row; no second row is added.
        waitFor("class ended") { rows("onlineClasses", "room_id", 9001, "finishTime", "").isEmpty() }
        assertEquals(1, rows("onlineClasses", "room_id", 9001).size)
    }

    @Test
    fun anOnlineClassThatCannotBeHeldSaysSo() {
        // SkyRoomActivity is launched without Home here, so the global teacher is set directly.
        teacher = Teacher("0012345678", "علی", "رضایی").apply { skyID = 501 }
        // a room the online-class service refuses (its answer has no login address), then no service
        for (room in listOf(9999, 9001)) {
            // The room is passed through the global selectedRoom. 9999 is refused by the
            // online-class service, and 9001 is tried with the server stopped.
            selectedRoom = Rooms().apply { id = room }
            if (room == 9001) SchoolServer.stop()
            val sky = launch(SkyRoomActivity::class.java)
            waitFor("room $room given up") { sky.isFinishing }
            assertEquals(app.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast())
            // Both cases finish the activity with a connection-error toast and open
            // ConnectionErrorActivity.
            waitForStart(sky, ConnectionErrorActivity::class.java)
        }
    }
}
