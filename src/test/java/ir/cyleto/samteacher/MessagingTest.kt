/*
 * Drives the teacher app's messaging screens end to end under Robolectric against the in-process
 * SchoolServer. The screens covered are the chat list, the conversation screen, the channel
 * dialogs, uploads, downloads, push reloads and the profile picture. Each test seeds server tables
 * through data() and walks Home, Chats_Activity and Messaging_Activity by launching each intent
 * the previous screen started. It then checks both the server's tables and the app's global lists.
 * Those globals outlive the activities, so signedIn resets them before every test.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkDispatcher
import com.google.gson.JsonObject
import ir.cyleto.samteacher.Adapter.ChatsAdapter
import ir.cyleto.samteacher.Dialogs.ChangeProfileImageDialog
import ir.cyleto.samteacher.Dialogs.CreateChannelDialogFragment
import ir.cyleto.samteacher.models.Chat
import ir.cyleto.samteacher.models.MESSAGING_FILES_LOCATION
import ir.cyleto.samteacher.models.RECEIVE_PUSH
import ir.cyleto.samteacher.models.TEMP_LOCATION
import ir.cyleto.samteacher.models.Teacher
import ir.cyleto.samteacher.models.chatsList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.stubserver.SchoolServer
import ir.cyleto.samteacher.stubserver.SchoolServer.num
import ir.cyleto.samteacher.stubserver.SchoolServer.obj
import ir.cyleto.samteacher.stubserver.SchoolServer.str
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration

/**
 * The 1600dp-tall window lets each RecyclerView lay out many rows at once; row() only searches
 * attached children, so a row scrolled out of the window could not be found.
 */
@Config(qualifiers = "w360dp-h1600dp")
class MessagingTest : AppTest() {
    /**
     * The signed-in teacher's code: author of every seeded channel, and receiver of the seeded
     * person-to-person messages.
     */
    private val te = "0012345678"
    /**
     * A getter rather than a stored value, so each use calls SchoolServer.get() again instead of
     * keeping the instance seen at construction.
     */
    private val server get() = SchoolServer.get()
    /**
     * An image file in the server's work folder; tests copy its bytes wherever a real picture is
     * needed for a picker result.
     */
    private val picture get() = Paths.get(server.workDir().toString(), "pic01", "users", "0023456789.jpg")

    @Before
    fun signedIn() {
        // one external storage for the whole run, as on a phone (the app keeps its folders' paths)
        ShadowEnvironment.setExternalStorageDirectory(File(MESSAGING_FILES_LOCATION).parentFile!!.parentFile!!.toPath())
        // The teacher global is set before any activity is launched, since the screens read the
        // signed-in teacher from it.
        teacher = Teacher(te, "علی", "رضایی")
        // The lists are process-wide and survive from the previous test; without clearing,
        // home()'s wait on scheduleList.isNotEmpty() would pass before this test's data arrives.
        scheduleList.clear()
        chatsList.clear()
        // A fresh empty Chat, so no conversation from an earlier test counts as selected.
        selectedChat = Chat()
    }

    /**
     * Runs the block with the server as receiver while holding its lock, and returns the block's
     * result. aRowBoundAgainShowsOnlyItsNewChatsPreview relies on holding this lock to keep an
     * answer back.
     */
    private fun <T> data(block: SchoolServer.() -> T): T = synchronized(server.lock()) { server.block() }

    /**
     * Inserts an unread row (statuse 0) and returns its new id. Person-to-person messages use
     * channelID 0; channel messages in these tests use the channel id as sender and "0" as
     * receiver.
     */
    private fun msg(ch: Int, from: String, to: String, text: String, type: String = "text", file: String = ""): Int = data {
        num(insert("messages", obj("channelID", ch, "sender", from, "receiver", to, "title", "", "message", text,
            "file", file, "fileType", type, "sendDate", SchoolServer.now(), "statuse", 0)), "id")
    }

    /**
     * Inserts the channel, then one channelMembers row per class number; with no classes the
     * channel has no members.
     */
    private fun channel(name: String, vararg classes: Int): Int = data {
        val id = num(insert("channels", obj("chName", name, "author", te, "pakage", "ir.cyleto.samstudent")), "id")
        classes.forEach { table("channelMembers").add(obj("channelID", id, "member", it)) }
        id
    }

    /**
     * Returns null once the row has been deleted, which the delete waits rely on.
     */
    private fun message(id: Int): JsonObject? = data { byId("messages", id) }

