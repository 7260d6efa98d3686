/*
 * Tests the app's start and sign-in flows under Robolectric against the stub school server:
 * auto-login from the splash screen, manual login, a new password by SMS with a resend, support
 * dialing, and the connection error screen. The tests launch activities, type into fields, tap
 * views and then wait for a started activity, a shown view, saved preferences or a server record.
 * They use helpers from AccountTest. The tests read teacher records inside SchoolServer's lock,
 * because the login route changes those records.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import co.ronash.pushe.Pushe
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.stubserver.SchoolServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Start, login, forgotten password, support call, connection error. */
class StartJobsTest : AccountTest() {
    /**
     * Idles the main looper after setting the text, so work the text change posts runs before the
     * next check. The tests rely on this: the login button becomes enabled, and typing the SMS
     * code signs in without a tap.
     */
    private fun Activity.type(id: Int, text: String) {
        v<EditText>(id).setText(text)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * commit writes synchronously, so both keys are stored before the next launched activity reads
     * them.
     */
    private fun save(user: String, pass: String) = prefs.edit().putString("user", user).putString("pass", pass).commit()

    /**
     * The same label shows the refusal, empty-field and unknown-user messages.
     */
    private fun error(a: Activity) = a.v<TextView>(R.id.l_loginError)

    @Test
    fun splashLogsInWithTheSavedUser() {
        // Checks that the manifest's launcher is Splash_Activity. It then runs the splash three
        // times: no saved account goes to Login, a wrong saved password goes to Login, and the
        // right one goes to Home.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(Splash_Activity::class.java.name, launcher.component!!.className)
        waitForStart(launch(Splash_Activity::class.java, launcher), LoginActivity::class.java)
        save(t1, "wrong")
        waitForStart(launch(Splash_Activity::class.java), LoginActivity::class.java)
        save(t1, p1)
        val splash = launch(Splash_Activity::class.java)
        waitForStart(splash, Home::class.java)
        assertTrue(splash.isFinishing)
        // teacher is filled from the login reply, so the name comes from the server's record for
        // this account.
        assertEquals("علی رضایی", teacher.te_Name + " " + teacher.te_LastName)
        synchronized(SchoolServer.get().lock()) {
            // The app sends the Pushe id as the login's d parameter, and the server route stores
            // any non-empty value under "device".
            assertEquals(Pushe.getPusheId(app), SchoolServer.str(SchoolServer.get().one("teachers", "userName", t1), "device"))
        }
    }

    @Test
    fun aLoginReplyWithoutTheTeachersNameOpensTheErrorScreen() {
        // A login reply without firstName sends both the splash and the manual login to
        // ConnectionErrorActivity instead of Home.
        synchronized(SchoolServer.get().lock()) { SchoolServer.get().one("teachers", "userName", t1).remove("firstName") }
        save(t1, p1)
        waitForStart(launch(Splash_Activity::class.java), ConnectionErrorActivity::class.java)
        val login = launch(LoginActivity::class.java)
        login.type(R.id.l_user, t1)
        login.type(R.id.l_pass, p1)
        click(login.v(R.id.l_Login))
        waitForStart(login, ConnectionErrorActivity::class.java)
        // The login button stays visible behind the error screen.
        assertTrue(login.v<View>(R.id.l_Login).isShown)
    }

    @Test
    fun manualLogin() {
        val login = launch(LoginActivity::class.java)
        val button = login.v<View>(R.id.l_Login)
        // The button starts disabled while both fields are empty.
        assertFalse(button.isEnabled)
        login.type(R.id.l_user, t1)
        login.type(R.id.l_pass, "wrong")
        click(button)
        waitFor("refusal") { error(login).isShown }
        assertEquals(login.getString(R.string.loginError), error(login).text.toString())
        assertTrue(button.isShown)
        login.type(R.id.l_user, "")
        login.type(R.id.l_pass, "")
        click(button)
        // No wait comes before this check, so the empty-field message is set during the click
        // itself, with no server reply.
        assertEquals(login.getString(R.string.fillUP), error(login).text.toString())
        login.type(R.id.l_user, t1)
        login.type(R.id.l_pass, p1)
        click(button)
        waitForStart(login, Home::class.java)
        // On success the l_done view shows, and the typed user and password are saved for the next
        // start.
        assertTrue(login.v<View>(R.id.l_done).isShown)
        assertEquals(t1, prefs.getString("user", null))
        assertEquals(p1, prefs.getString("pass", null))
    }

    @Test
    fun forgottenPasswordComesBySmsAndLogsIn() {
        val login = launch(LoginActivity::class.java)
        click(login.v(R.id.l_forgetPass))
        // The server looks up userName first, then phone, so a phone number finds the teacher too.
        login.type(R.id.l_userOrPhone, "09120000002")
        click(login.v(R.id.l_passRequest))
        waitFor("code form") { login.v<View>(R.id.l_checkPasslay).isShown }
        // smsSent holds each SMS lookup request's query parameters plus the apikey, in the order
        // they were received.
        val sms = SchoolServer.smsSent().last()
        assertEquals("09120000002", sms["receptor"])
        val code = sms["token"]!!
        // The SMS token must equal the password the server now stores for the account.
        assertEquals(code, password(t2))
        // No tap follows: typing the code alone signs in and saves the code as the password.
        login.type(R.id.l_restorePass, code)
        waitForStart(login, Home::class.java)
        assertEquals(t2, prefs.getString("user", null))
        assertEquals(code, prefs.getString("pass", null))
    }

    @Test
    fun passwordRequestUnknownUserAndResend() {
        val login = launch(LoginActivity::class.java)
        click(login.v(R.id.l_forgetPass))
        // Matches neither a userName nor a phone, so the reply's "user" array is empty and
        // noFindUser shows.
        login.type(R.id.l_userOrPhone, "09999999999")
        click(login.v(R.id.l_passRequest))
        waitFor("not found") { error(login).isShown }
        assertEquals(login.getString(R.string.noFindUser), error(login).text.toString())
        login.type(R.id.l_userOrPhone, t2)
        click(login.v(R.id.l_passRequest))
        waitFor("code form") { login.v<View>(R.id.l_checkPasslay).isShown }
        val sent = SchoolServer.smsSent().size
        // Moves the looper's clock on 61 seconds, so any delay the screen posts before allowing a
        // resend has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        click(login.v(R.id.l_regetPass))
        waitFor("second sms") { SchoolServer.smsSent().size > sent }
        // Each request makes a new password, so only the latest token matches the stored password.
        val code = SchoolServer.smsSent().last()["token"]!!
        assertEquals(code, password(t2))
        login.type(R.id.l_restorePass, code)
        waitForStart(login, Home::class.java)
    }

    private fun assertDial(i: Intent?) {
        // Support opens the dialer with the fixed tel: number and starts no call.
        assertEquals(Intent.ACTION_DIAL, i!!.action)
        assertEquals("tel", i.data!!.scheme)
        assertEquals("+982100000000", i.data!!.schemeSpecificPart)
    }

    @Test
    fun supportCallFromLoginAndHome() {
        val login = launch(LoginActivity::class.java)
        click(login.v(R.id.l_support))
        assertDial(nextStarted(login))
        login.type(R.id.l_user, t1)
        login.type(R.id.l_pass, p1)
        click(login.v(R.id.l_Login))
        // Builds Home from the exact intent the login started, so Home gets the same extras.
        val home = launch(Home::class.java, waitForStart(login, Home::class.java))
        click(home.v(R.id.H_suport))
        assertDial(nextStarted(home))
    }

    @Test
    fun connectionErrorRetryReturnsToTheCallerWhichTriesAgain() {
        save(t1, p1)
        // With the server down, the saved-account login fails and the splash opens the error
        // screen.
        SchoolServer.stop()
        val splash = Robolectric.buildActivity(Splash_Activity::class.java).setup()
        val error = launch(ConnectionErrorActivity::class.java, waitForStart(splash.get(), ConnectionErrorActivity::class.java))
        // Pauses and stops the splash as Android does when another screen covers it.
        splash.pause().stop()
        SchoolServer.start()
        click(error.v(R.id.cer_try))
        // Retry only finishes the error screen. Restarting and resuming the splash makes it log in
        // again, and this time it reaches Home.
        assertTrue(error.isFinishing)
        splash.restart().resume()
        waitForStart(splash.get(), Home::class.java)
    }
}
