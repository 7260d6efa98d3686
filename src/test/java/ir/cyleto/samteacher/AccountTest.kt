package ir.cyleto.samteacher

import android.app.Activity
import android.view.View
import ir.cyleto.samteacher.models.Teacher
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.junit.Before

/** Tests that start with no teacher signed in, with the school's two teacher accounts. */
abstract class AccountTest : AppTest() {
    val t1 = "0012345678"
    val p1 = "12345"
    val t2 = "0023456789"
    val p2 = "54321"

    @Before
    fun freshProcess() {
        teacher = Teacher()
        scheduleList.clear()
    }

    fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    /** The password the server holds for [user]. */
    fun password(user: String) = synchronized(SchoolServer.get().lock()) {
        SchoolServer.str(SchoolServer.get().one("teachers", "userName", user), "password")
    }
}