    /** Home as the app opens it after login, then its messages button. */
    private fun home(): Home {
        val home = launch(Home::class.java)
        // Both conditions are needed: the schedule must be filled and the progress bar hidden
        // before the messages button is used.
        waitFor("home data") { scheduleList.isNotEmpty() && home.findViewById<View>(R.id.h_progress)!!.visibility == View.GONE }
        return home
    }

    private fun chats(): Chats_Activity {
        val home = home()
        click(home.findViewById(R.id.h_messaing)!!)
        // The Chats_Activity is built from the very intent Home started, so its extras are the
        // app's own.
        return launch(Chats_Activity::class.java, waitForStart(home, Chats_Activity::class.java))
    }

    /**
     * Polls until one of the list's attached children shows the given text in view id, then
     * returns that child. A recycled view can later be bound to another chat, so callers must not
     * treat the returned view as tied to one chat forever.
     */
    private fun row(list: RecyclerView, id: Int, text: String): View {
        var found: View? = null
        waitFor("row $text") {
            found = (0 until list.childCount).map { list.getChildAt(it) }.find { it.text(id) == text }
            found != null
        }
        return found!!
    }

    /** Opens a conversation or channel from the chat list and waits for its messages. */
    private fun open(name: String): Messaging_Activity {
        val chats = chats()
        click(row(chats.findViewById(R.id.ch_Recycler)!!, R.id.ci_name, name))
        // The conversation is launched from the intent the list started, then returned only after
        // its first load has finished.
        return loaded(launch(Messaging_Activity::class.java, waitForStart(chats, Messaging_Activity::class.java)))
    }

    private fun loaded(m: Messaging_Activity): Messaging_Activity {
        // m_progress going GONE is the sign that the messages request has been answered, whether
        // it succeeded or failed.
        waitFor("messages") { m.findViewById<ProgressBar>(R.id.m_progress)!!.visibility == View.GONE }
        return m
    }

    private fun messages(m: Activity) = m.findViewById<RecyclerView>(R.id.m_Recycler)!!

