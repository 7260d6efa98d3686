/*
 * Previews a file passed in by path, uploads it as a multipart part under a generated name, and
 * returns that name, a description and a type to the caller. onCreate picks a preview by file
 * extension, checks the size limit and wires up the buttons. Pressing upload runs uploadFile,
 * which stores the Retrofit call in a field so the cancel dialog (also shown on back press) can
 * cancel it. A successful response ends with RESULT_OK, a cancelled call ends with
 * RESULT_CANCELED, and any other failure opens the connection error screen.
 */
package ir.cyleto.samteacher

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.MediaController
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import ir.cyleto.samteacher.models.getClient
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.roundSize

import java.io.File
import java.io.FileInputStream
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.uploader_layout.*

import okhttp3.MultipartBody

import org.jetbrains.anko.longToast
import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import saman.zamani.persiandate.PersianDate

class UploaderActivity : AppCompatActivity() {
    lateinit var file:File
    /**
     * Assigned only inside uploadFile, so the cancel dialog can run before it holds a value; the
     * try around call.cancel() absorbs the resulting exception, and the dialog still finishes the
     * activity.
     */
    lateinit var call: Call<String>
    private lateinit var verifyDialogForCancelUpload:AlertDialog
    var newName = ""
    /**
     * Starts as "doc" and becomes "image" only for jpg files, so mp4 and 3gpp uploads are still
     * reported as "doc".
     */
    var type = ""
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.uploader_layout)
        // Stays on during preview and upload; onPause clears it, and nothing here adds it back on
        // resume.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val path = intent.getStringExtra("path")
        file = File(path)
        type = "doc"
        // For a missing file, no preview, size text or button state is set up here.
        if (file.exists()) {
            if (file.extension == "mp4"){
                u_title.text = getString(R.string.uploadingVideo)
                u_videoView.visibility = View.VISIBLE
                val mediaController = MediaController(this)
                mediaController.setAnchorView(u_videoView)
                u_videoView.setMediaController(mediaController)
                u_videoView.setVideoPath(file.path)
                u_videoView.requestFocus()
                u_videoView.start()
            }else if (file.extension == "jpg"){
                u_title.text = getString(R.string.uploadingImage)
                type = "image"
                u_imagePreviw.visibility = View.VISIBLE
                Glide
                    .with(this)
                    .load(file.path)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .fitCenter()
                    .placeholder(R.drawable.image_gray)
                    .into(u_imagePreviw)
            }else if (file.extension == "3gpp"){
                u_title.text = getString(R.string.uploadingVoice)
                u_imagePreviw.visibility = View.VISIBLE
                u_videoView.visibility = View.VISIBLE
                u_imagePreviw.setImageResource(R.drawable.song)
                val mediaController = MediaController(this)
                mediaController.setAnchorView(u_videoView)
                u_videoView.setMediaController(mediaController)
                u_videoView.setVideoPath(file.path)
                u_videoView.requestFocus()
                u_videoView.start()
            }

            // On a freshly opened stream, available() gives the remaining byte count as an Int,
            // and that count is used as the file size.
            val fileSize = FileInputStream(file).use { it.available() }
            u_uploadFileLog.text = "${file.name} \n اندازه فایل : ${roundSize(fileSize)}"
            // files over 100 MB cannot be uploaded
            if (fileSize > 104857600){
                u_uploadFileError.visibility = View.VISIBLE
                u_uploadFileButton.isEnabled = false
            }else{
                u_uploadFileError.visibility = View.GONE
                u_uploadFileButton.isEnabled = true
            }
        }



        verifyDialogForCancelUpload = AlertDialog.Builder(this@UploaderActivity)
            .setTitle("لغو ارسال")
            .setMessage("آیا عملیات ارسال را میخواهید متوقف کنید؟")
            .setPositiveButton("بله" )
            { _, _ ->
                try {
                    call.cancel()
                }catch (e:Exception){}
                finish()
            }
            .setNegativeButton("خیر")
            { dialog, _ ->
                dialog.dismiss()
            }
            .create()

        u_cancelUploadFile.setOnClickListener {
            verifyDialogForCancelUpload.show()
        }

        u_uploadFileButton.setOnClickListener {
            // Stops the preview so media playback does not continue during the upload.
            u_videoView.stopPlayback()
                uploadFile()

        }

    }

    override fun onBackPressed() {
        verifyDialogForCancelUpload.show()
    }

    override fun onPause() {
        super.onPause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Swaps the button area for the progress area, builds the request body and the dated file
     * name, then enqueues the call. Retrofit delivers its callbacks on the main thread, so they
     * change views directly.
     */
    private fun uploadFile(){
        u_progressLay.visibility = View.VISIBLE
        u_uploadButtonLay.visibility = View.GONE
        val apiService = getClient().create(APIInterface::class.java)
        val fileUpload = object : ProgressRequestBody.UploadCallbacks{
            override fun onProgressUpdate(percentage: Int) {
                u_uploadFileProgressBar.progress = percentage
                u_percentDownload.text =  "$percentage %"
            }

            // A failed or cancelled upload is handled by the call's onFailure.
            override fun onError() {
            }

            override fun onFinish() {
                u_uploadFileProgressBar.progress = 100
            }
        }

        // The file is sent with a wildcard media type, and fileUpload is passed in as the body's
        // progress callbacks.
        val fileBody = ProgressRequestBody(file,"*/*",fileUpload)

        // Takes the current time in the device's default time zone and converts it to the Persian
        // calendar for the name.
        val c = Calendar.getInstance(TimeZone.getDefault())
        val date = c.time
        val pDate = PersianDate(date)

        // Month, day and time fields take two digits each. Chat id 42 at 1402/3/5 10:07:09 gives
        // "42(14020305100709).mp4".
        newName = "${selectedChat.id}(" +
                String.format(Locale.US, "%d%02d%02d", pDate.shYear, pDate.shMonth, pDate.shDay) +
                String.format(Locale.US, "%02d%02d%02d).", pDate.hour, pDate.minute, pDate.second) +  file.extension

        val filepart =
            MultipartBody.Part.createFormData("file", newName, fileBody)
        // Kept in the field so the cancel dialog can reach the running request.
        call = apiService.uploadFileP(filepart)

            call.enqueue(object: Callback<String>{
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        try {


                            // The activity's own launching intent is reused as the result data.
                            intent.putExtra("newName", newName)
                            intent.putExtra("fileDesc", u_uploadFileDesc.text.toString())
                            intent.putExtra("type", type)
                            setResult(Activity.RESULT_OK, intent)
                            finish()


                        }catch (e: JSONException){}
                    }
                    // Runs after every response. A successful one has already called finish, while
                    // an unsuccessful one only restores the upload button and shows no message.
                    u_progressLay.visibility = View.GONE
                    u_uploadButtonLay.visibility = View.VISIBLE

                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    u_progressLay.visibility = View.GONE
                    u_uploadButtonLay.visibility = View.VISIBLE
                    // True after the dialog's call.cancel(), and the activity then ends with
                    // RESULT_CANCELED.
                    if (call.isCanceled){
                        longToast(getString(R.string.failedUpload))
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }else{
                        Toast.makeText(this@UploaderActivity,
                            "خطا در اتصال به اینترنت${t.message}" , Toast.LENGTH_LONG).show()
                        // Any other failure leaves this activity running with the upload button
                        // restored and opens the connection error screen on top of it.
                        startActivity(Intent(this@UploaderActivity, ConnectionErrorActivity::class.java))

                    }
                }
            })


    }

}
