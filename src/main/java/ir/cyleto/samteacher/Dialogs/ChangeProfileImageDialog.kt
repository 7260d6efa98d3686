/*
 * Lets the teacher view and replace their avatar. onCreateView loads the current picture from the
 * server without any caching. A tap on the picker row opens the system content chooser, and
 * onActivityResult shrinks the chosen image, shows it, and passes it to sendImage as Base64 in a
 * JSON body together with the teacher id. A successful reply sets result and dismisses the dialog,
 * and onDismiss then tells Home to reload. Calls run in order: selectImage, onActivityResult,
 * sendImage, the response listener, dismiss, onDismiss.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_URL
import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.Home
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.SELECT_IMAGE_CODE
import ir.cyleto.samteacher.models.teacher

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import org.json.JSONException
import org.json.JSONObject

class ChangeProfileImageDialog : androidx.fragment.app.DialogFragment() {

    lateinit var pDialog: ProgressDialog
    /**
     * Both views are set in onCreateView and later updated from onActivityResult and the network
     * callbacks.
     */
    lateinit var profileImage: CircleImageView
    lateinit var progressBar: ProgressBar
    lateinit var error: TextView
    /**
     * Stays false until the server replies successfully; dismissing with Cancel or after an error
     * leaves it false, so Home is not reloaded.
     */
    var result = false
    /**
     * The same object is reused for every pick, and put overwrites the "file" and "teacherID" keys
     * each time.
     */
    var IMGparam = JSONObject()
    var imgCacheSign = "current"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.profile_image_dialog_layout, container, false)


        profileImage = root.findViewById<CircleImageView>(R.id.pid_profileImage)
        progressBar = root.findViewById<ProgressBar>(R.id.pid_progressBar)


        val pid_getImage = root.findViewById<LinearLayout>(R.id.pid_getImage)
        val pid_cancel = root.findViewById<LinearLayout>(R.id.pid_cancel)

        // Both Glide caches are skipped, so the file currently on the server is shown even right
        // after an upload; the user drawable is shown while it loads.
        val url = "${BASE_USER_PIC_URL}${teacher.te_ID}.jpg"
        Glide.with(this)
            .load(url)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .centerCrop()
            .placeholder(R.drawable.user)
            .into(profileImage)

        pid_getImage.setOnClickListener {
            selectImage()
        }

        pid_cancel.setOnClickListener {
            dismiss()
        }


        return root
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request started by selectImage with an OK result is handled; a cancelled pick
        // or null data changes nothing.
        if (requestCode == SELECT_IMAGE_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The full image is read from the returned content URI, JPEG-encoded at quality 20
                // and decoded again, so the preview shows the reduced quality that gets uploaded.
                val bmp = MediaStore.Images.Media.getBitmap(context!!.contentResolver, data.data)
                val baos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 20, baos)
                val decodbmp = BitmapFactory.decodeStream(ByteArrayInputStream(baos.toByteArray()))
                profileImage.setImageBitmap(decodbmp)
                // imgToString compresses this already-reduced bitmap a second time at quality 20.
                IMGparam.put("file", imgToString(decodbmp))
                IMGparam.put("teacherID", teacher.te_ID)
                // The upload starts right after the pick; there is no separate confirm step.
                sendImage(IMGparam)
            }
        }
    }

    // After a successful upload, Home loads the new picture again (start() skips Glide's caches).
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (result) (activity as Home).start()
    }

    /**
     * A JsonObjectRequest with a non-null body is sent as POST. The reply's content is not
     * inspected, so any JSON reply counts as success.
     */
    private fun sendImage(image: JSONObject) {
        val mainUrl = "${BASE_URL}post/changeavatar.php"
        progressBar.visibility = View.VISIBLE

        val avatarRequest = JsonObjectRequest(
            mainUrl, image,
            Response.Listener { response ->

                try {
                    progressBar.visibility = View.GONE

                    result = true
                    // dismiss triggers onDismiss, which now sees result true.
                    dismiss()
                } catch (e: JSONException) {
                    progressBar.visibility = View.GONE
                    e.printStackTrace()
                    Toast.makeText(context, "$e", Toast.LENGTH_LONG).show()
                }
            },
            Response.ErrorListener { error ->
                progressBar.visibility = View.GONE
                // On failure the toast shows a fixed message followed by the Volley error,
                // ConnectionErrorActivity opens, and result stays false.
                Toast.makeText(context, "خطا در اتصال به اینترنت$error", Toast.LENGTH_LONG).show()
                startActivity(Intent(context, ConnectionErrorActivity::class.java))
            })
        // The first attempt waits up to 5000 ms, and retries use Volley's default count and
        // backoff multiplier.
        avatarRequest.setRetryPolicy(DefaultRetryPolicy(5000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        val requestQ = Volley.newRequestQueue(context)
        requestQ.add(avatarRequest)
    }

    /**
     * Started from the fragment, so the picked image comes back to this fragment's
     * onActivityResult under SELECT_IMAGE_CODE.
     */
    private fun selectImage() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent, SELECT_IMAGE_CODE)
    }

    /**
     * Base64.DEFAULT wraps the output with line breaks; the server receives that text as the
     * "file" value.
     */
    private fun imgToString(bitmap: Bitmap): String {

        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 20, outputStream)
        val imgByte = outputStream.toByteArray()
        return Base64.encodeToString(imgByte, Base64.DEFAULT)
    }

    companion object {

        /**
         * Takes no arguments; the teacher id is read from teacher when the image is loaded or
         * uploaded.
         */
        fun newInstance(): ChangeProfileImageDialog {

            val f = ChangeProfileImageDialog()

            return f
        }
    }
}
