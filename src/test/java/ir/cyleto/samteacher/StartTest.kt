package ir.cyleto.samteacher

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launcherStartsSplashWhichOpensLogin() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Splash_Activity::class.java.name, launch.component!!.className)
        val splash = launch(Splash_Activity::class.java, launch)
        val next = waitForStart(splash, LoginActivity::class.java)
        val login = launch(LoginActivity::class.java, next)
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.l_loginlay)!!.visibility)
    }
}
