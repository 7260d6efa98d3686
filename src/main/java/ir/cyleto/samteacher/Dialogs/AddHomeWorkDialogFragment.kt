/*
 * Shows a dialog for creating or editing a homework entry, either as a class homework or, when
 * built with isOnline true, as an online homework with an optional picked image. onCreateView
 * builds the lesson spinner from the shared scheduleList, fills the form from the shared
 * selectedHM when its ID is positive, and wires the buttons. The register button builds newHM and
 * posts it through one of two Retrofit calls. A successful save sets result before dismissing, so
 * onDismiss can clear selectedHM and report code 2 to the hosting activity. A picked image arrives
 * in onActivityResult and is held as a Base64 string until the online send.
 */
package ir.cyleto.samteacher.Dialogs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog

import ir.cyleto.samteacher.APIInterface
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.homeWorksList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedChat
import ir.cyleto.samteacher.models.selectedHM
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.SELECT_IMAGE_CODE
import ir.cyleto.samteacher.models.HomeWorks
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.Schedule

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone

import kotlinx.android.synthetic.main.add_homwork_dialog_layout.view.*

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import saman.zamani.persiandate.PersianDate

class AddHomeWorkDialogFragment : DialogFragment() {
    private lateinit var descripte: TextView
    private lateinit var error: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var buttonsLay: LinearLayout
    private lateinit var imageHM: ImageView
    /**
     * Read from the fragment arguments in onCreateView; it picks both the spinner contents and
     * which endpoint register uses.
     */
    var isOnline = false
    private val classLessonNames = ArrayList<String>()
    /**
     * Deduplicated schedules in the same order as classLessonNames, so a spinner position is also
     * an index here.
     */
    var schedules = ArrayList<Schedule>()
    /**
     * Hosting activity, cast in onAttach; onDismiss calls it after a successful save.
     */
    lateinit var classTabTargetInterface:IExamHomeworkReturnDialog
    /**
     * Last homework built by the register button; the response callbacks read it to update
     * homeWorksList or to store the server ID.
     */
    var newHM: HomeWorks = HomeWorks()
    /**
     * Base64 JPEG of the picked image; while empty, the online send puts an empty filename and no
     * file.
     */
    var imageString = ""
    /**
     * Set to true only after a successful save, just before dismiss(), so onDismiss knows whether
     * to notify the host.
     */
    var result = false

