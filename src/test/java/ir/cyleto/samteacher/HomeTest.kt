/*
 * Robolectric tests that drive the teacher app's Home screen against the stub SchoolServer,
 * starting it the way the splash screen does once a user and password are saved in the
 * preferences. The helpers openHome, login, toolsTab, changePass and logout chain clicks and
 * main-looper idling so that each test reaches the state it checks. openHome returns only after
 * the progress view is hidden and two tabs exist. The tests compare what the screen shows with
 * server table rows and with the app's global model lists. They also check which activity is
 * started next and which account slots are left in the preferences after adding, switching and
 * logging out.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import ir.cyleto.samteacher.Adapter.Weekly_Adapter
import ir.cyleto.samteacher.Dialogs.ChangePassDialogFragment
import ir.cyleto.samteacher.Dialogs.ClassDetailsDialogFragment
import ir.cyleto.samteacher.Dialogs.chooseSC_Dialoge_Fragment
import ir.cyleto.samteacher.models.chatsList
import ir.cyleto.samteacher.models.newsList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.scorelists
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import saman.zamani.persiandate.PersianDate
import java.util.Date

/** Home, accounts, weekly timetable, tools tab, change password, log out, small screens. */
@Config(qualifiers = "w360dp-h1000dp")
class HomeTest : AccountTest() {
    /**
     * Runs every task queued on the paused main looper, so posted UI work such as listeners,
     * fragment transactions and dialog clicks has finished before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The non-null assertion makes a missing id fail at the lookup, not at a later call on null.
     */
    private fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Idling after setText lets any listener that reacts to the text change run before the caller
     * goes on.
     */
    private fun type(e: EditText, text: String) {
        e.setText(text)
        idle()
    }

    /** Home as Splash_Activity opens it for the saved user [user]. */
    private fun openHome(user: String, pass: String): ActivityController<Home> {
        // commit writes the values synchronously, so the splash screen launched next finds the
        // saved user.
        prefs.edit().putString("user", user).putString("pass", pass).commit()
        // Captures the intent the splash screen starts for Home, so Home is built with the same
        // extras.
        val next = waitForStart(launch(Splash_Activity::class.java), Home::class.java)
        // setup drives Home through create, start and resume; the controller is returned so
        // callers can later pause, stop and destroy it.
        val home = Robolectric.buildActivity(Home::class.java, next).setup()
        // Home loads its data asynchronously; a hidden progress view and a second tab mark that
        // loading is done.
        waitFor("home data") { !home.get().v<View>(R.id.h_progress).isShown && home.get().v<TabLayout>(R.id.tabs).tabCount == 2 }
        return home
    }

    /**
     * Does not wait for the login answer; callers follow it with waitForStart.
     */
    private fun login(a: Activity, user: String, pass: String) {
        type(a.v(R.id.l_user), user)
        type(a.v(R.id.l_pass), pass)
        click(a.v(R.id.l_Login))
    }

    private fun toolsTab(home: Home) {
        // Tab 0 is the tools tab (see homeShowsTheTeachersData); idling lets its page inflate so
        // the tt_ views can be found.
        home.v<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        idle()
    }

    /**
     * Dialog fragments shown by Home are added under the tag "dialog"; null when none is attached.
     */
    private fun dialog(home: Home) = home.supportFragmentManager.findFragmentByTag("dialog")

    @Test
    fun homeShowsTheTeachersData() {
        val home = openHome(t1, p1).get()
        assertEquals("علی رضایی", home.v<TextView>(R.id.h_user).text.toString())
        val s = SchoolServer.get()
        // Holding the server lock keeps the table reads consistent while server threads may still
        // be answering.
        synchronized(s.lock()) {
            // Unread count is the number of messages on channel 0 to this teacher with statuse 0;
            // the badge must show exactly that number.
            val unread = s.where("messages", "channelID", 0, "receiver", t1, "statuse", 0).size
            assertEquals(unread.toString(), home.v<TextView>(R.id.h_newMessage).text.toString())
            assertEquals(s.where("schedule", "teacherID", t1).size, scheduleList.size)
            assertEquals(s.rows("news").size, newsList.size)
        }
        assertTrue(home.v<View>(R.id.h_newMessage).isShown)
        // The seeded server data gives this teacher score lists with IDs 1 to 5.
        assertEquals(setOf(1, 2, 3, 4, 5), scorelists.map { it.ID }.toSet())
        // The three person chats come first, and the channel entry, named by the channel string
        // resource, comes last.
        assertEquals(listOf("محمد", "رضا", "نرگس", home.getString(R.string.channel)), chatsList.map { it.personFirstName })
        val tabs = home.v<TabLayout>(R.id.tabs)
        assertEquals(home.getString(R.string.tools), tabs.getTabAt(0)!!.text)
        // Home opens on the second tab, not the tools tab.
        assertEquals(1, tabs.selectedTabPosition)
        // The picture loads asynchronously; the request path is built from the teacher's user
        // name.
        waitFor("teacher picture") { home.v<ImageView>(R.id.h_teacherImage).drawable is BitmapDrawable }
        assertTrue(SchoolServer.requests().contains("GET /pic01/users/$t1.jpg"))
    }