    private fun popup(row: View, item: Int) {
        // Message rows carry mi_optionMenu and chat rows carry ci_optionMenu, so one helper serves
        // both lists.
        click(row.findViewById<View>(R.id.mi_optionMenu) ?: row.findViewById<View>(R.id.ci_optionMenu)!!)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        // The item is checked for visibility before its listener is called directly, so a hidden
        // menu item fails the test instead of being triggered.
        assertTrue(menu.menu.findItem(item).isVisible)
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(item))
    }

    /** The picture the picker hands back: a content Uri the gallery resolves to a file. */
    private fun picked(a: Activity, path: File): Uri {
        // The name's hash only makes the Uri distinct per file.
        val uri = Uri.parse("content://gallery.example/images/${path.name.hashCode()}")
        // Both ways of reading a content Uri are served: a query for the _data column yields the
        // file path, and openInputStream yields the file's bytes.
        shadowOf(a.contentResolver).setCursor(uri, RoboCursor().apply {
            setColumnNames(listOf("_data"))
            setResults(arrayOf(arrayOf<Any>(path.path)))
        })
        shadowOf(a.contentResolver).registerInputStreamSupplier(uri) { path.inputStream() }
        return uri
    }

    /** Takes the upload Messaging_Activity started through UploaderActivity and back; the message row. */
    private fun upload(m: Messaging_Activity): JsonObject {
        val req = shadowOf(m).nextStartedActivityForResult
        assertEquals(UploaderActivity::class.java.name, req.intent.component!!.className)
        // The uploader is launched with exactly the intent Messaging_Activity started, so it gets
        // the same path extra.
        val up = launch(UploaderActivity::class.java, req.intent)
        click(up.findViewById(R.id.u_uploadFileButton)!!)
        waitFor("upload") { up.isFinishing }
        // A finished uploader must also have reached full progress, so a finish caused by an early
        // error is not taken as success.
        assertEquals(100, up.findViewById<ProgressBar>(R.id.u_uploadFileProgressBar)!!.progress)
        val name = shadowOf(up).resultIntent.getStringExtra("newName")!!
        // Hands the uploader's result code and intent back to the conversation as the system
        // would.
        shadowOf(m).receiveResult(req.intent, shadowOf(up).resultCode, shadowOf(up).resultIntent)
        waitFor("message with $name") { selectedChat.messages.any { it.file == name } }
        val row = data { one("messages", "file", name) }
        val sent = Paths.get(server.workDir().toString(), "pic01", "channel", name)
        // The bytes stored on the server must equal the local file whose path the intent carried.
        assertArrayEquals(Files.readAllBytes(Paths.get(req.intent.getStringExtra("path")!!)), Files.readAllBytes(sent))
        assertTrue(File(MESSAGING_FILES_LOCATION, name).exists())
        return row
    }

    /**
     * Counts live Volley NetworkDispatcher threads; each started RequestQueue adds dispatcher
     * threads, so a change in this count means a queue was started and left running.
     */
    private fun dispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive }

    /**
     * The coordinates are 0,0 and the down and event times are 0; only the action matters to the
     * mic button.
     */
    private fun touch(v: View, action: Int) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun chatListShowsPeopleAndChannelsWithLastMessageAndUnreads() {
        val long = "سلام استاد، ببخشید؛ تمرین های صفحه سی و دو را هم باید در دفتر بنویسیم؟"
        msg(0, "0012345013", te, "سلام")
        msg(0, "0012345013", te, long)
        val ch = channel("فهرست", 4)
        // Channel messages go out under the channel id with receiver "0".
        msg(ch, "$ch", "0", "فردا امتحان داریم")
        val list = chats().findViewById<RecyclerView>(R.id.ch_Recycler)!!
        val st = row(list, R.id.ci_name, "یاسین طاهری")
        waitFor("unreads") { st.text(R.id.ci_chatUnreads) == "2" && st.findViewById<View>(R.id.ci_chatUnreads)!!.isShown }
        assertEquals(long.substring(0, 40) + " ...", st.text(R.id.ci_desc))
        // Channel rows show a fixed prefix before the channel's own name.
        val c = row(list, R.id.ci_name, "کانال فهرست")
        waitFor("channel preview") { c.text(R.id.ci_desc) == "فردا امتحان داریم" }
        assertFalse(c.findViewById<View>(R.id.ci_chatUnreads)!!.isShown)
    }

    // a row bound to another chat before its earlier preview comes back shows only the new chat's preview
    @Test
    fun aRowBoundAgainShowsOnlyItsNewChatsPreview() {
        msg(0, "0012345013", te, "اول")
        msg(0, "0012345011", te, "دوم")
        msg(0, "0012345009", te, "سوم")
        val list = chats().findViewById<RecyclerView>(R.id.ch_Recycler)!!
        val row = row(list, R.id.ci_name, "یاسین طاهری")
        waitFor("preview") { row.text(R.id.ci_desc) == "اول" }
        // The holder currently bound to the first chat; it is rebound by hand below to imitate
        // recycling.
        val holder = list.getChildViewHolder(row) as ChatsAdapter.ChatsHolder
        val at = { name: String -> chatsList.indexOfFirst { "${it.personFirstName} ${it.personLastName}" == name } }
        // The chatbrief.php request count before the rebind, so the wait below can see the new
        // preview request.
        val before = asked("chatbrief.php")
        // Binding to the second chat's position starts a request for that chat's preview.
        list.adapter!!.onBindViewHolder(holder, at("پارسا عباسی"))
        // its preview answered but not yet shown, the row is bound to a third chat, whose answer waits
        val answered = System.currentTimeMillis() + 10000
        // Waits up to ten seconds until a new preview request has been made and the server is no
        // longer busy with it.
        while ((asked("chatbrief.php") == before || SchoolServer.busy() > 0) && System.currentTimeMillis() < answered) Thread.sleep(20)
        synchronized(server.lock()) {
            // With the lock held, the third chat's preview request cannot be answered yet.
            list.adapter!!.onBindViewHolder(holder, at("مهدی رحیمی"))
            val end = System.currentTimeMillis() + 1000
            // A second of main-looper time lets the second chat's already delivered answer run;
            // the row must not take it, and still shows the first preview.
            while (System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            assertEquals("اول", row.text(R.id.ci_desc))
        }
        // Once the lock is released the third chat's answer arrives, and only that preview
        // replaces the text.
        waitFor("the third chat's preview") { row.text(R.id.ci_desc) == "سوم" }
    }

    @Test
    fun deletesAConversationAndAChannel() {
        msg(0, "0012345011", te, "اجازه؟")
        val ch = channel("حذفی", 4)
        msg(ch, "$ch", "0", "پیام کانال")
        val list = chats().findViewById<RecyclerView>(R.id.ch_Recycler)!!
        // Waiting for the first row ensures the previews' queue already exists before dispatcher
        // threads are counted.
        row(list, R.id.ci_name, "پارسا عباسی")
        // the rows' previews, asked again at each redraw, and the deletes share one request queue
        val threads = dispatchers()
        for ((name, item) in listOf("پارسا عباسی" to R.id.mom_deleteConversation, "کانال حذفی" to R.id.mom_deleteChannel)) {
            popup(row(list, R.id.ci_name, name), item)
            // Each delete asks for confirmation; the positive button performs it.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Channels sit in chatsList with their name as personLastName behind the fixed prefix,
            // so one full-name match finds both kinds of row.
            waitFor("$name deleted") { chatsList.none { "${it.personFirstName} ${it.personLastName}" == name } }
        }
        data {
            // Deleting a conversation removes the student's messages to the teacher. Deleting a
            // channel removes its row, its memberships and its messages.
            assertTrue(where("messages", "sender", "0012345011", "receiver", te).isEmpty())
            assertNull(byId("channels", ch))
            assertTrue(where("channelMembers", "channelID", ch).isEmpty() && where("messages", "channelID", ch).isEmpty())
        }
        waitFor("rows gone") { (0 until list.childCount).none { list.getChildAt(it).text(R.id.ci_name) == "پارسا عباسی" } }
        // An unchanged thread count shows the deletes added no request queue of their own.
        assertEquals(threads, dispatchers())
    }

    /**
     * Opens the members picker and clicks each class whose label ends with a given name; first()
     * throws if none matches. The choice is then confirmed.
     */
    private fun pickClasses(v: View, vararg names: String) {
        click(v.findViewById(R.id.ccd_editMembers)!!)
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val list = shadowOf(picker).view as ListView
        for (n in names) {
            val p = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().endsWith(n) }
            // performItemClick with a null view is enough for the dialog's list listener.
            list.performItemClick(null, p, p.toLong())
        }
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun createsAChannelForChosenClasses() {
        val chats = chats()
        click(chats.findViewById(R.id.ch_fab)!!)
        val dialog = chats.supportFragmentManager.findFragmentByTag("dialog") as CreateChannelDialogFragment
        val v = dialog.view!!
        v.findViewById<EditText>(R.id.ccd_chName)!!.setText("کانال نو")
        pickClasses(v, "هفتم ب", "هشتم الف")
        // The chosen classes must show in the members text before the channel is created.
        assertTrue(v.text(R.id.ccd_members).contains("هفتم ب") && v.text(R.id.ccd_members).contains("هشتم الف"))
        click(v.findViewById(R.id.ccd_create)!!)
        waitFor("channel created") { chats.supportFragmentManager.findFragmentByTag("dialog") == null }
        // A new channel is appended to the end of chatsList.
        val made = chatsList.last()
        assertEquals("کانال نو", made.personLastName)
        row(chats.findViewById(R.id.ch_Recycler)!!, R.id.ci_name, "کانال کانال نو")
        data {
            assertEquals(te, str(byId("channels", made.id), "author"))
            // The two chosen classes are stored as member numbers 2 and 3.
            assertEquals(setOf(2, 3), where("channelMembers", "channelID", made.id).map { num(it, "member") }.toSet())
        }
        // a channel sent while the server is down, its dialog closed before the failure comes back
        click(chats.findViewById(R.id.ch_fab)!!)
        val again = chats.supportFragmentManager.findFragmentByTag("dialog")!!.view!!
        again.findViewById<EditText>(R.id.ccd_chName)!!.setText("کانال دیگر")
        SchoolServer.stop()
        try {
            // Create is pressed and the dialog is cancelled at once, so the failure callback later
            // runs against a closed dialog.
            again.findViewById<View>(R.id.ccd_create)!!.performClick()
            again.findViewById<View>(R.id.ccd_Cancel)!!.performClick()
            // Makes the dismissal take effect now rather than on a later looper pass.
            chats.supportFragmentManager.executePendingTransactions()
            val end = System.currentTimeMillis() + 1500
            // Gives the failed request 1.5 seconds to come back; the test then only needs no crash
            // and no reopened dialog.
            waitFor("the failure") { System.currentTimeMillis() > end }
        } finally { SchoolServer.start() }
        assertNull(chats.supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun editsAChannelFromItsConversation() {
        val ch = channel("ویرایشی", 1)
        val m = open("کانال ویرایشی")
        click(m.findViewById(R.id.m_editChannel)!!)
        val v = m.supportFragmentManager.findFragmentByTag("dialog")!!.view!!
        // The edit dialog opens filled with the channel's current name and its class.
        assertEquals("ویرایشی", v.text(R.id.ccd_chName))
        assertTrue(v.text(R.id.ccd_members).contains("هفتم الف"))
        v.findViewById<EditText>(R.id.ccd_chName)!!.setText("ویرایش شده")
        pickClasses(v, "هشتم الف")
        click(v.findViewById(R.id.ccd_create)!!)
        waitFor("channel saved") { m.supportFragmentManager.findFragmentByTag("dialog") == null }
        data {
            assertEquals("ویرایش شده", str(byId("channels", ch), "chName"))
            // Picking one more class adds to the members, turning {1} into {1, 3}.
            assertEquals(setOf(1, 3), where("channelMembers", "channelID", ch).map { num(it, "member") }.toSet())
        }
        // The open conversation still refers to the same channel after editing.
        assertEquals(ch, selectedChat.id)
    }

    @Test
    fun readsAConversationAndReloadsItOnAPush() {
        val first = msg(0, "0012345012", te, "سلام خانم، نمره ام چند شد؟")
        val m = open("نازنین کاظمی")
        row(messages(m), R.id.mi_message, "سلام خانم، نمره ام چند شد؟")
        assertTrue(m.text(R.id.m_lastLogin).isNotEmpty() && m.findViewById<View>(R.id.m_lastLogin)!!.isShown)
        // Opening the conversation marks the seeded message read, raising statuse from 0 to 1.
        assertEquals(1, num(message(first), "statuse"))
        msg(0, "0012345012", te, "ممنون")
        val push = Intent(app, MyPushListener::class.java)
            .putExtra("content", JSONObject().put("title", "نازنین کاظمی").put("content", "ممنون").toString())
            .putExtra("metadata", "{}")
        // The push service is created and handed one start command carrying a JSON title and
        // content, as a real delivery would. The open conversation must reload and show the new
        // message.
        Robolectric.buildService(MyPushListener::class.java, push).create().startCommand(0, 1)
        row(messages(m), R.id.mi_message, "ممنون")
        // an error page in place of the messages is a failed connection
        serverAnswering(200, "<html><body>Service Unavailable</body></html>") {
            // The RECEIVE_PUSH broadcast alone makes the open conversation reload.
            app.sendBroadcast(Intent(RECEIVE_PUSH))
            waitForStart(m, ConnectionErrorActivity::class.java)
        }
        // After the failed reload the progress bar is hidden again instead of spinning.
        assertEquals(View.GONE, m.findViewById<View>(R.id.m_progress)!!.visibility)
        // a closed conversation screen no longer reacts to a push
        val closed = Robolectric.buildActivity(Messaging_Activity::class.java).setup()
        loaded(closed.get())
        closed.pause().stop().destroy()
        app.sendBroadcast(Intent(RECEIVE_PUSH))
        shadowOf(Looper.getMainLooper()).idle()
        // Its progress bar staying GONE shows no reload was started after destruction.
        assertEquals(View.GONE, closed.get().findViewById<View>(R.id.m_progress)!!.visibility)
    }

    @Test
    fun sendsATextMessage() {
        msg(0, "0012345009", te, "سوال دارم")
        val m = open("مهدی رحیمی")
        m.findViewById<EditText>(R.id.m_message)!!.setText("بپرسید")
        click(m.findViewById(R.id.m_send)!!)
        row(messages(m), R.id.mi_message, "بپرسید")
        // The input is cleared once the message is sent.
        assertEquals("", m.text(R.id.m_message))
        val sent = data { one("messages", "sender", te, "receiver", "0012345009", "message", "بپرسید") }!!
        assertEquals("text", str(sent, "fileType"))
        // The title is built from the teacher's last name, a fixed word and the first schedule
        // entry's le_Name.
        assertEquals("رضایی دبیر ${scheduleList[0].le_Name}", str(sent, "title"))
        // Sending also records a push to the receiving student's device carrying the same text.
        assertTrue(SchoolServer.pushes().any { it["device"] == "pushe-st-09" && it["text"] == "بپرسید" })
    }

    @Test
    fun sendsAPictureAFileAndAVoiceThroughTheUploader() {
        msg(0, "0012345010", te, "منتظر فایل هستم")
        val m = open("الهام شریفی")
        // The external storage root set in signedIn; picked files are written under it as on a
        // phone.
        val storage = File(MESSAGING_FILES_LOCATION).parentFile!!.parentFile!!
        // a picture from the gallery
        click(m.findViewById(R.id.m_send)!!)
        click(m.findViewById(R.id.m_pickMedia)!!)
        // The photo exists before the pick result arrives, since the app resolves the Uri to this
        // file.
        val photo = File(storage, "DCIM/photo.jpg").apply { parentFile!!.mkdirs(); writeBytes(Files.readAllBytes(picture)) }
        val pick = shadowOf(m).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The gallery answers with a content Uri, resolved through picked().
        shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked(m, photo)))
        assertEquals("image", str(upload(m), "fileType"))
        // a document from the file picker
        click(m.findViewById(R.id.m_send)!!)
        click(m.findViewById(R.id.m_pickFile)!!)
        val doc = File(storage, "Download/report.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 گزارش") }
        val filePick = shadowOf(m).nextStartedActivityForResult
        // Unlike the gallery, the file picker answers with a path in the result_file_path extra,
        // not a Uri.
        shadowOf(m).receiveResult(filePick.intent, Activity.RESULT_OK, Intent().putExtra("result_file_path", doc.path))
        assertEquals("doc", str(upload(m), "fileType"))
        // a voice held for four seconds (the recorder's file is written in its place)
        val mic = m.findViewById<View>(R.id.m_recordingVoice)!!
        touch(mic, MotionEvent.ACTION_DOWN)
        // 3000 bytes are written where the recorder would have written, so the upload has a file
        // to send.
        File(TEMP_LOCATION, "voiceTemp.3gpp").writeBytes(ByteArray(3000) { it.toByte() })
        // The voice must run at least four seconds before release, since recordings of three
        // seconds or less are dropped.
        waitFor("four seconds", 10) { m.text(R.id.m_voiseTime).contains("00:04") }
        touch(mic, MotionEvent.ACTION_UP)
        val voice = upload(m)
        // A voice upload keeps the .3gpp ending and goes to the open conversation's student.
        assertTrue(str(voice, "file").endsWith(".3gpp") && str(voice, "receiver") == "0012345010")
        // a file that can no longer be read fails its upload as a lost connection does, and the app goes on
        click(m.findViewById(R.id.m_send)!!)
        click(m.findViewById(R.id.m_pickFile)!!)
        val lost = File(storage, "Download/lost.pdf").apply { writeText("%PDF-1.4") }
        shadowOf(m).receiveResult(shadowOf(m).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("result_file_path", lost.path))
        // The uploader is launched directly from the intent the conversation started for the lost
        // file.
        val up = launch(UploaderActivity::class.java, shadowOf(m).nextStartedActivityForResult.intent)
        // The file is deleted after the uploader has its path but before the upload is pressed.
        lost.delete()
        click(up.findViewById(R.id.u_uploadFileButton)!!)
        // The unreadable file ends in the connection error screen rather than a crash.
        waitForStart(up, ConnectionErrorActivity::class.java)
    }

    @Test
    fun opensAPictureAndDownloadsThenOpensADocument() {
        val ch = channel("فایل ها", 1)
        // The image file is not stored on the server; only the URL handed to the viewer is
        // checked.
        msg(ch, "$ch", "0", "جدول", "image", "1(1403111290000).jpg")
        val pdf = "$ch(14050101).pdf"
        data { saveFile("channel", pdf, "%PDF-1.4 برگه".toByteArray()) }
        msg(ch, "$ch", "0", "برگه تمرین", "doc", pdf)
        val mp4 = "$ch(14050102).mp4"
        data { saveFile("channel", mp4, ByteArray(4096) { it.toByte() }) }
        msg(ch, "$ch", "0", "فیلم", "doc", mp4)
        val txt = "$ch(14050103).txt"
        data { saveFile("channel", txt, "فهرست کتاب ها".toByteArray()) }
        msg(ch, "$ch", "0", "فهرست", "doc", txt)
        val m = open("کانال فایل ها")
        click(row(messages(m), R.id.mi_message, "جدول"))
        val show = waitForStart(m, MediaPlayerActivity::class.java)
        // Tapping a picture does not download it; it opens MediaPlayerActivity with the server URL
        // of the image.
        assertTrue(show.getStringExtra("url")!!.endsWith("/pic01/channel/1(1403111290000).jpg"))
        val player = launch(MediaPlayerActivity::class.java, show)
        assertTrue(player.findViewById<View>(R.id.mp_isSong)!!.isShown)
        val doc = row(messages(m), R.id.mi_message, "برگه تمرین")
        click(doc)
        // The first tap on a document downloads it into MESSAGING_FILES_LOCATION under its
        // message's file name.
        val local = File(MESSAGING_FILES_LOCATION, pdf)
        waitFor("download") { local.exists() && m.findViewById<View>(R.id.m_downloadFileLay)!!.visibility == View.GONE }
        assertEquals("%PDF-1.4 برگه", local.readText())
        // The second tap on a downloaded document opens it instead of downloading it again.
        click(row(messages(m), R.id.mi_message, "برگه تمرین"))
        val view = shadowOf(m).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is shared through the app's FileProvider authority with a MIME type taken from
        // its extension. Reading the Uri gives back the downloaded bytes.
        assertEquals("ir.cyleto.samteacher.provider", view.data!!.authority)
        assertEquals("application/pdf", view.type)
        assertEquals("%PDF-1.4 برگه", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
        // a video is downloaded the same way and plays in MediaPlayerActivity
        click(row(messages(m), R.id.mi_message, "فیلم"))
        // The full 4096 bytes must be on disk before the download panel hides.
        waitFor("video") { File(MESSAGING_FILES_LOCATION, mp4).length() == 4096L && m.findViewById<View>(R.id.m_downloadFileLay)!!.visibility == View.GONE }
        click(row(messages(m), R.id.mi_message, "فیلم"))
        val play = waitForStart(m, MediaPlayerActivity::class.java)
        // A downloaded video plays locally: the player gets the file name, not a URL.
        assertEquals(mp4, play.getStringExtra("fileName"))
        assertFalse(launch(MediaPlayerActivity::class.java, play).isFinishing)
        // a text file opens as text
        click(row(messages(m), R.id.mi_message, "فهرست"))
        waitFor("text") { File(MESSAGING_FILES_LOCATION, txt).exists() && m.findViewById<View>(R.id.m_downloadFileLay)!!.visibility == View.GONE }
        click(row(messages(m), R.id.mi_message, "فهرست"))
        // A .txt file is offered to viewers as text/plain.
        assertEquals("text/plain", shadowOf(m).nextStartedActivity.type)
    }

    @Test
    fun copiesDeletesAndFinishesAnOnlineHomework() {
        val ch = channel("تکالیف", 1)
        // A message with fileType "hm" is an online homework; finishing it turns its type into
        // "image".
        val hm = msg(ch, "$ch", "0", "عکس تمرین ها را بفرستید", "hm", "1(1403111410000).jpg")
        val note = msg(ch, "$ch", "0", "یادداشت")
        val m = open("کانال تکالیف")
        popup(row(messages(m), R.id.mi_message, "یادداشت"), R.id.mom_copyMessage)
        // Copy puts the message text as the first clip item on the system clipboard.
        assertEquals("یادداشت", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        popup(row(messages(m), R.id.mi_message, "یادداشت"), R.id.mom_deleteMessage)
        // Deleting removes the message both on the server and in the open chat's list.
        waitFor("deleted") { message(note) == null && selectedChat.messages.none { it.ID == note } }
        val hmRow = row(messages(m), R.id.mi_message, "عکس تمرین ها را بفرستید")
        // Only an unfinished homework row shows the visit button.
        assertTrue(hmRow.findViewById<View>(R.id.mi_visitOnlineHM)!!.isShown)
        popup(hmRow, R.id.mom_finishOnlinHM)
        // The type must change on the server and in the local message list.
        waitFor("finished") { str(message(hm), "fileType") == "image" && selectedChat.messages.first { it.ID == hm }.fileType == "image" }
        // The row is looked up again, since the redrawn list may bind the message to another view.
        waitFor("row redrawn") { !row(messages(m), R.id.mi_message, "عکس تمرین ها را بفرستید").findViewById<View>(R.id.mi_visitOnlineHM)!!.isShown }
    }

    @Test
    fun changesTheProfilePictureFromHome() {
        val home = home()
        click(home.findViewById(R.id.h_teacherImage)!!)
        val dialog = home.supportFragmentManager.findFragmentByTag("dialog") as ChangeProfileImageDialog
        click(dialog.view!!.findViewById<View>(R.id.pid_getImage)!!)
        val req = shadowOf(home).nextStartedActivityForResult
        // The profile picture comes from ACTION_GET_CONTENT, not the gallery's ACTION_PICK.
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        val photo = File(File(MESSAGING_FILES_LOCATION).parentFile, "me.jpg").apply { parentFile!!.mkdirs(); writeBytes(Files.readAllBytes(picture)) }
        val before = Files.readAllBytes(Paths.get(server.workDir().toString(), "pic01", "users", "$te.jpg"))
        shadowOf(home).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(picked(home, photo)))
        waitFor("dialog closed") { home.supportFragmentManager.findFragmentByTag("dialog") == null }
        val mine = "GET /pic01/users/$te.jpg"
        // the Home on screen asks for the picture again once the upload has arrived
        waitFor("picture asked after the upload") { SchoolServer.requests().let { r -> r.indexOfLast { mine in it } > r.indexOfLast { "changeavatar" in it } } }
        val after = Files.readAllBytes(Paths.get(server.workDir().toString(), "pic01", "users", "$te.jpg"))
        assertFalse(before.contentEquals(after))
        // The stored picture changed and begins with the JPEG start-of-image marker, 0xFF 0xD8.
        assertEquals(0xFF.toByte(), after[0])
        assertEquals(0xD8.toByte(), after[1])
        // the dialog opened again and a new Home show the new picture, not a cached copy
        val before2 = asked(mine)
        click(home.findViewById(R.id.h_teacherImage)!!)
        home()
        // Exactly two more requests show neither load was served from a cache.
        waitFor("the new picture asked twice") { asked(mine) == before2 + 2 }
    }

    // a file sent to a person keeps its name and opens after the conversation reloads;
    // a recording of three seconds or less is dropped; the second opening of a chat still records
    @Test
    fun privateAttachmentsKeepTheirFileAndShortRecordingsAreDropped() {
        val image = "1(1403111290000).jpg"
        msg(0, "0012345005", te, "عکس", "image", image)
        // The first opening is closed at once; the temporary folder must survive that finish.
        open("رضا موسوی").finish()
        assertTrue(File(TEMP_LOCATION).isDirectory)
        // The conversation is launched again directly, with no chat list in between.
        val m = loaded(launch(Messaging_Activity::class.java))
        assertTrue(File(TEMP_LOCATION).isDirectory)
        click(row(messages(m), R.id.mi_message, "عکس"))
        // A person-to-person picture opens from the same server folder as channel files, under its
        // own name.
        assertTrue(waitForStart(m, MediaPlayerActivity::class.java).getStringExtra("url")!!.endsWith("/pic01/channel/$image"))
        val mic = m.findViewById<View>(R.id.m_recordingVoice)!!
        touch(mic, MotionEvent.ACTION_DOWN)
        waitFor("two seconds", 10) { m.text(R.id.m_voiseTime).contains("00:02") }
        touch(mic, MotionEvent.ACTION_UP)
        // Drains every activity the screen started; none is the uploader, so the two-second
        // recording was dropped.
        assertTrue(generateSequence { shadowOf(m).nextStartedActivityForResult }.none { it.intent.component?.className == UploaderActivity::class.java.name })
        // a tap too short to record anything (the recorder's stop throws) gives the input back and a new recorder
        var released = false
        // A recorder whose stop always throws, which records whether release was called.
        val failing = object : MediaRecorder() {
            override fun stop() { throw RuntimeException("stop failed") }
            override fun release() { released = true; super.release() }
        }
        m.voiceRecorder = failing
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        // After the failed stop the old recorder is released and replaced by a new one.
        assertTrue(released && m.voiceRecorder !== failing)
        // The text input is shown again and the recording timer is hidden.
        assertTrue(m.findViewById<View>(R.id.m_message)!!.isShown && !m.findViewById<View>(R.id.m_voiseTime)!!.isShown)
    }

    // a message the server does not store is not shown, the teacher is told and can send again
    @Test
    fun aRefusedMessageIsNotShown() {
        val ch = channel("بسته", 1)
        val m = open("کانال بسته")
        // The channel is removed on the server after the screen has loaded, so the send request is
        // refused.
        data { delete("channels") { num(it, "id") == ch } }
        m.findViewById<EditText>(R.id.m_message)!!.setText("کسی هست؟")
        click(m.findViewById(R.id.m_send)!!)
        waitFor("answer") { m.findViewById<ProgressBar>(R.id.m_progress)!!.visibility == View.GONE }
        // A refused send shows the sendingMessageError toast.
        assertEquals(m.getString(R.string.sendingMessageError), ShadowToast.getTextOfLatestToast())
        assertTrue(selectedChat.messages.none { it.message == "کسی هست؟" })
        // The send button is enabled again, so the teacher can retry.
        assertTrue(m.findViewById<View>(R.id.m_send)!!.isEnabled)
        // so can a server that answers with an error status
        serverAnswering(503, "") {
            click(m.findViewById(R.id.m_send)!!)
            waitFor("error answer") { m.findViewById<ProgressBar>(R.id.m_progress)!!.visibility == View.GONE }
        }
        assertTrue(selectedChat.messages.none { it.message == "کسی هست؟" })
        assertTrue(m.findViewById<View>(R.id.m_send)!!.isEnabled)
    }
}
