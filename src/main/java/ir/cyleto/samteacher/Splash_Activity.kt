/*
 * Shows an animated logo, then logs in again with stored credentials and opens the home, login or
 * connection error screen. onResume picks a username and password from default shared preferences
 * and passes them to login with the Pushe device ID. It uses the plain "user"/"pass" keys, or
 * numbered keys when an account index comes in the intent. login sends a GET request through
 * Volley. A non-empty "teacher" array fills the shared teacher model and saves the credentials as
 * current, and an empty array leads to the login screen. onResume sets newAccountID and the
 * response listener reads it.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_URL
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import co.ronash.pushe.Pushe
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import ir.cyleto.samteacher.models.teacher
import org.jetbrains.anko.defaultSharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class Splash_Activity : AppCompatActivity() {

    /**
     * Account index from the intent's "account" extra; 0 means no numbered account, so the plain
     * keys are read and no numbered slot is written.
     */
    var newAccountID = 0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.splash_layout)
        val img = findViewById<ImageView>(R.id.sp_logo)
        val animation = AnimationUtils.loadAnimation(this, R.anim.slideslow_down);
        img.setAnimation(animation);


    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive flags are applied again each time focus returns, because the system can clear
        // them, for example after the user swipes the bars back in.
        if (hasFocus) {
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
    /**
     * Each call builds a new request queue; every parameter is URL-encoded so characters like & or
     * spaces stay inside their own field, e.g. "a&b" is sent as "a%26b".
     */
    fun login(userName:String,Pass:String,device:String) {
        // Instantiate the RequestQueue.

        val queue = Volley.newRequestQueue(this)

        // send the login request
        var loginRequest = StringRequest(
            Request.Method.GET, "${BASE_URL}login.php?u=" + URLEncoder.encode(userName, "UTF-8")+"&p="+URLEncoder.encode(Pass, "UTF-8")+"&d="+URLEncoder.encode(device, "UTF-8"),
           Response.Listener<String> { response -> try {


                val jsonObj: JSONObject = JSONObject(response)

                // A missing "teacher" key throws JSONException, which lands in the catch and opens
                // the connection error screen.
                val teachers: JSONArray = jsonObj.getJSONArray("teacher")
                if (teachers.length()>0){

                    // Only the first entry of the array is read; any further entries are ignored.
                    val jsonInner = teachers.getJSONObject(0)

                    val preferences = defaultSharedPreferences.edit()
                    // Before the model is overwritten, the teacher it held until now is saved
                    // under keys suffixed with the account index, e.g. index 2 writes "user2",
                    // "pass2" and "name2".
                    if (newAccountID > 0) {
                        preferences.putString("user" + newAccountID, teacher.te_ID)
                        preferences.putString("pass" + newAccountID, teacher.te_Pass)
                        preferences.putString("name" + newAccountID, teacher.te_Name + " " + teacher.te_LastName)

                        preferences.apply()

                    }

                    // The model keeps the credentials as they were sent, not values from the
                    // reply.
                    teacher.te_ID = userName
                    teacher.te_Pass = Pass
                    // A missing field here also throws JSONException and ends in the error screen.
                    teacher.te_Name = jsonInner.getString("firstName")
                    teacher.te_LastName = jsonInner.getString("lastName")
                    teacher.skyID = jsonInner.getInt("skyID")
                    teacher.device=device


                    // Writing the plain keys makes this account the one read on a later resume
                    // with no account index.
                    val loginEditor = defaultSharedPreferences.edit()

                    loginEditor.putString("user", userName)
                    loginEditor.putString("pass", Pass)
                    loginEditor.apply()

                    // Navigation waits three seconds after the reply, and finish takes the splash
                    // off the back stack.
                    Handler().postDelayed({
                        startActivity(Intent(this, Home::class.java))
                        finish()
                    }, 3000)

                }else{
                    // With no teacher returned, the login screen opens after the same delay.
                    Handler().postDelayed({
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }, 3000)
                }


            } catch (e: JSONException) {
                // A reply that is not the teacher's JSON opens the connection error screen, as a failure does
                startActivity(Intent(this, ConnectionErrorActivity::class.java))
            } },
           Response.ErrorListener {
                // Network or HTTP failures open the error screen at once without finishing the
                // splash, so returning to it runs onResume and tries the login again.
                startActivity(Intent(this, ConnectionErrorActivity::class.java))

            })

// Add the request to the RequestQueue.
        queue.add(loginRequest);


    }

    override fun onResume() {
        super.onResume()
        val prefs=defaultSharedPreferences
        newAccountID = intent.getIntExtra("account", 0)

        var username=""
        var pass=""

        if(newAccountID>0) {
            // A missing key gives an empty string, which is still sent to the server.
            username= prefs.getString("user"+newAccountID,"")!!
            pass=prefs.getString("pass"+newAccountID,"")!!
        }
        else{
            username= prefs.getString("user","")!!
            pass=prefs.getString("pass","")!!
        }

        // This ID is sent as the d parameter and stored on the teacher model.
        var pushe_ID=Pushe.getPusheId(this)


        login(username,pass,pushe_ID)
    }

}
