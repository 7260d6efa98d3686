/*
 * Shows a summary dialog for one student, built from shared state: `selectedStudent`,
 * `selectedSchedule` and `disciplineList`. `onCreateView` inflates the layout, loads the student's
 * photo, totals that student's discipline points and fills the text fields. It then wires three
 * actions. One opens `edu_state_Activity` and closes the dialog. One sets `selectedChat` and opens
 * `Messaging_Activity`. The third only dismisses. Callers must set `selectedStudent` before
 * showing the dialog, and also `selectedSchedule` whenever the student's `avg` is not zero.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide

import ir.cyleto.samteacher.Messaging_Activity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.edu_state_Activity
import ir.cyleto.samteacher.models.Chat
import ir.cyleto.samteacher.models.Discipline
import ir.cyleto.samteacher.models.descriptive_score
import ir.cyleto.samteacher.models.disciplineList
import ir.cyleto.samteacher.models.scoreToDescriptive
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.selectedStudent

import saman.zamani.persiandate.PersianDate

class ST_Brief_Dialoge_Fragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `setStyle` has to run before the dialog window is created, so it goes in `onCreate`; the
        // result is a frameless dialog using `DialogTheme`.
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.st_brief_dialog_layout, container, false)
        val stname: TextView = view.findViewById(R.id.sbd_StName)
        val absents: TextView = view.findViewById(R.id.sbd_absents)
        val avg: TextView = view.findViewById(R.id.sbd_avg)
        val discipline: TextView = view.findViewById(R.id.sbd_discipline)
        val hm: TextView = view.findViewById(R.id.sbd_hm)
        val lastLog: TextView = view.findViewById(R.id.sbd_lastLog)
        val image: ImageView = view.findViewById(R.id.sbd_image)
        val eduStatuse: Button = view.findViewById(R.id.sbd_GoEDU)
        val sendMessage: LinearLayout = view.findViewById(R.id.sbd_sendMessage)
        val cancel: Button = view.findViewById(R.id.sbd_Cancel)

        // The photo URL is the base URL, then the student ID, then ".jpg"; for ID "123" it is
        // `BASE_USER_PIC_URL` + "123.jpg". The `user` drawable shows while the image loads.
        Glide.with(context!!).load("${BASE_USER_PIC_URL}${ selectedStudent.studentID}.jpg")
            .centerCrop().placeholder(R.drawable.user).into(image)


        // `p` sums the points of entries whose `isdiscipline` is false, and `n` sums those where
        // it is true, counting only entries for the selected student. For example, entries worth 2
        // (true) and 3 (false) give n = 2 and p = 3.
        var p = 0
        var n = 0
        val disciplineStatuse: StringBuilder = StringBuilder()
        for (item in disciplineList) {
            if (item.studentID == selectedStudent.studentID) {
                if (item.isdiscipline)
                    n += item.point
                else
                    p += item.point
            }
        }
        // Each total is shown only when it is above zero. With p = 3 and n = 0, only the P_point
        // label and 3 appear. When both are zero the builder stays empty and "-" is shown.
        if (p > 0)
            disciplineStatuse.append("${context!!.getString(R.string.P_point)} ${p} ")
        if (n > 0)
            disciplineStatuse.append("   ${context!!.getString(R.string.N_point)} ${n}")
        if (disciplineStatuse.isNotEmpty()) {
            discipline.text = disciplineStatuse

        } else
            discipline.text = "-"
        stname.text = selectedStudent.firstName + " " + selectedStudent.lastName
        absents.text = "غیبت ها : " + selectedStudent.absnets
        // An average of 0 shows the label with no value. Otherwise, a descriptive schedule maps
        // the number through `scoreToDescriptive` to an index into `descriptive_score`, and any
        // other schedule shows the raw number.
        if (selectedStudent.avg == 0)
            avg.text = "میانگین نمرات : "
        else {
            if (selectedSchedule!!.sc_IsDescriptive)
                avg.text =
                    "میانگین نمرات : " + descriptive_score[scoreToDescriptive(selectedStudent.avg)]
            else
                avg.text = "میانگین نمرات : " + selectedStudent.avg
        }
        hm.text = "عدم انجام تکلیف : " + selectedStudent.hms
        val date: String
        // A `lastLog` equal to `PersianDate(0)` is treated as never having logged in, and
        // `haventApp` is shown. Otherwise the text combines the day name, day, month name, year
        // modulo 100 (1402 gives 2) and hour:minute.
        date = if (selectedStudent.lastLog.compareTo(PersianDate(0)) != 0)
            "آخرین بازدید در " +
                    selectedStudent.lastLog.dayName() + " " +
                    selectedStudent.lastLog.shDay + " " +
                    selectedStudent.lastLog.monthName() + " " +
                    selectedStudent.lastLog.shYear % 100 + " " +
                    "ساعت ${selectedStudent.lastLog.hour}:${selectedStudent.lastLog.minute} "


        else
            getString(R.string.haventApp)
        lastLog.text = date

        // Starts the activity from the view's context, then dismisses so the dialog does not stay
        // open beneath the new screen.
        eduStatuse.setOnClickListener {
            view.context.startActivity(
                Intent(
                    view.context,
                    edu_state_Activity::class.java
                )
            )
            dismiss()
        }
        sendMessage.setOnClickListener {

            // selectedChat must be set before Messaging_Activity starts. The student's ID becomes
            // the chat username, and isChannel is false.
            selectedChat = Chat().apply {
                device = selectedStudent.device
                personFirstName = selectedStudent.firstName
                personLastName = selectedStudent.lastName
                pakage = "ir.cyleto.samstudent"
                username = selectedStudent.studentID
                isChannel = false
            }

            // Unlike the education button, this action leaves the dialog open after launching the
            // chat.
            startActivity(Intent(context, Messaging_Activity::class.java))
        }
        cancel.setOnClickListener { dismiss() }
        return view
    }

}
