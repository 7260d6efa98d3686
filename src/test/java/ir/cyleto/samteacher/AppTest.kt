package ir.cyleto.samteacher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration

/**
 * Base of the app's tests: the replacement of the school's server runs on 127.0.0.1 and the app's
 * settings point at it before any screen starts.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: android.app.Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun startServer() {
        SchoolServer.start()
        SchoolServer.reset()
        retrofitOnMainThread()
    }

    /** Answers still on their way when a test ends land now, not among the next test's data. */
    @After
    fun letAnswersLand() {
        val end = System.currentTimeMillis() + 300
        while (System.currentTimeMillis() < end || (SchoolServer.busy() > 0 && System.currentTimeMillis() < end + 5000)) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Retrofit answers on the main thread only where it sees Android (java.vm.name "Dalvik"), as on a phone. */
    private fun retrofitOnMainThread() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
    }

    /** Lets the main looper and the clock run (network answers arrive on other threads) until [done]. */
    fun waitFor(what: String = "condition", seconds: Long = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", done())
    }

    /** The next activity [from] started, as an intent. */
    fun nextStarted(from: Activity): Intent? = shadowOf(from).nextStartedActivity

    /** Waits for [from] to start an activity of class [cls] and returns that intent. */
    fun waitForStart(from: Activity, cls: Class<*>): Intent {
        var found: Intent? = null
        waitFor("start of ${cls.simpleName}") {
            var i = shadowOf(from).nextStartedActivity
            while (i != null && found == null) {
                if (i.component?.className == cls.name) found = i
                i = shadowOf(from).nextStartedActivity
            }
            found != null
        }
        return found!!
    }

    /** While [block] runs, the school's server is replaced by one that answers every request with [status] and [body]. */
    fun <T> serverAnswering(status: Int, body: String, block: () -> T): T {
        val port = URI(SchoolServer.start()).port
        SchoolServer.stop()
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        other.createContext("/") { ex ->
            val b = body.toByteArray()
            ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        other.start()
        try { return block() } finally { other.stop(0); SchoolServer.start() }
    }

    /** Starts the activity that [intent] names, as Android would. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** How many requests the replacement server has had whose line holds [part]. */
    fun asked(part: String) = SchoolServer.requests().count { part in it }

    /** Rows of the replacement server's table whose keys equal the values. */
    fun rows(table: String, vararg kv: Any) = SchoolServer.get().let { s -> synchronized(s.lock()) { s.where(table, *kv).map { it.deepCopy() } } }

    fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    fun click(v: View) {
        assertTrue("view ${v.id} is not shown", v.isShown)
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