    companion object {
        /**
         * The flag goes into the arguments Bundle so that it is still there when the framework
         * recreates the fragment.
         */
        fun newInstance(isOnline:Boolean): AddHomeWorkDialogFragment {
            val f = AddHomeWorkDialogFragment()
            val args = Bundle()
            args.putBoolean("isOnline", isOnline)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Resets the shared selection so the next dialog opens in create mode.
        selectedHM = HomeWorks()
        if (result) classTabTargetInterface.onReturnDialog(2)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Visit date, defaulting to today; edit mode replaces it and the date picker changes it.
        var pd: PersianDate = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)
        val v = inflater.inflate(R.layout.add_homwork_dialog_layout, container, false)
        descripte = v.nhm_desc
        error = v.nhm_error
        imageHM = v.nhm_hmImage
        progressBar = v.nhm_progressBar
        buttonsLay = v.nhm_buttonsLay
        val time = v.nhm_regDate
        val reg = v.nhm_register
        val cancel = v.nhm_Cancel
        val hmName = v.nhm_hmNames
        val scheduleSpinner = v.nhm_classLesson
        val page = v.nhm_page
        val titleHM = v.nhm_title
        val selectLesTitle = v.nhm_selectClassLesson
        val addHM = v.nhm_addHM
        val pickImage = v.nhm_pickImage
        val imageLay = v.nhm_imageLay


        isOnline = arguments!!.getBoolean("isOnline", false)

        if (!isOnline) {
            // one entry per lesson and class of the selected school
            for (schedule in scheduleList) {
                // Only schedules from the same school as selectedSchedule are offered.
                if (selectedSchedule!!.classRoom.sc_ID == schedule.classRoom.sc_ID) {
                    // Entries sharing a lesson and class collapse to the first one seen, e.g. two
                    // entries with le_ID 4 and cl_ID 9 give one spinner row.
                    val temp = schedules.filter { it -> schedule.le_ID == it.le_ID && schedule.classRoom.cl_ID == it.classRoom.cl_ID }
                    if (temp.size == 0)
                        schedules.add(schedule)
                }
            }
            // classLessonNames runs parallel to schedules, so the spinner position indexes
            // schedules directly when registering.
            for (schedule in schedules) classLessonNames.add(schedule.le_Name + " " + getString(R.string._class) + " " + schedule.classRoom.cl_Name)
            scheduleSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, classLessonNames)
            // Preselects the row matching selectedSchedule's lesson and class.
            val index = schedules.indexOfLast { it.le_ID == selectedSchedule!!.le_ID && it.classRoom.cl_ID == selectedSchedule!!.classRoom.cl_ID }
            scheduleSpinner.setSelection(index)

            // A positive HW_ID means editing an existing homework, so its visit date and text are
            // loaded.
            if (selectedHM!!.HW_ID > 0) {
                pd = selectedHM!!.HW_VisitDate
                descripte.text = selectedHM!!.HW_Descripte
            }

        } else {
            imageLay.visibility = View.VISIBLE
            titleHM.text = getString(R.string.onlineHM)
            selectLesTitle.text = getString(R.string.selectLesson)
            // one entry per lesson
            for (schedule in scheduleList) {
                // Online mode ignores class and school, so each le_ID appears once, labelled with
                // its grade.
                val temp = schedules.filter { it -> schedule.le_ID == it.le_ID }
                if (temp.size == 0)
                    schedules.add(schedule)
            }
            for (schedule in schedules) classLessonNames.add(schedule.le_Name + " " + schedule.gradeName)
            scheduleSpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, classLessonNames)
        }

        time.text = getString(R.string.visitdate) + " : " + pd.dayName() + "  " + pd.shDay + "/" + pd.monthName() + "/" + pd.shYear

        // Appends the chosen homework name and the page text to the description, and only when a
        // page has been entered.
        addHM.setOnClickListener { if (page.text.isNotEmpty()) descripte.text = descripte.text.toString() + " " + hmName.selectedItem + " صفحه " + page.text + " ," }
        cancel.setOnClickListener { dismiss() }
        reg.setOnClickListener {
            // An empty description shows the error text and sends nothing.
            if (descripte.text.isEmpty())
                { error.visibility = View.VISIBLE
                    error.text = "شرح تکلیف را بنویسید"
                }
            else {
                val sIndex=scheduleSpinner.selectedItemPosition
                // Works because schedules and the spinner labels were filled in the same order.
                val sch = schedules[sIndex]
                // The ID stays 0 for a new homework or keeps the edited one's ID; the current time
                // goes in as the registration date and pd as the visit date.
                newHM = HomeWorks(selectedHM!!.HW_ID, sch.classRoom.cl_ID, sch.le_ID, descripte.text.toString(), PersianDate(Calendar.getInstance(TimeZone.getDefault()).time), pd, false)
                if (isOnline) retsendOnlineHomeWork(newHM.toParams())
                else retsendHomeWork(newHM.toParams())
            }
        }
        time.setOnClickListener {
            DatePickerDialog.newInstance(DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
                pd.initJalaliDate(year, monthOfYear + 1, dayOfMonth)
                time.text = getString(R.string.visitdate) + " : " + pd.shDay + "/" + pd.monthName() + "/" + pd.shYear
            }, pd.shYear, pd.shMonth - 1, pd.shDay).apply {
                isThemeDark=true
            }.show(activity!!.fragmentManager, "tpd")
        }
        pickImage.setOnClickListener {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_PICK
            // The result comes back in onActivityResult under SELECT_IMAGE_CODE.
            startActivityForResult(intent, SELECT_IMAGE_CODE)
        }
        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or missing data leaves the current image and imageString unchanged.
        if (requestCode == SELECT_IMAGE_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val bitm = MediaStore.Images.Media.getBitmap(context!!.contentResolver, data.data)
            val bao = ByteArrayOutputStream()
            // The picked bitmap is compressed to JPEG at quality 20 and decoded again, so both
            // preview and upload start from this lower quality copy.
            bitm.compress(Bitmap.CompressFormat.JPEG, 20, bao)
            val bb = bao.toByteArray()
            val i = ByteArrayInputStream(bb)
            val b = BitmapFactory.decodeStream(i)
            // Only the preview is cut to a 256 by 256 thumbnail; the upload uses the full size
            // decoded bitmap b.
            val newImage = ThumbnailUtils.extractThumbnail(b, 256, 256)
            imageHM.setImageBitmap(newImage)
            imageString = imgToString(b)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host does not implement the interface, the cast exception is caught and
            // classTabTargetInterface stays unset.
            classTabTargetInterface = context as IExamHomeworkReturnDialog
        } catch (e: Exception) {
        }
    }

    /**
     * Posts a class homework, hiding the buttons behind the progress bar until a response or
     * failure arrives.
     */
    private fun retsendHomeWork(param: JSONObject) {
        buttonsLay.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val apiService = client.create(APIInterface::class.java)
        val call = apiService.addNewHomework(param.toString())
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    try {
                        // A nonzero ID means an edit, so the matching entry in homeWorksList is
                        // replaced in place.
                        if (newHM.HW_ID != 0) {
                            val i = homeWorksList.indexOfLast { it.HW_ID == newHM.HW_ID }
                            homeWorksList[i] = newHM
                        }
                        else {
                            // For a new homework the server's JSON reply carries the new ID under
                            // "id", which is stored before the item is appended.
                            newHM.HW_ID = JSONObject(response.body()!!).getInt("id")
                            homeWorksList.add( newHM)
                        }
                        // The list keeps the saved homework even when the dialog was closed meanwhile.
                        if (isAdded) Toast.makeText(context, R.string.newHomeworkAdded,Toast.LENGTH_LONG).show()
                        // result must be true before dismiss(), because onDismiss reads it to
                        // decide whether to notify the host.
                        result=true
                        this@AddHomeWorkDialogFragment.dismiss()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
                    }
                }
                // Runs for any response, so an unsuccessful status code simply re-enables the
                // buttons with no message.
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
            override fun onFailure(call: Call<String>, t: Throwable) {
                // A failure that lands after the dialog was closed is let go.
                if (!isAdded) return
                Toast.makeText(context, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                // Besides the toast, a connection failure opens ConnectionErrorActivity.
                context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        })
    }


    /**
     * Posts an online homework with the sender from selectedChat and, when an image was picked,
     * its file name and Base64 data.
     */
    private fun retsendOnlineHomeWork(param: JSONObject) {
        buttonsLay.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val apiService = client.create(APIInterface::class.java)
        param.put("sender", selectedChat.id)
        if (imageString.isNotEmpty()) {
            // file name is the sender id plus the current Persian date and time
            val date = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)
            // Date and time fields are joined with no separator or padding, so month 1 and day 12
            // both end up in the digits 112.
            val newName = selectedChat.id.toString() + "(" + date.shYear + date.shMonth + date.shDay + date.hour + date.minute + date.second + ").jpg"
            param.put("filename", newName)
            param.put("file", imageString)
        } else
            param.put("filename", "")
        val call = apiService.addNewOnlineHomework(param.toString())

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    try {
                        // The server reports success with a positive messageID; zero or less shows
                        // the sending error and keeps the dialog open.
                        val result=JSONObject(response.body()!!).getInt("messageID")
                        if (result > 0) {
                            if (isAdded) Toast.makeText(context, R.string.newHomeworkAdded,Toast.LENGTH_LONG).show()
                            this@AddHomeWorkDialogFragment.result=true
                            this@AddHomeWorkDialogFragment.dismiss()
                        } else {
                            Toast.makeText(context, R.string.sendingMessageError, Toast.LENGTH_LONG).show()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
                    }
                }
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(context, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
                buttonsLay.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
            }
        })
    }


    /**
     * Compresses again to JPEG at quality 20 and encodes with Base64.DEFAULT, which inserts line
     * breaks into the string.
     */
    private fun imgToString(bm: Bitmap): String {

        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 20, baos)
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
    }

}
