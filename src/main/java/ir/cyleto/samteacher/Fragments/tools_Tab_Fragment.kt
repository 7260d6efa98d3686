/*
 * Builds the tools tab, whose seven rows each open a screen, show the change-password dialog or
 * start a logout. Logout asks for confirmation first. It then either switches to the
 * highest-numbered stored account through Splash_Activity, or clears the saved user and password
 * and opens LoginActivity. Both logout paths cast the context to Home and call finishAffinity
 * before starting the next activity, so the fragment must be hosted by a Home activity.
 */
package ir.cyleto.samteacher.Fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import ir.cyleto.samteacher.Dialogs.ChangePassDialogFragment
import ir.cyleto.samteacher.Home
import ir.cyleto.samteacher.LoginActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.SamQActivity
import ir.cyleto.samteacher.ScoreLists_Activity
import ir.cyleto.samteacher.SendStudentsList_Activity
import ir.cyleto.samteacher.SendTeachersList_Activity
import ir.cyleto.samteacher.Send_Schedule_Activity
import ir.cyleto.samteacher.Splash_Activity
import ir.cyleto.samteacher.models.Teacher
import ir.cyleto.samteacher.models.teacher

import org.jetbrains.anko.defaultSharedPreferences

class tools_Tab_Fragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.tools_tab_layout, container, false)

        val changePass = view.findViewById<LinearLayout>(R.id.tt_changePass)
        val sendTeachersList = view.findViewById<LinearLayout>(R.id.tt_sendTeachersList)
        val sendSchedule = view.findViewById<LinearLayout>(R.id.tt_sendSchedule)
        val sendStudentsList = view.findViewById<LinearLayout>(R.id.tt_sendStudentsList)
        val exitAccount = view.findViewById<LinearLayout>(R.id.tt_Exit)
        val viewscoreList = view.findViewById<LinearLayout>(R.id.tt_ScoreLists)
        val samQ = view.findViewById<LinearLayout>(R.id.tt_samQ)


        // context!! throws if the row is tapped while the fragment is detached; the other launch
        // rows share this.
        sendStudentsList.setOnClickListener { context!!.startActivity(Intent(context, SendStudentsList_Activity::class.java)) }
        sendTeachersList.setOnClickListener { context!!.startActivity(Intent(context, SendTeachersList_Activity::class.java)) }
        sendSchedule.setOnClickListener { context!!.startActivity(Intent(context, Send_Schedule_Activity::class.java)) }
        changePass.setOnClickListener {
            val newFragment = ChangePassDialogFragment()
            // fragmentManager!! has the same detached-fragment precondition, and "dialog" is the
            // tag the dialog is added under.
            newFragment.show(fragmentManager!!, "dialog")
        }
        exitAccount.setOnClickListener {

            // The confirmation dialog is built on the host context; nothing is saved or cleared
            // until the positive button is pressed.
            val db = AlertDialog.Builder(context)
            db.setTitle(getString(R.string.logout))
            db.setMessage(getString(R.string.logoutConfirm))
            db.setPositiveButton("بله") { _, _ ->
                // Switch to another stored account if there is one, otherwise clear credentials and go to login
                val accountsNum = context!!.defaultSharedPreferences.getInt("accountsNum", 0)
                // Slots run 1..accountsNum: with three stored accounts Splash_Activity receives slot 3,
                // so the last stored account is opened.
                if (accountsNum > 0) {
                    // The shared teacher is replaced with a blank Teacher before Splash_Activity
                    // loads the other account; the slot it empties leaves the count. "user" and
                    // "pass" go too, so a start after a refused account does not sign this teacher in.
                    teacher = Teacher()
                    val i = Intent(context, Splash_Activity::class.java)
                    i.putExtra("account", accountsNum)
                    // apply updates the in-memory preferences at once, so Splash_Activity sees the
                    // lowered count and the removed credentials even if the disk write is still
                    // pending.
                    context!!.defaultSharedPreferences.edit().putInt("accountsNum", accountsNum - 1).remove("user").remove("pass").apply()
                    (context as Home).finishAffinity()
                    // The fragment's own startActivity is used after finishAffinity, so the next
                    // screen starts as the old task is being closed.
                    startActivity(i)

                }else {
                    // The zero-account path makes two separate edits to drop "pass" and "user";
                    // the account count stays at 0.
                    context!!.defaultSharedPreferences.edit().remove("pass").apply()
                    context!!.defaultSharedPreferences.edit().remove("user").apply()
                    (context as Home).finishAffinity()
                    startActivity(Intent(context, LoginActivity::class.java))
                }
            }
            // The negative button only dismisses, leaving preferences and the shared teacher
            // untouched.
            db.setNegativeButton("خیر") { dialog, _ -> dialog.dismiss() }.create().show()
        }
        viewscoreList.setOnClickListener { context!!.startActivity(Intent(context, ScoreLists_Activity::class.java)) }
        // Unlike the other rows, this one launches through the fragment's startActivity rather
        // than context!!.
        samQ.setOnClickListener { startActivity(Intent(context, SamQActivity::class.java)) }

        return view

    }
}
