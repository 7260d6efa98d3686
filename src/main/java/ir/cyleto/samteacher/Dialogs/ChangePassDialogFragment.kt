/*
 * Shows a password-change dialog for the teacher and, once the server accepts the change, sends
 * the user back to the login screen. newInstance stores an optional current password in the
 * fragment arguments. onCreateView fills the form from that argument and wires the confirm button
 * to check the three fields before it calls changePassword. changePassword sends the teacher's id
 * and both passwords in one GET request and reads the integer "i" from the JSON reply. Form
 * validation and the network reply both write their messages into the shared error view.
 */
package ir.cyleto.samteacher.Dialogs

import ir.cyleto.samteacher.models.BASE_PUBLIC_URL
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.samteacher.LoginActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.teacher

import org.jetbrains.anko.defaultSharedPreferences
import org.json.JSONObject

class ChangePassDialogFragment : androidx.fragment.app.DialogFragment() {


    lateinit var pDialog: ProgressDialog
    /**
     * Assigned in onCreateView, then written by both the confirm-click validation and the response
     * listener in changePassword, so it must be set before any request is sent.
     */
    lateinit var error: TextView

    companion object {

        /**
         * Arguments survive fragment re-creation, so the value stored here under "pass" is read
         * back in onCreateView.
         */
        fun newInstance(pass: String): ChangePassDialogFragment {

            val f = ChangePassDialogFragment()
            // Supply the current password as an argument.
            val args = Bundle()
            args.putString("pass", pass)
            f.arguments = args

            return f
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val root = inflater.inflate(R.layout.change_password_dialoge, container, false)

        val confirmButtom = root.findViewById<Button>(R.id.cpd_confirm)
        val cancellButtom = root.findViewById<Button>(R.id.cpd_cancell)

        val current = root.findViewById<EditText>(R.id.cpd_current)
        val newpass = root.findViewById<EditText>(R.id.cpd_new)
        val repeate = root.findViewById<EditText>(R.id.cpd_repeate)


        val changeyourpass = root.findViewById<TextView>(R.id.cpd_changeYourPass)

        error = root.findViewById<TextView>(R.id.cpd_Error)

        // With no arguments, the safe call yields null, and the field simply stays empty; any
        // exception is swallowed so the dialog still opens.
        try { current.setText(arguments?.getString("pass")) } catch (ex: Exception) { }

        // A supplied password means the user is not asked for it: for example, newInstance("abc")
        // hides the field but it still holds "abc", so the check below passes and "abc" is sent as
        // oldPass.
        if (current.length() > 0) {
            current.visibility = View.GONE
            changeyourpass.visibility = View.VISIBLE
        }


        cancellButtom.setOnClickListener {
            dismiss()
        }

        confirmButtom.setOnClickListener {

            // The first failing check writes its message and returns. Any empty field gives
            // enterPass, a mismatch gives equalPass, and only a fully valid form reaches the
            // network.
            if (current.length() > 0) {
                if (newpass.length() > 0) {
                    if (repeate.length() > 0) {
                        // Exact string equality, so "abc" and "abc " count as different.
                        if (newpass.text.toString() == repeate.text.toString()) {


                            changePassword(teacher.te_ID, current.text.toString(), newpass.text.toString())

                        } else {
                            error.setText(getString(R.string.equalPass))
                            return@setOnClickListener
                        }
                    } else {
                        error.setText(getString(R.string.enterPass))
                        return@setOnClickListener
                    }
                } else {
                    error.setText(getString(R.string.enterPass))
                    return@setOnClickListener
                }
            } else {
                error.setText(getString(R.string.enterPass))
                return@setOnClickListener
            }


        }



        return root
    }

    /**
     * Each value goes through Uri.encode, so characters such as "&", "=" or spaces cannot split
     * the query string.
     */
    fun changePassword(userName: String, oldPass: String, newPass: String) {
        val queue = Volley.newRequestQueue(context)
        val Url = "${BASE_PUBLIC_URL}changepass.php?u=${Uri.encode(userName)}&op=${Uri.encode(oldPass)}&np=${Uri.encode(newPass)}"
        val changeRequest = StringRequest(
            Request.Method.GET, Url,
            Response.Listener { response ->
                try {
                    val jsonObj: JSONObject = JSONObject(response)
                    val status: Int = jsonObj.getInt("i")
                    // A status of 0 means the change was refused; the dialog stays open so the
                    // user can retry, and any other value is treated as success.
                    if (status == 0) {
                        Toast.makeText(context, getString(R.string.passError), Toast.LENGTH_LONG).show()
                        error.setText(getString(R.string.passError))
                    } else {
                        dismiss()
                        // The saved "pass" preference is removed before LoginActivity starts;
                        // finishAffinity then closes this activity and the ones below it with the
                        // same affinity, so Back cannot return to them.
                        context!!.defaultSharedPreferences.edit().remove("pass").apply()
                        val intent = Intent(context, LoginActivity::class.java)
                        context!!.startActivity(intent)
                        activity!!.finishAffinity()
                    }
                } catch (ex: Exception) {
                    // A reply that is not JSON or has no "i" ends up here and is reported as a
                    // connection error.
                    error.setText(getString(R.string.connectionError))
                }
            },
            Response.ErrorListener { })
        queue.add(changeRequest)
    }
}