    @Test
    fun addAnAccountThenSwitchBack() {
        val first = openHome(t1, p1)
        click(first.get().v(R.id.h_user))
        // Adding an account starts LoginActivity with addAccount set to true and finishes the
        // current Home.
        click(first.get().v(R.id.h_addAccount))
        val add = waitForStart(first.get(), LoginActivity::class.java)
        assertTrue(add.getBooleanExtra("addAccount", false))
        assertTrue(first.get().isFinishing)
        // The first Home is torn down so that only the second one is alive.
        first.pause().stop().destroy()
        val login = launch(LoginActivity::class.java, add)
        login(login, t2, p2)
        val second = Robolectric.buildActivity(Home::class.java, waitForStart(login, Home::class.java)).setup().get()
        waitFor("maryam's home") { second.v<TextView>(R.id.h_user).text.toString() == "مریم احمدی" }
        // The previous account is stored in slot 1, so the account list shows its name in row 0.
        assertEquals(1, prefs.getInt("accountsNum", 0))
        val list = second.v<ListView>(R.id.h_list)
        assertEquals("علی رضایی", list.adapter.getItem(0))
        click(second.v(R.id.h_user))
        // Tapping row 0 starts the splash screen with account = 1, the slot to switch to.
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        val switch = waitForStart(second, Splash_Activity::class.java)
        assertEquals(1, switch.getIntExtra("account", 0))
        waitForStart(launch(Splash_Activity::class.java, switch), Home::class.java)
        // The switch swaps the accounts: the slot-1 account becomes current and the one that was
        // current moves into slot 1 with its name.
        assertEquals(t1, prefs.getString("user", null))
        assertEquals(t2, prefs.getString("user1", null))
        assertEquals("مریم احمدی", prefs.getString("name1", null))
    }

