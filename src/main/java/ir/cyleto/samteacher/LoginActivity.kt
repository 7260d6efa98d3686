/*
 * Runs the teacher sign-in screen and a password-reset flow, both as Volley GET requests whose
 * replies drive what the layout shows. A successful login fills the shared teacher object, saves
 * the credentials to the default shared preferences and opens Home. To reset a password,
 * PassRequest looks up the user, passes the new password to sendSMS, and the code-entry view then
 * calls login once five characters are typed. PassRequest must run before the code is typed,
 * because it sets the username field that the code-entry login uses. Each request builds its own
 * queue and reports failure on screen or through ConnectionErrorActivity.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_PUBLIC_URL
import ir.cyleto.samteacher.models.BASE_SMS_lookup_URL
import ir.cyleto.samteacher.models.BASE_URL
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import co.ronash.pushe.Pushe
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.cyleto.samteacher.models.teacher
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.Calendar
import java.util.TimeZone
import kotlinx.android.synthetic.main.login_layout.*
import org.jetbrains.anko.defaultSharedPreferences
import org.json.JSONException
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

/**
 * Holds the reset state between separate network replies, so the callbacks read and write these
 * fields rather than locals.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Read from the launching intent; when true, a successful login first files the previously
     * loaded account under a new numbered slot.
     */
    var isNewAccount = false
    /**
     * Set only by a PassRequest reply and used as the user name when the emailed or texted code is
     * typed as a password; it stays empty until a lookup succeeds.
     */
    var username = ""
    /**
     * Kept so the resend link shown after the countdown can repeat the same lookup without reading
     * the field again.
     */
    var userOrPhone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_layout)

        isNewAccount = intent.getBooleanExtra("addAccount", false)

        // Both watchers only switch the login button on, once both fields have text; neither one
        // turns it off.
        l_user.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (l_user.text.toString().isNotEmpty()) {
                    if (l_pass.text.toString().isNotEmpty()) {
                        l_Login.isEnabled = true
                    }
                }
            }


            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }


        })
        l_pass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (l_user.text.toString().isNotEmpty()) {
                    if (l_pass.text.toString().isNotEmpty()) {

                        l_Login.isEnabled = true
                    }
                }
            }


            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }


            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }


        })

        l_Login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The click handler checks for empty fields itself, so the error message appears
                // even when the button was enabled earlier.
                if (l_user.text.isEmpty() || l_pass.text.isEmpty()) {
                    l_loginError.text = getString(R.string.fillUP)
                    l_loginError.visibility = View.VISIBLE
                } else {
                    val username = l_user.text.toString()
                    val password = l_pass.text.toString()
                    // The push identifier is sent as the device value and later stored on the
                    // teacher object.
                    val pushe = Pushe.getPusheId(this@LoginActivity)
                    login(username, password, pushe)
                }
            }
        })
        l_forgetPass.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Swaps the login form for the reset form and clears any old error so it does not
                // carry over.
                l_loginlay.visibility = View.GONE
                l_passReqlay.visibility = View.VISIBLE
                l_loginError.visibility = View.GONE
                l_loginError.text = ""
            }

        })
        l_passRequest.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val request = l_userOrPhone.text.toString()
                userOrPhone = request
                PassRequest(request)
            }
        })
        l_restorePass.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Once the full 5-character code is entered, log in with it as the password
                if (s?.length == 5) {
                    val pushe = Pushe.getPusheId(this@LoginActivity)
                    login(username, l_restorePass.text.toString(), pushe)
                }

            }


            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        l_support.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+982100000000", null))
                startActivity(intent)
            }
        })
    }


    /**
     * Hides the button and shows progress for the request's lifetime; every reply path below
     * restores them, except the success path, which finishes the activity.
     */
    fun login(userName: String, Pass: String, device: String) {
        l_progress.visibility = View.VISIBLE
        l_Login.visibility = View.GONE
        val queue = Volley.newRequestQueue(this)
        val c = Calendar.getInstance(TimeZone.getDefault())
        val date = PersianDate(c.time)

        // User name and password are URL-encoded into the query string, so a password such as
        // "a&b" arrives as "a%26b" and does not split into a new parameter.
        val URL =
            "${BASE_URL}login.php?u=" + URLEncoder.encode(userName, "utf-8") + "&p=" + URLEncoder.encode(Pass, "utf-8") + "&d=" + device
        val loginRequest = StringRequest(Request.Method.GET,
            URL,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) { try {

                    val strResp = response.toString()
                    val jsonObj = JSONObject(strResp)
                    // A reply without a teacher array throws JSONException and goes to the catch
                    // below, while an empty array means the credentials were rejected.
                    val teachers = jsonObj.getJSONArray("teacher")

                    if (teachers.length() > 0) {
                        val teacherObj = teachers.getJSONObject(0)

                        val editor = defaultSharedPreferences.edit()
                        // The values written here are the teacher object's current ones, read
                        // before they are overwritten below, so the account loaded earlier is
                        // saved; for example, with accountsNum at 1 it becomes 2 and the keys
                        // user2, pass2 and name2 are written.
                        if (isNewAccount) {
                            val accountsGetNum = defaultSharedPreferences.getInt("accountsNum", 0)
                            val accountsNum = accountsGetNum + 1
                            editor.putInt("accountsNum", accountsNum)
                            editor.putString("user$accountsNum", teacher.te_ID)
                            editor.putString("pass$accountsNum", teacher.te_Pass)
                            editor.putString(
                                "name$accountsNum",
                                teacher.te_Name + " " + teacher.te_LastName
                            )
                            editor.apply()
                        }
                        // Only the first element of the array is used; the ID and password come
                        // from what was typed, not from the reply.
                        teacher.te_ID = userName
                        teacher.te_Pass = Pass
                        teacher.te_Name = teacherObj.getString("firstName")
                        teacher.te_LastName = teacherObj.getString("lastName")
                        teacher.skyID = teacherObj.getInt("skyID")
                        teacher.device = device
                        // The plain user and pass keys always hold the latest successful login,
                        // separate from the numbered account slots.
                        val editorC = defaultSharedPreferences.edit()
                        editorC.putString("user", userName)
                        editorC.putString("pass", Pass)
                        editorC.apply()
                        l_done.visibility = View.VISIBLE
                        l_progress.visibility = View.GONE
                        // Finishing removes the login screen from the back stack, so Back from
                        // Home does not return here.
                        startActivity(Intent(this@LoginActivity, Home::class.java))
                        finish()

                    } else {
                        // Shows the rejection and puts the button back so the user can retry with
                        // the same fields.
                        l_loginError.text = getString(R.string.loginError)
                        l_loginError.visibility = View.VISIBLE
                        l_progress.visibility = View.GONE
                        l_Login.visibility = View.VISIBLE
                    }
                } catch (e: JSONException) {
                    // A reply that is not the teacher's JSON is shown as the error listener shows a failure
                    l_progress.visibility = View.GONE
                    l_Login.visibility = View.VISIBLE
                    startActivity(Intent(this@LoginActivity, ConnectionErrorActivity::class.java))
                } } // Response.Listener<String>
            }, // Response.ErrorListener
            object : Response.ErrorListener {
                // A network or HTTP failure opens the connection-error screen but leaves this
                // activity running underneath it.
                override fun onErrorResponse(error: VolleyError?) {
                    l_progress.visibility = View.GONE
                    l_Login.visibility = View.VISIBLE
                    startActivity(Intent(this@LoginActivity, ConnectionErrorActivity::class.java))
                    l_progress.visibility = View.GONE
                }

            })

        queue.add(loginRequest)
    }

    /**
     * The message is encoded into the token parameter, and the fixed template value selects the
     * message format on the SMS service.
     */
    @Throws(UnsupportedEncodingException::class)
    fun sendSMS(receptor: String, message: String) {
        l_progress.visibility = View.VISIBLE

        val queue = Volley.newRequestQueue(this)
        val msg = URLEncoder.encode(message, "utf-8")
        val URL =
            "${BASE_SMS_lookup_URL}receptor=" + receptor + "&token=" + msg + "&template=verify"
        val smsRequest = StringRequest(Request.Method.GET,
            URL,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {


                    // On any reply the reset form gives way to the code-entry form; the response
                    // body itself is not inspected.
                    l_progress.visibility = View.GONE
                    l_passReqlay.visibility = View.GONE
                    l_checkPasslay.visibility = View.VISIBLE
                    l_loginError.visibility = View.GONE
                    l_loginError.text = ""
                    val editor = defaultSharedPreferences.edit()
                    editor.clear()
                    // Counts down 60 seconds in 1-second ticks; the resend listener is attached
                    // only in onFinish, so it cannot fire during the wait.
                    object : CountDownTimer(60000, 1000) {
                        override fun onFinish() {
                            l_regetPass.text = "ارسال مجدد رمز عبور"
                            l_regetPass.setOnClickListener {
                                PassRequest(userOrPhone)
                            }
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            // Integer division truncates, so 59,400 ms left shows as 58 seconds
                            // rather than rounding up.
                            val second = millisUntilFinished / 1000
                            l_regetPass.text =
                                "ارسال مجدد رمز عبور جدید بعد از " + second + " ثانیه دیگر"
                        }
                    }.start()

                    l_progress.visibility = View.GONE
                } // Response.Listener<String>
            }, // Response.ErrorListener
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {

                    l_loginError.text = "ارسال رمز عبور جدید با مشکل مواجه شد. لطفا دوباره تلاش کنید."
                    l_loginError.visibility = View.VISIBLE
                    l_progress.visibility = View.GONE
                }
            })

        queue.add(smsRequest)
    }


    /**
     * Accepts either a user name or a phone number as the single r parameter and lets the server
     * decide which one matched.
     */
    fun PassRequest(userOrPhone: String) {
        l_progress.visibility = View.VISIBLE
        val queue = Volley.newRequestQueue(this)
        val URL = "${BASE_PUBLIC_URL}newpassreq.php?r=" + URLEncoder.encode(userOrPhone, "utf-8")
        val newPassRequest = StringRequest(Request.Method.GET,
            URL,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {

                    val res = response.toString()
                    val jObj = JSONObject(res)
                    val userArr = jObj.getJSONArray("user")

                    // The new password is read from the top level of the reply, while the name and
                    // phone come from the first user entry.
                    if (userArr.length() > 0) {
                        val userObj = userArr.getJSONObject(0)
                        val newPass = jObj.getString("pass")
                        // Stored in the field so the code-entry watcher can log in as this user
                        // once the code arrives.
                        username = userObj.getString("userName")
                        val phone = userObj.getString("phone")
                        // Only an 11-digit phone value is texted, for example one starting with 09
                        // in the local form; any other length shows the phone error and sends
                        // nothing.
                        if (phone.length == 11) {
                            sendSMS(phone, newPass)
                        } else {
                            l_loginError.text = getString(R.string.phoneError)
                            l_loginError.visibility = View.VISIBLE

                        }
                    } else {
                        l_loginError.text = getString(R.string.noFindUser)
                        l_loginError.visibility = View.VISIBLE
                        l_progress.visibility = View.GONE
                    }
                    // Hides progress on every reply path, including the success path, where
                    // sendSMS has just shown it again for its own request.
                    l_progress.visibility = View.GONE

                }
            }, // Response.ErrorListener
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {

                    // A failed lookup leaves the reset form visible behind the error screen, so
                    // the user can retry on return.
                    startActivity(Intent(this@LoginActivity, ConnectionErrorActivity::class.java))
                    l_progress.visibility = View.GONE
                }
            })

        queue.add(newPassRequest)
    }
}
