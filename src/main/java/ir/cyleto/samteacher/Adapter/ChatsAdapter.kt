/*
 * Shows the chats and channels as RecyclerView rows and talks to the server for each row through
 * the shared Volley queue. Binding a row sets its picture and name, then fetches the last-message
 * preview and unread count for that row. The row's option menu opens a confirmation dialog, and a
 * confirmed delete sends a GET request; on success the chat is removed from the global chatsList
 * and the whole list is redrawn. Tapping a row stores the chat in the global selectedChat and
 * opens Messaging_Activity. Request URLs are built from the chat's fields and teacher.te_ID.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_PUBLIC_URL
import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.samteacher.Messaging_Activity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Chat
import ir.cyleto.samteacher.models.chatsList
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.sharedQueue
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.teacher

import org.json.JSONObject

import java.util.ArrayList

class ChatsAdapter(private val chats: ArrayList<Chat>) : RecyclerView.Adapter<ChatsAdapter.ChatsHolder>() {

    /**
     * The menu listener is attached on every bind and captures the chat bound at that moment, so a
     * delete acts on that chat.
     */
    override fun onBindViewHolder(holder: ChatsHolder, position: Int) {
        val itemChat = chats[position]
        holder.bindChat(itemChat)
        holder.itemView.findViewById<TextView>(R.id.ci_optionMenu).setOnClickListener{
            val popMenu = PopupMenu(holder.itemView.context, (holder.itemView.findViewById<TextView>(R.id.ci_optionMenu)))
            val confirmDialog: AlertDialog.Builder = AlertDialog.Builder(holder.itemView.context)
            popMenu.inflate(R.menu.messaging_option_menu)
            // Only one of the two delete items is shown, and the dialog's title and message are
            // set to match the same channel-or-conversation choice.
            if (itemChat.isChannel){
                popMenu.menu.findItem(R.id.mom_deleteConversation)
                    .setVisible(false)
                popMenu.menu.findItem(R.id.mom_deleteChannel)
                    .setVisible(true)
                confirmDialog.setTitle(holder.itemView.context.getString(R.string.deleteChannel))
                confirmDialog.setMessage(holder.itemView.context.getString(R.string.channelDeleteConfirm))
            }else{
                popMenu.menu.findItem(R.id.mom_deleteConversation)
                    .setVisible(true)
                popMenu.menu.findItem(R.id.mom_deleteChannel)
                    .setVisible(false)
                confirmDialog.setTitle(holder.itemView.context.getString(R.string.deleteConversation))
                confirmDialog.setMessage(holder.itemView.context.getString(R.string.conversationDeleteConfirm))
            }
            // The listener does not check which item was picked, so any menu click opens the
            // confirmation dialog.
            popMenu.setOnMenuItemClickListener {
                // Only the positive button sends the delete request; the negative button just
                // closes the dialog.
                confirmDialog.setPositiveButton("بله") { dialog, which ->
                    deleteChat(holder.itemView.context,itemChat)
                }
                confirmDialog.setNegativeButton("خیر") { dialog, which ->
                    dialog.dismiss()
                }
                confirmDialog.create().show()
                // Returning true tells the PopupMenu the click was handled.
                true
            }
            popMenu.show()
        }
    }

    /**
     * A channel is deleted by its id with c=1, for example id 7 gives deletechat.php?c=1&i=7. A
     * conversation uses c=0, the teacher's id and the other person's username.
     */
    private fun deleteChat(context: Context,chat: Chat){
        val queue = sharedQueue(context)
        // Clearing the shared cache here, together with setShouldCache(false) below, keeps this
        // request from being answered from a stored response.
        queue.cache.clear()
        var url = ""
        if (chat.isChannel)
        {
            url = "${BASE_PUBLIC_URL}deletechat.php?c=1&i=${chat.id}"
        }
        else
        {
            url = "${BASE_PUBLIC_URL}deletechat.php?c=0&i=${teacher.te_ID}&p=${chat.username}"
        }
        val deleteRequest = StringRequest(
            com.android.volley.Request.Method.GET,
            url,
            Response.Listener { response ->
                chatsList.remove(chat)
                // The response body is never read, so any successful HTTP reply counts as a
                // deletion. Every row is rebound afterwards, which also starts a new preview
                // request for each visible row.
                notifyDataSetChanged()
                if (chat.isChannel){
                    Toast.makeText(
                        context,
                        context.getString(R.string.channelDeleted),
                        Toast.LENGTH_LONG
                    ).show()
                }else{
                    Toast.makeText(
                        context,
                        context.getString(R.string.conversationDeleted),
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            Response.ErrorListener { error ->
                Toast.makeText(context,context.getString(R.string.connectionError), Toast.LENGTH_LONG).show()
                // On failure the chat stays in the list; the user gets a toast and connErr is
                // called.
                connErr(context)
            })

        deleteRequest.setShouldCache(false)
        queue.add(deleteRequest)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatsHolder {
        val inflatedView = parent.inflate(R.layout.chat_item_layout, false)
        return ChatsHolder(inflatedView)
    }

    override fun getItemCount(): Int = chats.size

    /**
     * The holder makes itself the row's click listener in init, but bindChat replaces that
     * listener with one that opens the chat.
     */
    class ChatsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {


        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private val Grad = "GRAD"
        }

        /**
         * A channel always shows the fixed channel drawable. For a person, Glide loads
         * <username>.jpg and shows the user placeholder while the image loads.
         */
        fun bindChat(chat: Chat) {
            if (chat.isChannel){
                view.findViewById<CircleImageView>(R.id.ci_image).setImageResource(R.drawable.channel)
            }else{
                Glide.with(view)
                    .load("${BASE_USER_PIC_URL}${chat.username}.jpg")
                    .centerCrop() // scale image to fill the entire ImageView
                    .placeholder(R.drawable.user)
                    .into(view.findViewById(R.id.ci_image))
            }
            val txtName = view.findViewById<TextView>(R.id.ci_name)
            txtName.text = "${chat.personFirstName} ${chat.personLastName}"
            // The preview and unread badge are filled in later, when the server answers, so they
            // can briefly show the values of a chat this recycled row displayed before.
            getChatBrief(view,chat)

            // The activity gets no extras, so the chosen chat reaches it only through the global
            // selectedChat, which must be set before the start.
            view.setOnClickListener(){
                selectedChat = chat
                view.context.startActivity(Intent(view.context, Messaging_Activity::class.java))
            }

        }
        fun getChatBrief(v: View, chat: Chat) {
            val queue = sharedQueue(v.context)
            queue.cache.clear()
            // The row's earlier preview request, for the chat it showed before, is answered no more
            queue.cancelAll(v)

            var url = ""
            if (chat.isChannel)
            {
                // A channel sends its id as i1 with i2=0. A conversation sends the teacher's id as
                // i1 and the other person's username as i2.
                url = "${BASE_PUBLIC_URL}chatbrief.php?i1=${chat.id}&i2=0"
            }
            else
            {
                url = "${BASE_PUBLIC_URL}chatbrief.php?i1=${teacher.te_ID}&i2=${chat.username}"
            }

            val briefRequest = StringRequest(
                com.android.volley.Request.Method.GET,
                url,
                Response.Listener { response ->
                    val jsonObj: JSONObject = JSONObject(response)

                    var msgStr:String = jsonObj.getString("last")
                    // shorten long previews of the last message
                    if (msgStr.length > 45){
                        // For example, a 50-character message becomes its first 40 characters plus
                        // " ...", 44 characters in all. Messages of 41 to 45 characters are kept
                        // whole.
                        msgStr = msgStr.removeRange(40,msgStr.length)+" ..."
                    }
                    // org.json's getString turns a JSON null into the text "null", so a chat with
                    // no messages hides the preview line.
                    if (msgStr == "null"){
                        v.findViewById<TextView>(R.id.ci_desc).visibility = View.GONE
                    }else{
                        v.findViewById<TextView>(R.id.ci_desc).visibility = View.VISIBLE
                    }
                    v.findViewById<TextView>(R.id.ci_desc).text = msgStr

                    val unreadCount = jsonObj.getInt("unreads")
                    // The badge text is always set, but it is shown only when the count is above
                    // zero.
                    v.findViewById<TextView>(R.id.ci_chatUnreads).text = "$unreadCount"
                    if (unreadCount > 0){
                        v.findViewById<TextView>(R.id.ci_chatUnreads).visibility = View.VISIBLE
                    }else{
                        v.findViewById<TextView>(R.id.ci_chatUnreads).visibility = View.GONE
                    }
                },
                Response.ErrorListener { error ->

                })
            briefRequest.setShouldCache(false)
            // Tagging the request with the row view is what lets cancelAll(v) drop it when this
            // row is bound again.
            briefRequest.tag = v
            queue.add(briefRequest)
        }


    }
}