    @Test
    fun accountListOpensTheSlotOfTheTappedName() {
        // Slot 1 has an empty name, so the list shows only slot 2; tapping row 0 must still open
        // slot 2, not slot 1.
        prefs.edit().putInt("accountsNum", 2).putString("name1", "").putString("user2", t2).putString("pass2", p2)
            .putString("name2", "مریم احمدی").commit()
        val home = openHome(t1, p1).get()
        val list = home.v<ListView>(R.id.h_list)
        assertEquals(listOf("مریم احمدی"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        click(home.v(R.id.h_user))
        list.performItemClick(list.getChildAt(0), 0, list.adapter.getItemId(0))
        assertEquals(2, waitForStart(home, Splash_Activity::class.java).getIntExtra("account", 0))
    }

    @Test
    fun aRecycledTimetableRowShowsItsNewDayOnly() {
        val home = openHome(t2, p2).get()
        val rows = home.v<RecyclerView>(R.id.ni_Recycler)
        // Position 0 is day 0; its holder is reused below for another day.
        val row = rows.findViewHolderForAdapterPosition(0) as Weekly_Adapter.WeeklyHolder
        val lesson = row.itemView.v<TextView>(R.id.WI_Cl03)
        assertTrue(lesson.text.isNotEmpty())
        (rows.adapter as Weekly_Adapter).bindViewHolder(row, 3) // t2 has no classes on day 3
        // Rebinding the holder to a day with no classes must clear the lesson text left from day
        // 0.
        assertEquals("", lesson.text.toString())
        // Drains the intents started so far, so the assertNull below sees only what the tap
        // starts.
        while (nextStarted(home) != null) continue
        lesson.performClick()
        // The cleared cell starts nothing, so no click target from day 0 survived the rebind.
        assertNull(nextStarted(home))
    }

    @Test
    fun aTimetableReplyThatCannotBeReadOpensTheErrorScreen() {
        prefs.edit().putString("user", t1).putString("pass", p1).commit()
        val next = waitForStart(launch(Splash_Activity::class.java), Home::class.java)
        // With the server replying 200 and an HTML body, the timetable cannot be parsed and Home
        // must move to ConnectionErrorActivity.
        serverAnswering(200, "<html></html>") { waitForStart(launch(Home::class.java, next), ConnectionErrorActivity::class.java) }
    }

    @Test
    fun weeklyTimetable() {
        val home = openHome(t1, p1).get()
        val rows = home.v<RecyclerView>(R.id.ni_Recycler)
        // Today's weekday in the Persian calendar; adapter positions 0 to 5 are those weekdays.
        val today = PersianDate(Date()).dayOfWeek()
        val white = ContextCompat.getColor(home, R.color.defaultColor)
        fun row(day: Int) = rows.findViewHolderForAdapterPosition(day)!!.itemView
        // Only today's row shows its first cell in the defaultColor resource colour.
        for (day in 0..5) assertEquals(day == today, row(day).v<TextView>(R.id.WI_Cl00).currentTextColor == white)
        val one = row(0).v<TextView>(R.id.WI_Cl00)
        // A slot with one class shows the lesson and the class on two lines.
        assertEquals("ریاضی\nهفتم الف", one.text.toString())
        click(one)
        assertEquals(ClassActivity::class.java.name, nextStarted(home)!!.component!!.className)
        // Tapping a single-class slot also sets the global selectedSchedule to that slot's
        // schedule, ID 1 here.
        assertEquals(1, selectedSchedule!!.Scd_ID)
        val two = row(2).v<TextView>(R.id.WI_Cl01)
        // A slot with two classes joins the lessons and the classes with " - ", and tapping it
        // opens a chooser dialog instead of an activity.
        assertEquals("ریاضی - ریاضی  \n هفتم الف - هفتم ب", two.text.toString())
        click(two)
        val chooser = dialog(home) as chooseSC_Dialoge_Fragment
        chooser.dismiss()
        // Idling removes the dismissed chooser, so dialog(home) below can only find the dialog the
        // long click shows.
        idle()
        one.performLongClick()
        idle()
        assertTrue(dialog(home) is ClassDetailsDialogFragment)
    }

    @Test
    fun toolsTabOpensItsScreens() {
        val home = openHome(t1, p1).get()
        toolsTab(home)
        // Each tools row id is paired with the activity it must start; rows are clicked one after
        // another and each next started intent is checked.
        val rows = mapOf(R.id.tt_sendStudentsList to SendStudentsList_Activity::class.java,
            R.id.tt_sendTeachersList to SendTeachersList_Activity::class.java,
            R.id.tt_sendSchedule to Send_Schedule_Activity::class.java,
            R.id.tt_ScoreLists to ScoreLists_Activity::class.java,
            R.id.tt_samQ to SamQActivity::class.java)
        for ((id, cls) in rows) {
            click(home.v(id))
            assertEquals(cls.name, nextStarted(home)!!.component!!.className)
        }
    }

    private fun changePass(home: Home, current: String, new: String, repeat: String): View {
        // The dialog must already be attached; view!! fails the test otherwise.
        val root = (dialog(home) as ChangePassDialogFragment).view!!
        type(root.v(R.id.cpd_current), current)
        type(root.v(R.id.cpd_new), new)
        type(root.v(R.id.cpd_repeate), repeat)
        click(root.v(R.id.cpd_confirm))
        return root
    }

    @Test
    fun changedPasswordIsKeptAndLogsIn() {
        val home = openHome(t2, p2).get()
        toolsTab(home)
        click(home.v(R.id.tt_changePass))
        // Idling attaches the dialog fragment before changePass looks it up by tag.
        idle()
        changePass(home, p2, "67890", "67890")
        val next = waitForStart(home, LoginActivity::class.java)
        // A successful change stores the new password on the server, removes the saved password
        // and sends the user back to LoginActivity.
        assertEquals("67890", password(t2))
        assertNull(prefs.getString("pass", null))
        assertTrue(home.isFinishing)
        val login = launch(LoginActivity::class.java, next)
        login(login, t2, "67890")
        waitForStart(login, Home::class.java)
    }

    @Test
    fun changePasswordShowsItsErrors() {
        val home = openHome(t2, p2).get()
        toolsTab(home)
        click(home.v(R.id.tt_changePass))
        idle()
        // The errors are checked in this order: empty new password, mismatched repeat, wrong
        // current password and unreadable reply. The first two appear without waiting; the last
        // two need a server answer.
        val error = changePass(home, p2, "", "").v<TextView>(R.id.cpd_Error)
        assertEquals(home.getString(R.string.enterPass), error.text.toString())
        changePass(home, p2, "67890", "67891")
        assertEquals(home.getString(R.string.equalPass), error.text.toString())
        changePass(home, "11111", "67890", "67890")
        waitFor("refusal") { error.text.toString() == home.getString(R.string.passError) }
        // A refused change leaves the server password as it was.
        assertEquals(p2, password(t2))
        // While the server answers 200 with an HTML body, a valid change shows the connection
        // error.
        serverAnswering(200, "<html></html>") {
            changePass(home, p2, "67890", "67890")
            waitFor("unreadable reply") { error.text.toString() == home.getString(R.string.connectionError) }
        }
    }

    private fun logout(home: Home, answer: Int) {
        toolsTab(home)
        click(home.v(R.id.tt_Exit))
        // Presses the given button of the confirmation dialog, then idles so its handler has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick()
        idle()
    }

    @Test
    fun logoutOpensTheLastSavedAccount() {
        // One saved extra account, in slot 1.
        prefs.edit().putInt("accountsNum", 1).putString("user1", t2).putString("pass1", p2)
            .putString("name1", "مریم احمدی").commit()
        val home = openHome(t1, p1).get()
        logout(home, DialogInterface.BUTTON_POSITIVE)
        val next = waitForStart(home, Splash_Activity::class.java)
        // With another saved account, logging out starts the splash screen for slot 1, finishes
        // Home and lowers accountsNum to 0.
        assertEquals(1, next.getIntExtra("account", 0))
        assertTrue(home.isFinishing)
        assertEquals(0, prefs.getInt("accountsNum", -1))
        assertNull(prefs.getString("user", null)) // a refused account leaves no one signed in
        // Once the splash screen has run for slot 1, that account is current and the global
        // teacher holds its name.
        val second = Robolectric.buildActivity(Home::class.java, waitForStart(launch(Splash_Activity::class.java, next), Home::class.java)).setup().get()
        assertEquals(t2, prefs.getString("user", null))
        assertEquals("مریم احمدی", teacher.te_Name + " " + teacher.te_LastName)
        // the last saved account logs out to the login screen
        waitFor("maryam's home") { second.v<TabLayout>(R.id.tabs).tabCount == 2 }
        logout(second, DialogInterface.BUTTON_POSITIVE)
        waitForStart(second, LoginActivity::class.java)
        // With no saved account left, logging out opens LoginActivity and leaves no current user.
        assertNull(prefs.getString("user", null))
    }

    @Test
    fun logoutAsksFirstAndWithoutOtherAccountsGoesToLogin() {
        val home = openHome(t1, p1).get()
        while (nextStarted(home) != null) continue
        // Answering no starts nothing and keeps the user signed in.
        logout(home, DialogInterface.BUTTON_NEGATIVE)
        assertNull(nextStarted(home))
        assertEquals(t1, prefs.getString("user", null))
        logout(home, DialogInterface.BUTTON_POSITIVE)
        // Answering yes opens LoginActivity, finishes Home and removes both the saved user and the
        // password.
        assertEquals(LoginActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertTrue(home.isFinishing)
        assertNull(prefs.getString("user", null))
        assertNull(prefs.getString("pass", null))
    }

    @Test
    fun testAnimatesOnATap() {
        val screen = launch(test::class.java)
        val image = screen.v<ImageView>(R.id.klmh)
        // The image's background is an AnimationDrawable that stays stopped until the image is
        // tapped.
        val animation = image.background as AnimationDrawable
        assertTrue(!animation.isRunning)
        click(image)
        assertTrue(animation.isRunning)
    }

    @Test
    fun stDisciplineShowsItsLayout() {
        // Only checks that the activity's recycler and toolbar are shown.
        val screen = launch(StDicipline_Activity::class.java)
        assertTrue(screen.v<View>(R.id.P_Recycler).isShown)
        assertTrue(screen.v<View>(R.id.P_toolbar).isShown)
    }
}
