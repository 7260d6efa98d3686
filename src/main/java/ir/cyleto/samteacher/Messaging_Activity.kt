/*
 * Shows one conversation, either a direct chat or a channel, taken from the shared selectedChat.
 * It loads the messages with a Volley GET and sends new ones through a Retrofit call. Every
 * attachment takes the same path: a gallery pick, a file-picker pick or a push-to-talk voice
 * recording sets the file field, sendToUploader hands that path to UploaderActivity, and the
 * upload result becomes a message whose file is copied into the local messaging folder. Tapping a
 * document opens the local copy, or downloads it on a background thread with a progress panel that
 * allowDownload can cancel. A push broadcast and the homework dialog's return both call
 * getMessages again, which rebuilds selectedChat.messages and chMembers and replaces the adapter.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_CHANNEL_PIC_URL
import ir.cyleto.samteacher.models.BASE_PUBLIC_URL
import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaRecorder
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.nbsp.materialfilepicker.MaterialFilePicker

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.samteacher.Adapter.MessagingAdapter
import ir.cyleto.samteacher.Dialogs.AddHomeWorkDialogFragment
import ir.cyleto.samteacher.Dialogs.CreateChannelDialogFragment
import ir.cyleto.samteacher.models.ChannelIMGClickListener
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.Message
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.chatsList
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.teacher
import ir.cyleto.samteacher.models.createSamFolder
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.getRealPathFromURI
import ir.cyleto.samteacher.models.roundSize
import ir.cyleto.samteacher.models.SELECT_IMAGE_CODE
import ir.cyleto.samteacher.models.SELECT_FILE_CODE
import ir.cyleto.samteacher.models.UPLOADER_FILE_CODE
import ir.cyleto.samteacher.models.TEMP_LOCATION
import ir.cyleto.samteacher.models.TEMP_EXTENSION
import ir.cyleto.samteacher.models.RECEIVE_PUSH
import ir.cyleto.samteacher.models.MESSAGING_FILES_LOCATION

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Timer
import java.util.TimerTask
import java.util.regex.Pattern

import org.jetbrains.anko.longToast
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback

import saman.zamani.persiandate.PersianDate

/**
 * Acts as its own dialog-return listener and its own message-click listener. The fields below are
 * shared state between the touch, click, result and network callbacks.
 */
class Messaging_Activity : AppCompatActivity() , IExamHomeworkReturnDialog , ChannelIMGClickListener {

    /**
     * Mirrors whether the input box holds text. The TextWatcher sets it, and the send button reads
     * it to choose between sending text and toggling the attachment panel.
     */
    var isTyping = false
    /**
     * Holds the message last handed to sendMessage. onResponse appends this same object to
     * selectedChat.messages once the server returns a positive id, so replacing it while a send is
     * pending changes what gets appended.
     */
    var newMessage = Message()
    /**
     * Set before each sendToUploader call and read again in onActivityResult when the upload
     * returns, to copy the file locally. Reading it before the first assignment throws, because it
     * is lateinit.
     */
    lateinit var file : File
    /**
     * Member ids of the current channel, emptied and refilled by every getMessages response. They
     * are passed to the channel edit dialog and to the homework results screen.
     */
    var chMembers = ArrayList<Int>()

    /**
     * One recorder serves one recording. After each release on ACTION_UP a fresh instance replaces
     * it, because a released MediaRecorder cannot be configured again.
     */
    var voiceRecorder = MediaRecorder()

    /**
     * Only targetTab 2 reloads the message list; any other value is ignored.
     */
    override fun onReturnDialog(targetTab: Int, ) {
        if (targetTab == 2) {
            getMessages()
        }
    }

