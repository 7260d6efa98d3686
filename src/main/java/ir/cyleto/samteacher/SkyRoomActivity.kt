/*
 * Joins an online class room from the teacher's side and shows it full screen in a WebView. When
 * the activity is created it asks for camera and microphone access and requests a login URL for
 * the shared selectedRoom and teacher. A non-empty URL is loaded into the WebView. Each finished
 * page load sends a start call, and onDestroy sends a finish call for the same room and user.
 * Camera and microphone requests from the page are granted only when they come from the room URL's
 * own scheme and host.
 */
package ir.cyleto.samteacher

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.retrofit
import ir.cyleto.samteacher.models.selectedRoom
import ir.cyleto.samteacher.models.skyRoomClient
import ir.cyleto.samteacher.models.SkyUsers
import ir.cyleto.samteacher.models.SkyusersResponse
import ir.cyleto.samteacher.models.teacher

import kotlinx.android.synthetic.main.sky_room_layout.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SkyRoomActivity : AppCompatActivity() {

    /**
     * Set only in onShowCustomView, and only when the page hands over a FrameLayout; it is read
     * nowhere else.
     */
    lateinit var fullScreen:View
    /**
     * Starts empty and is replaced as a whole, never merged, when a getRoomUsers call succeeds.
     */
    var skyUsers:ArrayList<SkyUsers> = ArrayList()

    /**
     * The permission request is not awaited, so the login URL request starts while the system
     * dialog may still be open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sky_room_layout)

        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        ActivityCompat.requestPermissions(this, permissions,0)
        getLoginUrl()

    }

    /**
     * The immersive flags are set again each time the window regains focus, so the bars hide again
     * after something has brought them back.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }
    private fun hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN)
    }


    /**
     * Configures the WebView for a live room page: JavaScript, DOM storage, pop-up windows and
     * hardware layering are on, and zoom is off.
     */
    private fun startWebView(url:String){
        val roomUri = Uri.parse(url)
        sky_web.settings.javaScriptEnabled = true
        sky_web.settings.loadsImagesAutomatically = true
        sky_web.settings.loadWithOverviewMode = true
        sky_web.settings.builtInZoomControls = false
        sky_web.settings.setSupportZoom(false)
        sky_web.settings.javaScriptCanOpenWindowsAutomatically = true
        sky_web.settings.allowFileAccess = true
        sky_web.settings.domStorageEnabled = true
        // Lets the room's audio and video start without a tap on the page.
        sky_web.settings.mediaPlaybackRequiresUserGesture = false
        sky_web.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        Log.e("cv",sky_web.settings.userAgentString)
        // Replaces the default agent with a mobile Chrome string built from the device's Android
        // release, model and build ID; the value is logged before and after.
        sky_web.settings.userAgentString =
            "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + " ;  " + Build.MODEL + " Build/ " + Build.ID + " ) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/84.0.4147.111 Mobile Safari/537.36"
        Log.e("cv",sky_web.settings.userAgentString )
        sky_web.webViewClient = object : WebViewClient() {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of handing it to another app.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                url: String?
            ): Boolean {
                view!!.loadUrl(url)
                return true
            }

            // This runs after every page that finishes loading, including pages reached through
            // links, so startSkyRoom is sent once per load.
            override fun onPageFinished(view: WebView?, url: String?) {
                sky_progressBar.visibility = View.GONE
                sky_main.visibility = View.VISIBLE
                startSkyRoom()
            }
        }

        sky_web.webChromeClient = object :WebChromeClient(){
            override fun onPermissionRequest(request: PermissionRequest?) {
                // If the room URL is https on host H, a request from https on H (in any letter
                // case) gets all the resources it asked for; the same host over http, or any other
                // host, is denied.
                val origin = request!!.origin
                if (origin != null &&
                    origin.scheme.equals(roomUri.scheme, ignoreCase = true) &&
                    origin.host != null &&
                    origin.host.equals(roomUri.host, ignoreCase = true)
                ) {
                    request.grant(request.resources)
                } else {
                    request.deny()
                }
            }

            // The indexOfChild guard stops the same view being added twice when the page enters
            // full screen again.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                super.onShowCustomView(view, callback)
                if(view is FrameLayout){
                    fullScreen = view
                    if (sky_fullScreenContainer.indexOfChild(fullScreen) == -1) {
                        sky_fullScreenContainer.addView(fullScreen)
                    }
                    sky_fullScreenContainer.visibility = View.VISIBLE
                    sky_main.visibility = View.GONE
                }
            }

            // Only visibility is switched back; the full-screen view stays a child of the
            // container.
            override fun onHideCustomView() {
                super.onHideCustomView()
                sky_fullScreenContainer.visibility = View.GONE
                sky_main.visibility = View.VISIBLE
            }

        }
        sky_web.loadUrl(url)

    }

    /**
     * Reports the start of the room for selectedRoom.id and teacher.skyID; a success is only
     * logged, and a failure is ignored.
     */
    private fun startSkyRoom(){
        retrofit = null
        val api = client.create(APIInterface::class.java)
        val call: Call<String> = api.startSkyRoom(selectedRoom.id,teacher.skyID)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    Log.e("start",response.toString())
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {

            }
        })
    }

    /**
     * The finish call is queued after super.onDestroy; its callback only logs, so it can arrive
     * after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        finishSkyRoom()
    }

    private fun finishSkyRoom(){
        retrofit = null
        val api = client.create(APIInterface::class.java)
        val call: Call<String> = api.finishSkyRoom(selectedRoom.id,teacher.skyID)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    Log.e("finish",response.toString())
                }
            }
            override fun onFailure(call: Call<String>, t: Throwable) {

            }
        })
    }

    /**
     * Sends {"action":"getLoginUrl","params":{room_id, user_id, language "fa", ttl 6000}} as one
     * JSON string, and expects the URL in the reply's "result" field.
     */
    private fun getLoginUrl() {
        val jsonObject = JSONObject()
        val jsonObjectParams = JSONObject()
        jsonObjectParams.put("room_id", selectedRoom.id)
        jsonObjectParams.put("user_id", teacher.skyID)
        jsonObjectParams.put("language", "fa")
        jsonObjectParams.put("ttl", 6000)
        jsonObject.put("action", "getLoginUrl")
        jsonObject.put("params", jsonObjectParams)
        val api =
            skyRoomClient.create(APIInterface::class.java)
        val call: Call<String> = api.skyRoom(jsonObject.toString())
        call.enqueue(object : Callback<String> {
            override fun onResponse(
                call: Call<String>,
                response: Response<String>
            ) {
                // A response with an error HTTP status calls neither startWebView nor onFailure,
                // so the screen stays on the progress bar.
                if (response.isSuccessful) {
                    val responses = response.body()
                    // A null body, malformed JSON or a missing "result" key (a refused room) is
                    // handled as a failed request; an empty URL starts nothing, so the progress
                    // bar stays up.
                    val url = try {
                        val jsonObjectResult = JSONObject(responses!!)
                        jsonObjectResult.getString("result")
                    } catch (e: Exception) {
                        // Calling onFailure directly reuses the toast and error-screen path; the
                        // return then leaves onResponse from inside the try expression.
                        onFailure(call, e)
                        return
                    }
                    if (url.isNotEmpty()) {
                        startWebView(url)
                    }

                }
            }

            // The room cannot be held: the user is told and goes back to pick it again.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Toast.makeText(this@SkyRoomActivity, getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                startActivity(Intent(this@SkyRoomActivity, ConnectionErrorActivity::class.java))
                finish()
            }
        })
    }

    /**
     * Asks for the room's users with only room_id in params, using the same action and params
     * envelope as getLoginUrl.
     */
    @Throws(JSONException::class)
    private fun getRoomUsers(){
        val jsonObject = JSONObject()
        val jsonObjectParams = JSONObject()
        jsonObjectParams.put("room_id", selectedRoom.id)
        jsonObject.put("action", "getRoomUsers")
        jsonObject.put("params", jsonObjectParams)
        val api =
            skyRoomClient.create(APIInterface::class.java)
        val call:Call<SkyusersResponse> = api.getRoomUsers(jsonObject.toString())
        call.enqueue(object :Callback<SkyusersResponse>{
            override fun onResponse(call: Call<SkyusersResponse>, response: Response<SkyusersResponse>) {
                if (response.isSuccessful){
                    // On success the reply's result list becomes the new skyUsers; on failure the
                    // previous list is kept.
                    skyUsers = response.body()!!.result
                }
            }

            override fun onFailure(call: Call<SkyusersResponse>, t: Throwable) {

            }

        })
    }
}
