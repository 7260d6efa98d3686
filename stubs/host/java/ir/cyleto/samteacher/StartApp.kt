// The host's part of starting the app: Robolectric stands in for Android here (see the class comment).
package ir.cyleto.samteacher

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The host's part of starting the app (Robolectric stands in for Android here): starts the
 * replacement of the school's server, points the app at it, starts the launcher activity
 * (Splash_Activity) as Android would, follows each activity it opens and writes a PNG of every
 * screen it reaches to target/screens/. Run it with `mvn test -Dtest=StartApp`.
 * -Dstart.user and -Dstart.pass give a saved account, as a phone that logged in before has.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {
    @Test
    fun start() {
        println("school server replacement at " + SchoolServer.start())
        val user = System.getProperty("start.user")
        if (user != null) {
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("user", user).putString("pass", System.getProperty("start.pass", "")).commit()
        }
        val dir = File("target/screens").apply { mkdirs() }
        var activity: Activity = Robolectric.buildActivity(Splash_Activity::class.java).setup().get()
        for (screen in 1..5) {
            var next: android.content.Intent? = null
            val end = System.currentTimeMillis() + 10000
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
                next = shadowOf(activity).nextStartedActivity
            }
            save(activity, File(dir, "$screen-${activity.javaClass.simpleName}.png"))
            val cls = next?.component?.className ?: break
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(cls) as Class<Activity>, next).setup().get()
        }
    }

    private fun save(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $file")
    }
}