    /**
     * For the message image view, "image" and "hm" items open the remote URL in
     * MediaPlayerActivity, but only when the file name is non-empty. "doc" items are opened
     * locally or downloaded. Every other file type does nothing on tap.
     */
    override fun onItemClick(message: Message, viewId: Int) {
        if (viewId == R.id.mi_image) {
            when (message.fileType) {
                "image", "hm" -> {
                    if (message.file.isNotEmpty()) {
                        val i = Intent(this, MediaPlayerActivity::class.java)
                        i.putExtra("isLocal", false)
                        i.putExtra("url", "${BASE_CHANNEL_PIC_URL}${message.file}")
                        startActivity(i)
                    }
                }
                "doc" ->
                {
                    // The downloaded copy is stored under the server file name, so its existence
                    // here means a previous download or upload already placed it.
                    if (File("$MESSAGING_FILES_LOCATION/${message.file}").exists()) {
                        openFile(message.file)
                    } else {
                        // The download runs on its own thread because HttpURLConnection blocks.
                        // download posts every UI change back through runOnUiThread.
                        Thread(Runnable {
                            download("${BASE_CHANNEL_PIC_URL}${message.file}" , message.file)
                        }).start()
                    }
                }
            }
        }else if(viewId == R.id.mi_visitOnlineHM)
        {
            // Opens homework results in "hm" mode for this message id, together with the channel
            // members loaded so far.
            val i = Intent(this , OnlineHMresultsActivity::class.java)
            i.putExtra("mood" , "hm")
            i.putExtra("id" , message.ID)
            i.putIntegerArrayListExtra("classes" , chMembers)
            startActivity(i)
        }
    }
    /**
     * The push receiver is registered here and unregistered in onDestroy, so pushes refresh the
     * list only while this activity exists. Channels show the edit button and hide the avatar;
     * direct chats load the user's picture through Glide, falling back to a placeholder.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.messaging_layout)

        registerReceiver( broadCastReceiver , IntentFilter(RECEIVE_PUSH) )
        createSamFolder(this , this)

        val usernameTXT = (selectedChat.personFirstName + " " + selectedChat.personLastName)
        findViewById<TextView>(R.id.m_title).text = usernameTXT
        // The send icon starts as the attachment icon, because the input box is empty at this
        // point.
        if (selectedChat.isChannel){
            findViewById<ImageView>(R.id.m_editChannel).visibility = View.VISIBLE
            findViewById<CircleImageView>(R.id.m_image).visibility = View.GONE
            findViewById<ImageView>(R.id.m_send).setImageResource(R.drawable.attachment)
            findViewById<ImageView>(R.id.m_editChannel).setOnClickListener{
                // The dialog receives a snapshot of chMembers. If it is opened before the first
                // response arrives, that array is empty.
                CreateChannelDialogFragment.newInstance(chMembers.toIntArray())
                    .show(supportFragmentManager, "dialog")
            }
        }else{
            Glide.with(this)
                .load("${BASE_USER_PIC_URL}${selectedChat.username}.jpg")
                .centerCrop()
                .placeholder(R.drawable.user)
                .into(findViewById(R.id.m_image) as CircleImageView)
        }
        // The layout manager is set before getMessages, because getMessages attaches the adapter
        // asynchronously when its response arrives.
        findViewById<RecyclerView>(R.id.m_Recycler).layoutManager = LinearLayoutManager(this)
        getMessages()
        val messageET = findViewById<EditText>(R.id.m_message)
        // After every edit, this scrolls to the last message and swaps the send icon. For example,
        // typing "a" sets isTyping and shows the send icon; deleting it back to empty restores the
        // attachment icon.
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size - 1)
                if (findViewById<EditText>(R.id.m_message).text.isNotEmpty())
                {
                    isTyping = true
                    findViewById<ImageView>(R.id.m_send).setImageResource(R.drawable.send)
                }else{
                    isTyping = false
                    findViewById<ImageView>(R.id.m_send).setImageResource(R.drawable.attachment)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        messageET.addTextChangedListener(textWatcher)
        // With text present, this builds a "text" message with an empty file name. The input is
        // cleared only when sendMessage receives a positive id. With no text, the same button
        // shows or hides the attachment panel.
        findViewById<ImageView>(R.id.m_send).setOnClickListener{
            if (isTyping) {
                newMessage = Message()
                newMessage.message =
                    findViewById<EditText>(R.id.m_message).text.toString()
                newMessage.isSent = true
                newMessage.file = ""
                newMessage.fileType = "text"
                sendMessage(newMessage.toParams())
            }else{
                if (findViewById<LinearLayout>(R.id.m_pickAttechment).visibility == View.GONE)
                    findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.VISIBLE
                else
                    findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
            }
        }
        findViewById<ImageView>(R.id.m_hidePickLay).setOnClickListener {
            findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
        }
        // Each picker hides the panel before launching, so the panel is closed when the result
        // comes back.
        findViewById<LinearLayout>(R.id.m_pickMedia).setOnClickListener {
            findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
            selectImage()
        }
        findViewById<LinearLayout>(R.id.m_pickFile).setOnClickListener {
            findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
            selectFile()
        }
        findViewById<LinearLayout>(R.id.m_createOnlineHM).setOnClickListener {
            findViewById<LinearLayout>(R.id.m_pickAttechment).visibility = View.GONE
            // The homework dialog reports back through onReturnDialog, which reloads the list for
            // tab 2.
            AddHomeWorkDialogFragment.newInstance(true)
                .show(supportFragmentManager , "dialog")
        }
        findViewById<ImageView>(R.id.m_goBack).setOnClickListener{
            finish()
        }

        // The download loop checks allowDownload before each write. It then resets the flag to
        // true and returns, leaving the partial temp file and skipping the copy.
        findViewById<ImageView>(R.id.m_cancelDownloadFile).setOnClickListener{
            allowDownload = false
            findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility = View.GONE
        }
        // second, minute and timer are captured by the touch listener and shared across presses.
        // The Timer is replaced on each press, because a cancelled Timer cannot schedule new
        // tasks.
        var second = 0
        var minute = 0
        var timer = Timer()
        // Hold to record: ACTION_DOWN starts the timer and the recorder, and ACTION_UP stops both
        // and may upload. An exception in either branch is swallowed, and the listener then
        // returns false.
        findViewById<ImageView>(R.id.m_recordingVoice).setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                try {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        second = 0
                        minute = 0
                        timer.cancel()
                        timer = Timer()
                        // The first tick runs with no delay and then one runs every 1000 ms on the
                        // Timer's thread, so second becomes 1 at once. For example, releasing
                        // after 3.5 s sees ticks at 0, 1, 2 and 3 s, which leaves second at 4.
                        // After 75 ticks the label shows 01:15.
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                ++second
                                if (second == 60) {
                                    second = 0
                                    ++minute
                                }
                                val txt="${getString(R.string.voiceRecording)}   " + String.format("%02d:%02d ", minute, second)

                                runOnUiThread {
                                    findViewById<TextView>(R.id.m_voiseTime).text = txt
                                }
                            }
                        }, 0, 1000)
                        // While recording, the send button and input box are hidden and the
                        // running time label replaces them.
                        findViewById<ImageView>(R.id.m_send).visibility = View.GONE
                        findViewById<EditText>(R.id.m_message).visibility = View.GONE
                        findViewById<TextView>(R.id.m_voiseTime).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.m_recordingVoice).setImageResource(R.drawable.voice_on)
                        // MediaRecorder requires this order: source, output format, encoder,
                        // output file, prepare, then start. Every recording overwrites the same
                        // voiceTemp.3gpp in the temp folder.
                        voiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                        voiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
                        voiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                        voiceRecorder.setOutputFile("$TEMP_LOCATION/voiceTemp.3gpp")
                        voiceRecorder.prepare()
                        voiceRecorder.start()
                        return true
                    }else if (event.action == MotionEvent.ACTION_UP) {
                        timer.cancel()
                        // A tap too short to record anything makes stop throw: the recorder is still released and replaced
                        val recorded = try { voiceRecorder.stop(); true } catch (e: RuntimeException) { false }
                        voiceRecorder.release()
                        voiceRecorder = MediaRecorder()
                        findViewById<ImageView>(R.id.m_send).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.m_message).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.m_voiseTime).visibility = View.GONE
                        findViewById<ImageView>(R.id.m_recordingVoice).setImageResource(R.drawable.voice)
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        // a failed recording, and one of three seconds or less, is dropped
                        if (recorded && (minute > 0 || second > 3)) {
                            // This is the same path the recorder wrote to on ACTION_DOWN.
                            file = File("$TEMP_LOCATION/voiceTemp.3gpp")
                            sendToUploader()
                        }
                        return true
                    }
                }catch (e : Exception){

                }
                return false
            }
        })
    }

    /**
     * While the download panel is visible, back shows a toast and the activity stays open.
     * Otherwise back finishes the activity.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility == View.VISIBLE)
            longToast("\u062a\u0627 \u067e\u0627\u06cc\u0627\u0646 \u067e\u0631\u0648\u0633\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0641\u0627\u06cc\u0644 \u0645\u0646\u062a\u0638\u0631 \u0628\u0645\u0627\u0646\u06cc\u062f ...")
        else
            finish()
    }
    /**
     * Returns the view to the newest message whenever the activity comes to the foreground.
     */
    override fun onResume() {
        super.onResume()
        findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size-1)
    }
    /**
     * Pairs with the registerReceiver call in onCreate.
     */
    override fun onDestroy() {
        unregisterReceiver(broadCastReceiver)
        super.onDestroy()
    }
    /**
     * Cancelled results and results with null data are ignored. The three request codes match the
     * gallery pick, the file picker and the uploader.
     */
    @SuppressLint("SimpleDateFormat")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if ( resultCode == Activity.RESULT_OK && data != null){
            if (requestCode == SELECT_IMAGE_CODE){
                // The gallery content URI is turned into a filesystem path. A null data URI would
                // throw here.
                val realPath = getRealPathFromURI(this , data.data!!)
                file = File(realPath)
                // The comparison is case-sensitive, so a name ending ".JPG" skips re-encoding.
                // Picked media with other extensions, such as video, are uploaded as they are.
                if (file.extension == "jpg" || file.extension == "jpeg" || file.extension == "png")
                {
                    // re-encode the picked image as a compressed jpg in the first free temp slot
                    var i = 0
                    // Finds the first free slot. For example, with image0.jpg and image1.jpg
                    // present, i ends at 2 and image2.jpg is written.
                    var imagePath = "$TEMP_LOCATION/image$i.jpg"
                    while (File(imagePath).exists())
                    {
                        i++
                        imagePath = "$TEMP_LOCATION/image$i.jpg"
                    }

                    // The bitmap is decoded from the content URI, not from realPath, and
                    // compressed at JPEG quality 20 in memory before being written out.
                    val bytes = ByteArrayOutputStream()
                    MediaStore.Images.Media.getBitmap(this.contentResolver, data.data)
                        .compress(Bitmap.CompressFormat.JPEG, 20, bytes)

                    val f = FileOutputStream("$TEMP_LOCATION/image$i.jpg")
                    f.write(bytes.toByteArray())
                    f.flush()
                    f.close()
                    file = File("$TEMP_LOCATION/image$i.jpg")
                }
                sendToUploader()
            }else if (requestCode == SELECT_FILE_CODE){
                // MaterialFilePicker returns the chosen absolute path in the "result_file_path"
                // extra.
                file = File(data.getStringExtra("result_file_path")!!)
                sendToUploader()
            }else if (requestCode == UPLOADER_FILE_CODE ){
                longToast(getString(R.string.successUpload))
                newMessage = Message()
                newMessage.file = data.extras!!.getString("newName")!!
                newMessage.fileType = data.extras!!.getString("type")!!
                newMessage.isSent = true
                newMessage.message = data.extras!!.getString("fileDesc")!!
                sendMessage(newMessage.toParams())

                // file still holds the path that was handed to the uploader, so the original or
                // compressed file is what gets copied.
                copyFile(file.path , "$MESSAGING_FILES_LOCATION/${newMessage.file}")
            }
        }
    }
    /**
     * Launches ACTION_PICK with a combined image/video type string. The result comes back under
     * SELECT_IMAGE_CODE.
     */
    private fun selectImage(){
        val galleryIntent =  Intent()
        galleryIntent.type = "image/* video/*"
        galleryIntent.action = Intent.ACTION_PICK
        startActivityForResult( galleryIntent , SELECT_IMAGE_CODE )
    }
    /**
     * The picker lists only names that end in one of these lower-case extensions. The chosen path
     * comes back under SELECT_FILE_CODE.
     */
    private fun selectFile(){
        val filePicker = MaterialFilePicker()
            .withActivity(this)
            .withRequestCode(SELECT_FILE_CODE)
            .withFilter( Pattern.compile(".*\\.pdf$|" +
                    ".*\\.apk$|" +
                    ".*\\.txt$|" +
                    ".*\\.doc$|" +
                    ".*\\.docx$|" +
                    ".*\\.rar$|" +
                    ".*\\.zip$|" +
                    ".*\\.xls$|" +
                    ".*\\.xlsx$|" +
                    ".*\\.ppt$|" +
                    ".*\\.pptx$|" +
                    ".*\\.exe$|" +
                    ".*\\.3gpp$")) // Filtering files and directories by file name using regexp
            .withTitle(getString(R.string.selectAFile))
            .start()
    }
    /**
     * Fires for RECEIVE_PUSH broadcasts: it cancels all of this app's notifications and reloads
     * the conversation.
     */
    private val broadCastReceiver = object : BroadcastReceiver(){
        override fun onReceive(contxt: Context, intent: Intent) {
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            getMessages()
        }
    }
    /**
     * Creates a new Volley queue on each call, clears its cache and disables caching on the
     * request, so every call goes to the server. Channels are queried by chat id with i2=0; direct
     * chats are queried by the teacher id and the other user's username.
     */
    @SuppressLint("SimpleDateFormat")
    fun getMessages(){
        findViewById<ProgressBar>(R.id.m_progress).visibility = View.VISIBLE
        val queue: RequestQueue = Volley.newRequestQueue(this)
        queue.cache.clear()
        var url = if (selectedChat.isChannel){
            "${BASE_PUBLIC_URL}message.php?i1=${selectedChat.id}&i2=0"
        }else{
            "${BASE_PUBLIC_URL}message.php?i1=${teacher.te_ID}&i2=${selectedChat.username}"
        }
        val stringReq = StringRequest(
            Request.Method.GET, url,
            Response.Listener<String> { response ->
                try {
                    // The lists are cleared only after a response arrives, so the old messages
                    // stay visible until then. A JSONException partway through leaves a partly
                    // filled list.
                    selectedChat.messages.clear()
                    chMembers.clear()
                    val jsonObj = JSONObject(response)
                    val jArray = jsonObj.getJSONArray("messages")
                    for (i in 0 until jArray.length()) {
                        val innerObj = jArray.getJSONObject(i)
                        val message = Message(innerObj)
                        // In direct chats, a message counts as sent when its sender equals the
                        // teacher id. In channels, isSent stays whatever Message(innerObj) gave
                        // it.
                        if (!selectedChat.isChannel) {
                            if (innerObj.getString("sender") == teacher.te_ID)
                                message.isSent = true
                        }
                        selectedChat.messages.add(message)
                    }
                    if (selectedChat.isChannel) {
                        // A channel response carries a "members" array of objects, each with an
                        // integer "member" field.
                        val jArrayMembers = jsonObj.getJSONArray("members")
                        for (i in 0 until jArrayMembers.length()) {
                            chMembers.add(jArrayMembers.getJSONObject(i).getInt("member"))
                        }
                    }else {
                        // last login
                        val lastLogin = jsonObj.getString("lastLogin")
                        // JSONObject.getString turns a JSON null into the text "null", hence the
                        // second check.
                        if (lastLogin.isNotEmpty() && lastLogin != "null"){
                            findViewById<TextView>(R.id.m_lastLogin).visibility = View.VISIBLE
                            // The server time is parsed with the pattern below and converted with
                            // PersianDate. The year is cut to two digits with % 100, so 1402 shows
                            // as 2, and the minute is not zero-padded, so 9:05 shows as 9:5.
                            val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            val p = f.parse(lastLogin)
                            val pDate = PersianDate(p)
                            val txt = "\u0622\u062e\u0631\u06cc\u0646 \u0628\u0627\u0632\u062f\u06cc\u062f \u062f\u0631 ${pDate.dayName()} ${pDate.shDay} ${pDate.monthName()} ${pDate.shYear % 100} \u0633\u0627\u0639\u062a ${pDate.hour}:${pDate.minute} "
                            findViewById<TextView>(R.id.m_lastLogin).text = txt
                        }
                    }

                    // A new adapter is built on every reload, with this activity as its click
                    // listener, so later notifyDataSetChanged calls assume this adapter exists.
                    findViewById<RecyclerView>(R.id.m_Recycler).adapter = MessagingAdapter(selectedChat.messages, this)
                    findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size - 1)
                    findViewById<ProgressBar>(R.id.m_progress).visibility = View.GONE
                } catch (e: JSONException) {
                    findViewById<ProgressBar>(R.id.m_progress).visibility = View.GONE
                    Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                    connErr( this  )
                }
            },
            Response.ErrorListener { e -> //displaying the error in toast if occurs
                Toast.makeText(this, getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                connErr( this  )
            })
        // Together with the cache.clear above, this keeps Volley from ever answering with a stored
        // response.
        stringReq.setShouldCache( false)

        queue.add(stringReq)
    }
    /**
     * Disables the send button until the call ends, so a second tap cannot send while one is
     * pending. A positive id is stored on newMessage, which is then appended. A non-positive id
     * shows an error toast. A non-successful HTTP status only re-enables the button and hides the
     * spinner.
     */
    private fun sendMessage(param : JSONObject){
        findViewById<ProgressBar>(R.id.m_progress).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.m_send).isEnabled = false
        val apiInterface =
            client.create(APIInterface::class.java)

        val mCall: Call<String> = apiInterface.sendMessage(param.toString())
        mCall.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: retrofit2.Response<String>) {
                findViewById<ImageView>(R.id.m_send).isEnabled = true
                if (response.isSuccessful) {
                    try {
                        val mainObject = JSONObject(response.body()!!)

                        val newMessageID = mainObject.getInt("id")
                        if (newMessageID > 0) {
                            newMessage.ID = newMessageID
                            selectedChat.messages.add(newMessage)
                            // A new conversation enters the shared chatsList once; it is matched
                            // by username.
                            if (chatsList.none{ it.username == selectedChat.username } )
                                chatsList.add(selectedChat)
                            findViewById<RecyclerView>(R.id.m_Recycler).adapter!!.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.m_Recycler).scrollToPosition(selectedChat.messages.size - 1)
                            findViewById<EditText>(R.id.m_message).text.clear()
                        } else {
                            longToast(R.string.sendingMessageError)
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(this@Messaging_Activity, e.toString(), Toast.LENGTH_LONG).show()
                    }

                }
                findViewById<ProgressBar>(R.id.m_progress).visibility = View.GONE
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                findViewById<ImageView>(R.id.m_send).isEnabled = true
                findViewById<ProgressBar>(R.id.m_progress).visibility = View.GONE
                Toast.makeText(this@Messaging_Activity, "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a" + t.message, Toast.LENGTH_LONG).show()
                // Besides the toast, a network failure opens ConnectionErrorActivity.
                startActivity(Intent(this@Messaging_Activity , ConnectionErrorActivity::class.java))
            }
        })
    }
    /**
     * Passes the current file path to UploaderActivity. The result returns under
     * UPLOADER_FILE_CODE, where the message is sent and the file copied.
     */
    internal fun sendToUploader(){

        val uploader = Intent(this, UploaderActivity::class.java)
        uploader.putExtra("path", file.path)
        startActivityForResult(uploader, UPLOADER_FILE_CODE)
    }
    /**
     * Written by the cancel button on the UI thread and read by the download thread. It starts
     * true, and the loop sets it back to true after honouring a cancel.
     */
    private var allowDownload = true
    /**
     * path is the full URL and saveAs is the bare file name. The body streams the response in
     * 1024-byte chunks into a temp file, copies that file into the messaging folder, deletes the
     * temp file and refreshes the list. Any exception ends the download silently, which can leave
     * the panel showing.
     */
    private fun download( path : String, saveAs : String)  {
        try {
            // Returns early unless both the temp name and the final name resolve directly inside
            // their folders. For example, a saveAs of "../x" is rejected.
            if (!isInsideFolder(TEMP_LOCATION, "$saveAs$TEMP_EXTENSION") ||
                !isInsideFolder(MESSAGING_FILES_LOCATION, saveAs))
                return
            val url = URL(path)
            val con = url.openConnection() as HttpURLConnection
            con.requestMethod = "GET"
            con.doOutput = true
            con.connect()
            val fileLength: Int
            //set the path where we want to save the file
            val fout = FileOutputStream(File(TEMP_LOCATION, "$saveAs$TEMP_EXTENSION"))
            //now reading from the server
            val fin = con.inputStream
            var total: Int
            val data = ByteArray(1024)
            // The first chunk is read before the panel is shown, so the panel appears only once
            // data has started arriving.
            var count = fin.read(data)
            // HttpURLConnection reports -1 when the server sends no Content-Length.
            fileLength = con.contentLength
            runOnUiThread {
                findViewById<ProgressBar>(R.id.m_downloadFileProgress).isIndeterminate = false
                findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility = View.VISIBLE
                findViewById<TextView>(R.id.m_downloadFileName).text = saveAs
            }
            total = 0
            while (count > 0) {
                if (!allowDownload)
                {
                    allowDownload = true
                    return
                }
                fout.write(data, 0, count)
                total += count
                count = fin.read(data)
                runOnUiThread {
                    // For example, 51200 bytes of 204800 gives 25, shown as "25%".
                    findViewById<ProgressBar>(R.id.m_downloadFileProgress).progress = (total.toDouble() * 100 / fileLength).toInt()
                    findViewById<TextView>(R.id.m_percentDownload).text = "${findViewById<ProgressBar>(R.id.m_downloadFileProgress).progress}%"
                    findViewById<TextView>(R.id.m_downloadFileAmount).text = "${roundSize(total)}  /  ${roundSize(fileLength)}"
                }
            }
            fout.close()
            copyFile("$TEMP_LOCATION/$saveAs$TEMP_EXTENSION" , "$MESSAGING_FILES_LOCATION/$saveAs")
            // The temp copy is deleted only after copyFile returns. copyFile swallows its own
            // errors, so deletion happens even if the copy failed.
            File("$TEMP_LOCATION/$saveAs$TEMP_EXTENSION").delete()
            runOnUiThread {
                findViewById<LinearLayout>(R.id.m_downloadFileLay).visibility = View.GONE
                findViewById<RecyclerView>(R.id.m_Recycler).adapter!!.notifyDataSetChanged()
            }
        } catch (ignored: Exception) {
        }
    }
    /**
     * Canonicalizes the base folder and base/name, which resolves ".." and symbolic links. It then
     * requires the target to start with the base path plus a separator. With base /a/b, the name
     * "c" gives /a/b/c and passes, "../c" gives /a/c and fails, and an empty name gives /a/b and
     * fails.
     */
    private fun isInsideFolder(base: String, name: String): Boolean {
        val baseDir = File(base).canonicalFile
        val target = File(baseDir, name).canonicalFile
        return target.path.startsWith(baseDir.path + File.separator)
    }
    /**
     * Overwrites outputPath with the contents of inputPath in 1024-byte chunks. A missing file and
     * any other error are only logged under the "questionTags" tag.
     */
    private fun copyFile( inputPath : String,  outputPath : String) {

        try {
            val inStream = FileInputStream(inputPath)
            val outStream = FileOutputStream(outputPath)

            val buffer = ByteArray(1024) // To hold file contents
            var bytesToRead: Int = inStream.read(buffer)

            // read returns -1 at end of stream, which ends the loop; a read of 0 would end it too.
            while (bytesToRead > 0) {
                outStream.write(buffer, 0 , bytesToRead)
                bytesToRead = inStream.read(buffer)
            }

            inStream.close()
            outStream.flush()
            outStream.close()
        } catch (fnfe1: FileNotFoundException) {
            Log.e("questionTags", fnfe1.message)
        } catch (e: Exception) {
            Log.e("questionTags", e.message)
        }
    }
    /**
     * The extension is taken from the bare name. "3gpp" and "mp4" files go to MediaPlayerActivity
     * by name. Other files are offered to any viewer through a FileProvider content URI, with the
     * MIME type taken from the extension and read permission granted.
     */
    private fun openFile(fileName : String){
        val path = MESSAGING_FILES_LOCATION + "/" + fileName
        val f = File(fileName)
        if (f.extension == "3gpp" || f.extension == "mp4")
        {
            val i = Intent(this , MediaPlayerActivity::class.java)
            i.putExtra("fileName", fileName)
            startActivity(i)
        }else {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = FileProvider.getUriForFile(
                    this,
                    "ir.cyleto.samteacher.provider",
                    File(path)
                )
                intent.setDataAndType(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension))
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                startActivity(intent)


            } catch (ex: ActivityNotFoundException) {
                // Shown when no installed app handles that MIME type; other errors are only
                // logged.
                longToast(getString(R.string.openFileError))
            } catch (e: java.lang.Exception) {
                Log.d("Exception", e.toString())
            }
        }
    }
}
