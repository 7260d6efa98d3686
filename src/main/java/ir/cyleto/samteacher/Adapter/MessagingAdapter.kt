/*
 * Shows chat and channel messages in a RecyclerView and gives each row a popup menu to copy,
 * delete or finish a message. onBindViewHolder sends rows whose fileType is "hm" to bindOnlineHM
 * and all others to bindMessage. Both bind methods reset view visibility, because a recycled
 * holder may last have shown the other kind of row. Alignment and background depend on the shared
 * selectedChat and on each message's isSent flag. Menu actions call the server and, on success,
 * edit selectedChat.messages and then call notifyDataSetChanged.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_CHANNEL_PIC_URL
import ir.cyleto.samteacher.models.BASE_PUBLIC_URL
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide

import ir.cyleto.samteacher.APIInterface
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.ChannelIMGClickListener
import ir.cyleto.samteacher.models.Message
import ir.cyleto.samteacher.models.MESSAGING_FILES_LOCATION
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.sharedQueue
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.teacher

import java.io.File

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Rows are read from messages by position. The listener receives row clicks, with the message and
 * a view id telling which control was hit.
 */
class MessagingAdapter(private val messages: ArrayList<Message>, IMGlistener: ChannelIMGClickListener) : RecyclerView.Adapter<MessagingAdapter.MessagingHolder>() {
    /**
     * Overwritten on every onBindViewHolder call, so it only describes the most recently bound
     * row.
     */
    var isHM=false
    var listener: ChannelIMGClickListener = IMGlistener
    /**
     * The click listener set in init stays in place only until the first bind, because both bind
     * methods replace the click listener on the same item view.
     */
    class MessagingHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }
        companion object{
            private const val Grad = "GRAD"
        }

        /**
         * Fills a regular row. The attachment area is chosen by fileType: "image", "doc", or
         * anything else for text only.
         */
        fun bindMessage(message: Message, listener: ChannelIMGClickListener)
        {
            // Hides the hm-only controls, which bindOnlineHM may have made visible on this
            // recycled holder.
            view.findViewById<Button>(R.id.mi_visitOnlineHM).visibility=View.GONE
            view.findViewById<LinearLayout>(R.id.mi_onlineHMLay).visibility=View.GONE
            if(message.fileType=="image") {
                view.findViewById<ImageView>(R.id.mi_image).visibility= View.VISIBLE
                view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility= View.GONE
                // The URL is the base picture URL with the file name appended directly, so a file
                // "a.jpg" loads from base + "a.jpg".
                Glide.with(view).load("${BASE_CHANNEL_PIC_URL}" + message.file)

                    .into(view.findViewById(R.id.mi_image))
            } else if(message.fileType=="doc") {
                view.findViewById<ImageView>(R.id.mi_image).visibility= View.GONE
                view.findViewById<TextView>(R.id.mi_fileName).text= message.file
                view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility= View.VISIBLE
                // A local copy of the file decides the status icon. An existing "x.mp4" or
                // "x.3gpp" gets the play icon, any other existing file gets the file icon, and a
                // missing file gets the download icon.
                val path = MESSAGING_FILES_LOCATION + "/" + message.file
                val file = File(path)
                if(file.exists()){

                    view.findViewById<RelativeLayout>(R.id.mi_fileDownloadingLay).visibility=View.GONE
                    view.findViewById<ImageView>(R.id.mi_fileStatuse).visibility=View.VISIBLE

                    if(file.extension=="3gpp"||file.extension=="mp4"){
                        view.findViewById<ImageView>(R.id.mi_fileStatuse).setImageResource(R.drawable.play)
                    }else{
                        view.findViewById<ImageView>(R.id.mi_fileStatuse).setImageResource(R.drawable.file)
                    }
                }else{
                    // Only the icon image is set in this branch. The visibility of the status icon
                    // and of the downloading layout is left as it was.
                    view.findViewById<ImageView>(R.id.mi_fileStatuse).setImageResource(R.drawable.download)
                }
            }else{
                view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility= View.GONE
                view.findViewById<ImageView>(R.id.mi_image).visibility= View.GONE
            }

            // Fields are put straight into the template with no padding: day/monthName/year, then
            // two spaces, then hour:minute.
            val dateString:String="${message.sendDate.shDay}/${message.sendDate.monthName()}/${message.sendDate.shYear}  ${message.sendDate.hour}:${message.sendDate.minute}"
            view.findViewById<TextView>(R.id.mi_date).text=dateString
            view.findViewById<TextView>(R.id.mi_message).text=message.message

                // Hidden by default. It is shown below only for a direct chat where the message is
                // sent and statuse is 1.
                view.findViewById<ImageView>(R.id.mi_seen).visibility=View.GONE

            // Direct chats align rows by sender, while channels use one centred, full-width style
            // for every row.
            if(!selectedChat.isChannel) {
                if (message.statuse == 1) {//message seen
                    if(message.isSent) {
                        view.findViewById<ImageView>(R.id.mi_seen).visibility = View.VISIBLE
                    }else{
                        view.findViewById<ImageView>(R.id.mi_seen).visibility = View.GONE
                    }
                }else{
                    view.findViewById<ImageView>(R.id.mi_seen).visibility = View.GONE
                }


            // Sent messages hug the end side with send_bg. Received messages hug the start side
            // with recieve_bg.
            if(message.isSent) {
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.END
                view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams = params
                view.findViewById<LinearLayout>(R.id.mi_textContainer).background = ContextCompat.getDrawable(view.context, R.drawable.send_bg)
                view.findViewById<LinearLayout>(R.id.mi_item).gravity = Gravity.RIGHT
            }else {//recieve
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.START
                view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams = params
                view.findViewById<LinearLayout>(R.id.mi_textContainer).background = ContextCompat.getDrawable(view.context, R.drawable.recieve_bg)
                view.findViewById<LinearLayout>(R.id.mi_item).gravity = Gravity.LEFT
            }
            }else{//channel
                // Channel rows fill the width with small margins. setMargins takes pixel values.
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER
                params.setMargins(10,5,10,5)




                view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams = params
                view.findViewById<LinearLayout>(R.id.mi_textContainer).background = ContextCompat.getDrawable(view.context, R.drawable.send_bg)
            }
            // Replaces the holder's default listener. The mi_image id is passed wherever in the
            // row the tap lands.
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    listener.onItemClick(message,view.findViewById<ImageView>(R.id.mi_image).id)
                }
            })
        }

        /**
         * Fills an "hm" row. The visit button and hm layout are shown, the file area and seen icon
         * are hidden, and the row is styled with online_hm_bg.
         */
        fun bindOnlineHM(message: Message, listener: ChannelIMGClickListener){
            view.findViewById<Button>(R.id.mi_visitOnlineHM).visibility=View.VISIBLE
            view.findViewById<LinearLayout>(R.id.mi_onlineHMLay).visibility=View.VISIBLE
            view.findViewById<LinearLayout>(R.id.mi_fileLay).visibility=View.GONE
            view.findViewById<ImageView>(R.id.mi_seen).visibility=View.GONE

            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.gravity=Gravity.CENTER
            params.setMargins(10,5,10,5)



            view.findViewById<LinearLayout>(R.id.mi_textContainer).layoutParams=params
            view.findViewById<LinearLayout>(R.id.mi_textContainer).background = ContextCompat.getDrawable(view.context, R.drawable.online_hm_bg)
            // The picture is loaded and shown only when a file name is present; an empty name
            // hides the image view.
            if(message.file.length>0){
                Glide.with(view).load("${BASE_CHANNEL_PIC_URL}" + message.file)
                    .into(view.findViewById(R.id.mi_image))
                view.findViewById<ImageView>(R.id.mi_image).visibility= View.VISIBLE
            }else{
                view.findViewById<ImageView>(R.id.mi_image).visibility= View.GONE
            }

            val dateString:String="${message.sendDate.shDay}/${message.sendDate.monthName()}/${message.sendDate.shYear}  ${message.sendDate.hour}:${message.sendDate.minute}"
            view.findViewById<TextView>(R.id.mi_date).text=dateString
            view.findViewById<TextView>(R.id.mi_message).text=message.message
            // The button passes its own id, so the listener can tell it apart from a tap on the
            // row, which passes the mi_image id.
            view.findViewById<Button>(R.id.mi_visitOnlineHM).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(it: View) {
                    listener.onItemClick(message,it.id)
                }
            })
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View) {
                    listener.onItemClick(message, view.findViewById<ImageView>(R.id.mi_image).id)

                }
            })
        }

    }
    /**
     * Picks the bind method from fileType, then attaches the option-menu handler. The handler
     * captures this position's message.
     */
    override fun onBindViewHolder(holder: MessagingHolder, position: Int) {
        val itemMessage=messages[position]
        isHM=itemMessage.fileType=="hm"
        if(isHM){
            holder.bindOnlineHM(itemMessage,listener)
        }else{
            holder.bindMessage(itemMessage,listener)
        }

        // A new listener is set on each bind, so a recycled row's menu always acts on the message
        // it currently shows.
        holder.itemView.findViewById<TextView>(R.id.mi_optionMenu).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View?) {
                val context=holder.itemView.context
                val view:View =holder.itemView.findViewById(R.id.mi_optionMenu)
                var popMenu:PopupMenu= PopupMenu(context, view)
                popMenu.inflate(R.menu.messaging_option_menu)
                // Delete is always offered. Finish appears only for "hm" messages, and copy only
                // when the message text is non-empty.
                popMenu.menu.findItem(R.id.mom_deleteMessage).isVisible=true
                popMenu.menu.findItem(R.id.mom_finishOnlinHM).isVisible = itemMessage.fileType=="hm"
                popMenu.menu.findItem(R.id.mom_copyMessage).isVisible = itemMessage.message.isNotEmpty()//just show copy for text message
                popMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(it: MenuItem): Boolean {
                        when(it.itemId){
                            R.id.mom_copyMessage->{
                                val clipboard: ClipboardManager? = ContextCompat.getSystemService(holder.itemView.context,
                                    ClipboardManager::class.java )
                                // Copies only the message text, under the clip label "samMessage",
                                // then confirms with a toast.
                                val clip = ClipData.newPlainText("samMessage", itemMessage.message)
                                clipboard!!.setPrimaryClip(clip)
                                Toast.makeText(holder.itemView.context,holder.itemView.context.getString(R.string.copiedText),Toast.LENGTH_LONG).show()
                            }
                            R.id.mom_deleteMessage->{
                                // Only positive IDs are sent to the server. For any other ID the
                                // menu closes with no effect.
                                if(itemMessage.ID>0)
                                deleteMessages(holder.itemView.context,itemMessage.ID)
                            }
                            R.id.mom_finishOnlinHM->{
                                if(itemMessage.ID>0)
                                    finishOnlineHM(holder.itemView.context,itemMessage.ID)
                            }
                        }
                        // Returning true marks every menu click as handled, including items with
                        // no branch here.
                        return true
                    }

                })
                popMenu.show()
            }

        })
    }

    /**
     * Asks the server through Retrofit to finish an hm message. The body is JSON whose "result"
     * holds the message's new fileType.
     */
    private fun finishOnlineHM(context:Context,messageID:Int){


        val apiInterface = client.create(APIInterface::class.java)
        val call = apiInterface.finishOnlineHM(messageID)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {

                if (response.isSuccessful) {
                    val newFileType=JSONObject(response.body()!!).getString("result")

                    // A non-empty result is written onto the last message in selectedChat.messages
                    // with this ID, and all rows are redrawn. An empty result shows an error
                    // toast. A non-successful HTTP response shows nothing.
                    if(newFileType.isNotEmpty()){
                        //now change the file type of the message and refresh the view
                        selectedChat.messages.findLast { it.ID==messageID }!!.fileType=newFileType
                        notifyDataSetChanged()

                    }else
                        Toast.makeText(context, context.getString(R.string.errorFinishOnlineHM), Toast.LENGTH_LONG).show()
                }
            }

            // A transport failure shows a toast and then hands off to connErr.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Toast.makeText(context,context.getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                connErr(context)
            }

        })

    }

    /**
     * Deletes a message through a GET on the shared Volley queue. The cache is cleared and this
     * request is marked not cacheable, so every delete reaches the server.
     */
    private fun deleteMessages(context:Context,messageID:Int){
        val requestQueue: RequestQueue = sharedQueue(context)
        requestQueue.cache.clear()
        var url:String=""
        // c=1 marks a channel and c=0 a direct chat, with i as the message ID and u as the teacher
        // ID. For example, ID 42 in a channel by teacher 7 gives
        // "...deletemessage.php?c=1&i=42&u=7".
        if(selectedChat.isChannel){
            url="${BASE_PUBLIC_URL}deletemessage.php?c=1&i="+messageID+"&u="+teacher.te_ID
        }else{
            url="${BASE_PUBLIC_URL}deletemessage.php?c=0&i="+messageID+"&u="+teacher.te_ID
        }
        val deleteRequest = StringRequest(
            Request.Method.GET, url,
            com.android.volley.Response.Listener { response: String ->
                //response successfull

                //delete from local variable
                val deletedMessage=selectedChat.messages.findLast { it.ID==messageID }
                // Any successful response, whatever its body, removes the last local message with
                // this ID before the rows are redrawn.
                selectedChat.messages.remove(deletedMessage)
                notifyDataSetChanged()
                Toast.makeText(
                    context, context.getString(R.string.messageDeleted),
                    Toast.LENGTH_LONG
                ).show()

            },
            com.android.volley.Response.ErrorListener {
                // A Volley error leaves the local list unchanged and reports the failure with a
                // toast and connErr.
                Toast.makeText(context, context.getString(R.string.connectionError), Toast.LENGTH_LONG)
                    .show()
                connErr(context)
            })
        deleteRequest.setShouldCache(false)
        requestQueue.add(deleteRequest)
    }

    /**
     * Every row uses the same layout, whatever the viewType. The row kind is decided later, in
     * onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessagingHolder {
        val inflatedView = parent.inflate(R.layout.messaging_item_layout, false)
        return MessagingHolder(inflatedView)
    }

    /**
     * The count comes from the adapter's own messages list, not from selectedChat.messages.
     */
    override fun getItemCount(): Int {
        return messages.size
    }
}
