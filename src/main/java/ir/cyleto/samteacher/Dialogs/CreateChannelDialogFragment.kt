/*
 * Lets a teacher create a channel chat or edit an existing one, choose which classes belong to it,
 * and post it to the server. When `newInstance` supplies class IDs, `onCreateView` prefills the
 * form from the shared `selectedChat`; otherwise it starts from a new `Chat`. A ListView inside an
 * AlertDialog edits `selectedClasses` against `allClasses`, which is built from `scheduleList`.
 * `sendChannel` posts the form and, on success, updates the shared `chatsList` or `selectedChat`,
 * sets `result` and dismisses. `onDismiss` then reports code 2 to the attached host.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_PUBLIC_URL
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Chat
import ir.cyleto.samteacher.models.ClassRoom
import ir.cyleto.samteacher.models.Exams
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.chatsList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.selectedEX
import ir.cyleto.samteacher.models.teacher

import org.json.JSONException
import org.json.JSONObject

class CreateChannelDialogFragment(
)
    : DialogFragment() {


    lateinit var progress: ProgressBar
    lateinit var chName: TextView
    /**
     * Holds one display label per entry of `allClasses`, at the same index, so a list position in
     * the picker maps straight to a class.
     */
    var classesNames: ArrayList<String> = ArrayList<String>()
    var allClasses: ArrayList<ClassRoom> = ArrayList<ClassRoom>()
    /**
     * Holds the classes chosen as members; the picker adds and removes entries on each tap, and
     * the create button sends their IDs.
     */
    var selectedClasses: ArrayList<ClassRoom> = ArrayList<ClassRoom>()
    /**
     * Becomes true only once the server answers the channel post, and `onDismiss` reads it to
     * decide whether to notify the host.
     */
    var result: Boolean = false
    /**
     * Holds the channel being built; it is filled when the create button is pressed and completed
     * with the server's ID in `sendChannel`.
     */
    var channel: Chat = Chat()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        val v = inflater.inflate(R.layout.create_channel_dialog_layout, container, false)
        val changeMembers = v.findViewById<LinearLayout>(R.id.ccd_editMembers)
        val cancel = v.findViewById<Button>(R.id.ccd_Cancel)
        val create = v.findViewById<Button>(R.id.ccd_create)
        val members = v.findViewById<TextView>(R.id.ccd_members)
        chName = v.findViewById(R.id.ccd_chName)
        progress = v.findViewById(R.id.ccd_progressBar)
        // Arguments exist only when the fragment was built by `newInstance`, which is the edit
        // path with preset members.
        if (arguments != null) {
            chName.setText(selectedChat.personLastName)

            // Precondition: every ID in "members" must match a class in `scheduleList`, or the
            // `!!` on the next lookup throws.
            val memberIds = arguments?.getIntArray("members")!!
            memberIds.forEach {
                val schedule = scheduleList.find { s -> s.classRoom.cl_ID == it }!!
                selectedClasses.add(schedule.classRoom)
            }
            if (selectedClasses.size > 0) {
                val stBuilder: StringBuilder = StringBuilder()
                selectedClasses.forEach {
                    stBuilder.append("\u062f\u0627\u0646\u0634 \u0622\u0645\u0648\u0632\u0627\u0646 \u06a9\u0644\u0627\u0633  " + it.cl_Name + " \n")
                }
                members.text = stBuilder.toString()
            }
        } else {
            // With no arguments the shared `selectedChat` is replaced by a new `Chat`, so the ID
            // sent on create is that new object's ID.
            selectedChat = Chat()
        }
        // Collect each class of the schedule once
        scheduleList.forEach {
            // Keeps only the first schedule entry for each class ID; for example, schedules for
            // classes 4, 4 and 9 give `allClasses` = [4, 9].
            val sameClass = allClasses.filter { c ->
                c.cl_ID == it.classRoom.cl_ID
            }
            if (sameClass.isEmpty()) {
                allClasses.add(it.classRoom)
            }

        }
        // Built after the deduplication above, so `classesNames[i]` is always the label of
        // `allClasses[i]`.
        allClasses.forEach { classesNames.add("\u062f\u0627\u0646\u0634 \u0622\u0645\u0648\u0632\u0627\u0646 \u06a9\u0644\u0627\u0633  " + it.cl_Name) }

        changeMembers.setOnClickListener {

            val list = ListView(context)
            list.adapter = ArrayAdapter<String>(
                context!!,
                android.R.layout.simple_list_item_multiple_choice,
                classesNames
            )
            // Multiple-choice mode keeps each row's checked state, which the click listener reads
            // after the tap has toggled it.
            list.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            selectedClasses.forEach {
                // Because `allClasses` holds each ID once, this finds the single row for a
                // selected class, or -1 if that class is not in the schedule.
                val position = allClasses.indexOfLast { c -> c.cl_ID == it.cl_ID }

                if (position >= 0) {
                    list.setItemChecked(position, true)
                }

            }
            list.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                    // The tap has already flipped the row, so a checked row adds the class and an
                    // unchecked row removes every selected entry with that class ID.
                    if (list.isItemChecked(position)) {
                        selectedClasses.add(allClasses[position])
                    } else {
                        selectedClasses.removeAll { allClasses[position].cl_ID == it.cl_ID }
                    }
                }

            })


            AlertDialog.Builder(context)
                .setTitle("\u06a9\u0644\u0627\u0633 \u0647\u0627\u06cc\u06cc \u0631\u0627 \u06a9\u0647 \u0645\u06cc\u062e\u0648\u0627\u0647\u06cc\u062f \u0639\u0636\u0648 \u06a9\u0627\u0646\u0627\u0644 \u0628\u0627\u0634\u0646\u062f \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f")
                .setPositiveButton("\u0628\u0627\u0634\u0647", object : DialogInterface.OnClickListener {
                    // Rebuilds the members text from `selectedClasses`; an empty builder means no
                    // classes are chosen, so the "no member" string is shown.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val stBuilder: StringBuilder = StringBuilder()
                        selectedClasses.forEach {
                            stBuilder.append("\u062f\u0627\u0646\u0634 \u0622\u0645\u0648\u0632\u0627\u0646 \u06a9\u0644\u0627\u0633  " + it.cl_Name + " \n")
                        }
                        if (stBuilder.isNotEmpty()) {
                            members.setText(stBuilder.toString())
                        } else {
                            members.setText(getString(R.string.noMember))
                        }
                        dialog?.dismiss()
                    }
                })
                .setNegativeButton("\u0627\u0646\u0635\u0631\u0627\u0641", object : DialogInterface.OnClickListener {
                    // Changes made by tapping rows are already in `selectedClasses`, so this
                    // button only closes the picker without refreshing the members text.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        dialog?.dismiss()
                    }
                })
                .setView(list)
                .create()
                .show()

        }
        cancel.setOnClickListener {
            dismiss()
        }

        create.setOnClickListener {
            // An empty channel name blocks the request and shows a toast instead.
            if (chName.text.isNotEmpty()) {
                channel.personFirstName = getString(R.string.channel)
                channel.personLastName = chName.text.toString()
                channel.isChannel = true
                val param = JSONObject()
                param.put("id", selectedChat.id)
                param.put("chName", chName.text.toString())
                // The teacher's ID is sent under the key "authorFirstName".
                param.put("authorFirstName", teacher.te_ID)
                // Class IDs are joined with "-" after each one; for example, classes 3 and 7 give
                // "3-7-", and no classes give an empty string.
                val classIds: StringBuilder = StringBuilder()
                selectedClasses.forEach {
                    classIds.append(it.cl_ID.toString() + "-")
                }
                param.put("clid", classIds)

                sendChannel(param)
            } else {
                Toast.makeText(context, "\u0646\u0627\u0645 \u06a9\u0627\u0646\u0627\u0644 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_LONG).show()
            }
        }
        return v
    }

    companion object {
        /**
         * Creates a new instance with the IDs of the member classes
         * as an argument.
         */
        fun newInstance(members: IntArray): CreateChannelDialogFragment {
            val f = CreateChannelDialogFragment()
            val args = Bundle()
            args.putIntArray("members", members)
            f.setArguments(args)
            return f
        }
    }

    /**
     * Clears the shared `selectedEX` on every dismissal, then reports code 2 to the host only
     * after a successful save.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        selectedEX = Exams()
        if (result) {
            classTabTargetInterface.onReturnDialog(2)

        }
    }

    lateinit var classTabTargetInterface: IExamHomeworkReturnDialog
    /**
     * If the host Activity does not implement `IExamHomeworkReturnDialog`, the failed cast is
     * swallowed and `classTabTargetInterface` stays uninitialized.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            classTabTargetInterface = context as IExamHomeworkReturnDialog

        } catch (e: Exception) {

        }
    }

    /**
     * Posts `param` as a JSON object to "post/channel.php" while showing the progress bar, and
     * expects a JSON reply carrying the new channel's "id".
     */
    fun sendChannel(param: JSONObject) {

        var url = "${BASE_PUBLIC_URL}post/channel.php"

        progress.visibility = View.VISIBLE
        val channelRequest = JsonObjectRequest(
            url, param, Response.Listener<org.json.JSONObject> {
                try {

                    // A reply without "id" throws JSONException at the next lines, which lands in
                    // the catch below and shows the exception text.
                    result = true
                    progress.visibility = View.GONE
                    channel.id = it.getInt("id")
                    // An ID of 0 means a new channel, so it is appended to `chatsList`; otherwise
                    // the edited chat is replaced by `channel` in `selectedChat`.
                    if (selectedChat.id == 0) {
                        chatsList.add(channel)
                    } else {
                        selectedChat = channel
                    }
                    dismiss()

                } catch (e: JSONException) {
                    e.printStackTrace()
                    Toast.makeText(
                        context,
                        e.toString(),
                        Toast.LENGTH_LONG
                    ).show()                } },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    // A dialog closed before the answer has no context left, and nothing is shown
                    val context = context ?: return
                    Toast.makeText(
                        context,
                        "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a" +
                                error, Toast.LENGTH_LONG
                    ).show()
                    context.startActivity(
                        Intent(
                            context,
                            ConnectionErrorActivity::class.java
                        )
                    )
                }
            })

        // Sets a 5-second timeout with Volley's default retry count and backoff.
        channelRequest.setRetryPolicy(
            DefaultRetryPolicy(
                5 * 1000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // A new request queue is created on each call.
        val requestQ = Volley.newRequestQueue(context)
        requestQ.add(channelRequest)
    }
}
