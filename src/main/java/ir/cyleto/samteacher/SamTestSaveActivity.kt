/*
 * Lets a teacher set the name, description, duration, schedule and taking classes of the shared
 * selectedSamTest, then sends it to the server. onCreate first gathers into allClasses the
 * classrooms scheduled for the selected question chain. showTestInfo then fills the form, with the
 * current time for a new test or with stored values for one with a positive id, and only after
 * that are the listeners attached. Pickers and dialogs change startDate, finishDate,
 * selectedClasses and the duration SeekBar. The confirm button checks these, copies them into
 * selectedSamTest and passes its params to retSendTest, which finishes with RESULT_OK when the
 * reply carries a positive testID.
 */
package ir.cyleto.samteacher

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import ir.cyleto.samteacher.models.ClassRoom
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.questionsList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.selectedSamTest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import com.mohamadamin.persianmaterialdatetimepicker.date.DatePickerDialog
import com.mohamadamin.persianmaterialdatetimepicker.time.TimePickerDialog

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import saman.zamani.persiandate.PersianDate

class SamTestSaveActivity : AppCompatActivity() {
    /**
     * Display labels kept in step with allClasses by index, so a row position in the class dialog
     * maps straight to an allClasses entry.
     */
    var classesNames = ArrayList<String>()
    /**
     * Distinct classrooms, by cl_ID, that have a schedule in the selected chain; filled once in
     * onCreate before showTestInfo reads it.
     */
    var allClasses = ArrayList<ClassRoom>()
    /**
     * Classes chosen to take the test; joined into testersID on confirm and rebuilt from it when
     * an existing online test is loaded.
     */
    var selectedClasses = ArrayList<ClassRoom>()
    /**
     * startDate and finishDate are changed in place by the date and time pickers, each keeping the
     * part the other picker doesn't set; showTestInfo replaces both objects.
     */
    var startDate = PersianDate()
    var finishDate = PersianDate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sam_test_save_layout)

        // A classroom is added only the first time its cl_ID appears, and only from schedules
        // whose le_ID matches the selected chain; two schedules for class 5 in the chain give one
        // entry.
        for (sch in scheduleList) {
            if (allClasses.filter { it.cl_ID == sch.classRoom.cl_ID }.isEmpty() && sch.le_ID == questionsList.selectedChain.id) {
                allClasses.add(sch.classRoom)
            }
        }

        for (classRoom in allClasses) {
            classesNames.add("دانش آموزان کلاس  ${classRoom.cl_Name}")
        }


        // Must run after allClasses is built, because loading an existing test looks up its stored
        // class IDs there; it may also finish the activity when no questions are selected.
        showTestInfo()


        findViewById<LinearLayout>(R.id.std_editTesters).setOnClickListener {
            val listView = ListView(this)
            listView.adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, classesNames)
            listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
            // What cancel puts back.
            val before = ArrayList(selectedClasses)

            // Pre-checks the rows of classes already chosen; a chosen class with no row in
            // allClasses stays selected but can't be unchecked here.
            for (selected in selectedClasses) {
                val index = allClasses.indexOfLast { it.cl_ID == selected.cl_ID }
                if (index >= 0) {
                    listView.setItemChecked(index, true)
                }
            }

            // Each click mirrors the row's new checked state into selectedClasses, adding on check
            // and removing every entry with that cl_ID on uncheck, so toggling leaves no
            // duplicates.
            listView.setOnItemClickListener { parent, view, position, id ->
                if (listView.isItemChecked(position)) {
                    selectedClasses.add(allClasses[position])
                } else
                    selectedClasses.removeAll { it.cl_ID == allClasses[position].cl_ID }
            }

            AlertDialog.Builder(this)
                .setTitle("کلاس هایی را که میخواهید عضو کانال باشند انتخاب کنید")
                .setPositiveButton("باشه") { dialog, which ->
                    showTesters()
                    // Only the positive button refreshes the testers label; the other two paths
                    // put back the copy taken when the dialog opened.
                    dialog.dismiss()
                }
                .setNegativeButton("انصراف") { dialog, which ->
                    selectedClasses = before
                    dialog.dismiss()
                }.setOnCancelListener { selectedClasses = before }.setView(listView).create().show()
        }

        findViewById<TextView>(R.id.std_startDate).setOnClickListener {
            // The picker uses zero-based months while shMonth is one-based, hence -1 going in and
            // +1 coming out; picking the third month gives monthOfYear 2 and shMonth 3. The hour,
            // minute and second already in startDate are kept.
            val dpd = DatePickerDialog.newInstance(
                { view, year, monthOfYear, dayOfMonth ->
                    startDate.initJalaliDate(year, monthOfYear + 1, dayOfMonth, startDate.hour, startDate.minute, startDate.second)
                    findViewById<TextView>(R.id.std_startDate).text = "${startDate.shDay}/${startDate.monthName()}/${startDate.shYear}"
                },
                startDate.shYear,
                startDate.shMonth - 1,
                startDate.shDay
            )

            dpd.setThemeDark(true)
            dpd.show(fragmentManager, "tpd")
        }


        findViewById<TextView>(R.id.std_finishDate).setOnClickListener {
            // Works like the start-date picker, applied to finishDate.
            val dpd = DatePickerDialog.newInstance(
                { view, year, monthOfYear, dayOfMonth ->
                    finishDate.initJalaliDate(year, monthOfYear + 1, dayOfMonth, finishDate.hour, finishDate.minute, finishDate.second)
                    findViewById<TextView>(R.id.std_finishDate).text = "${finishDate.shDay}/${finishDate.monthName()}/${finishDate.shYear}"
                },
                finishDate.shYear,
                finishDate.shMonth - 1,
                finishDate.shDay
            )

            dpd.setThemeDark(true)
            dpd.show(fragmentManager, "tpd")
        }


        findViewById<TextView>(R.id.std_startTime).setOnClickListener {
            // Keeps the date part of startDate and resets seconds to zero; the label puts the
            // minute before the hour.
            val dpd = TimePickerDialog.newInstance(
                { view, hourOfDay, minute ->
                    startDate.initJalaliDate(startDate.shYear, startDate.shMonth, startDate.shDay, hourOfDay, minute, 0)
                    findViewById<TextView>(R.id.std_startTime).text = "ساعت $minute : $hourOfDay"
                },
                startDate.hour,
                startDate.minute,
                true
            )

            dpd.setThemeDark(true)
            dpd.show(fragmentManager, "tpd")
        }

        findViewById<TextView>(R.id.std_finishTime).setOnClickListener {
            // Works like the start-time picker, applied to finishDate.
            val dpd = TimePickerDialog.newInstance(
                { view, hourOfDay, minute ->
                    finishDate.initJalaliDate(finishDate.shYear, finishDate.shMonth, finishDate.shDay, hourOfDay, minute, 0)
                    findViewById<TextView>(R.id.std_finishTime).text = "ساعت $minute : $hourOfDay"
                },
                finishDate.hour,
                finishDate.minute,
                true
            )

            dpd.setThemeDark(true)
            dpd.show(fragmentManager, "tpd")
        }


        // نمایش دیالوگ انتخاب زمان
        findViewById<TextView>(R.id.std_testTime).setOnClickListener {

            // Durations range from 1 to 300 minutes; confirming writes the value into the duration
            // SeekBar, whose change listener then updates the duration label.
            val numberPicker = NumberPicker(this)
            numberPicker.maxValue = 300
            numberPicker.minValue = 1
            numberPicker.background = resources.getDrawable(R.drawable.number_picker_bg)

            val params = ViewGroup.LayoutParams(50,50)
            numberPicker.layoutParams = params


            val seekBar = findViewById<SeekBar>(R.id.std_timeSeekBar)
            numberPicker.value = seekBar.progress

            AlertDialog.Builder(this)
                .setTitle("تعیین مدت آزمون")
                .setPositiveButton("باشه") { dialog, which ->
                    seekBar.progress = numberPicker.value
                }
                .setNegativeButton("انصراف") { dialog, which ->
                    dialog.dismiss()
                }.setView(numberPicker).create().show()

        }

        // بررسی چک باکس آنلاین بودن آزمون
        findViewById<CheckBox>(R.id.std_isOnline).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Finish date, description, testers and negative-point option apply only to online
                // tests, so they show only while the box is checked; showTestInfo repeats this for
                // a loaded test because this listener isn't attached when it sets the box.
                findViewById<LinearLayout>(R.id.std_finishDateLay).visibility = View.VISIBLE
                findViewById<TextView>(R.id.std_onlineDescription).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.std_testersLay).visibility = View.VISIBLE
                findViewById<CheckBox>(R.id.std_hasNegativePoint).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.std_finishDateLay).visibility = View.GONE
                findViewById<TextView>(R.id.std_onlineDescription).visibility = View.GONE
                findViewById<LinearLayout>(R.id.std_testersLay).visibility = View.GONE
                findViewById<CheckBox>(R.id.std_hasNegativePoint).visibility = View.GONE
            }
        }


        // سیک بار
        findViewById<SeekBar>(R.id.std_timeSeekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Keeps the duration label in step with the SeekBar, including changes made
                // through the number picker dialog.
                findViewById<TextView>(R.id.std_testTime).text = "$progress دقیقه"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {

            }
        })


        findViewById<Button>(R.id.std_confirm).setOnClickListener {

            // Checks run in order and only the first failing one writes its message; the class and
            // date-range checks apply only to online tests, and a zero duration is always
            // rejected.
            if (findViewById<EditText>(R.id.std_testName).text.isEmpty())
                findViewById<TextView>(R.id.std_Error).text = "برای آزمون یک نام انتخاب کنید"
            else if (findViewById<CheckBox>(R.id.std_isOnline).isChecked && selectedClasses.isEmpty())
                findViewById<TextView>(R.id.std_Error).text = "کلاس هایی که باید در آزمون شرکت کنند را مشخص کنید"
            else if (findViewById<CheckBox>(R.id.std_isOnline).isChecked && startDate >= finishDate)
                findViewById<TextView>(R.id.std_Error).text = "محدوده زمانی برگزاری آزمون به درستی مشخص نشده است."
            else if (findViewById<SeekBar>(R.id.std_timeSeekBar).progress == 0)
                findViewById<TextView>(R.id.std_Error).text = "مدت آزمون را مشخص کنید."
            else {
                selectedSamTest.name = findViewById<EditText>(R.id.std_testName).text.toString()
                selectedSamTest.testDescripte = findViewById<EditText>(R.id.std_testDescripte).text.toString()
                selectedSamTest.testTime = findViewById<SeekBar>(R.id.std_timeSeekBar).progress
                // Dates are stored as Date.toString() text; finishDate is stored even for an
                // offline test.
                selectedSamTest.startDateOfTest = startDate.toDate().toString()
                selectedSamTest.finishDateOfTest = finishDate.toDate().toString()

                // Both flags are sent as 1 or 0.
                if (findViewById<CheckBox>(R.id.std_hasNegativePoint).isChecked)
                    selectedSamTest.hasNegativePoint = 1
                else
                    selectedSamTest.hasNegativePoint = 0
                if (findViewById<CheckBox>(R.id.std_isOnline).isChecked)
                    selectedSamTest.isOnline = 1
                else
                    selectedSamTest.isOnline = 0

                // Joins class IDs with "-" and no trailing separator, so IDs 4, 7 and 9 give
                // "4-7-9"; no selection gives an empty string.
                val classesIDList = StringBuilder()
                selectedClasses.forEachIndexed { index, classRoom ->
                    if (index == selectedClasses.size - 1)
                        classesIDList.append(classRoom.cl_ID)
                    else
                        classesIDList.append("${classRoom.cl_ID}-")
                }
                selectedSamTest.testersID = classesIDList.toString()

                // The request is asynchronous; the activity stays open until its callback decides.
                retSendTest(selectedSamTest.toParams())
            }
        }


        findViewById<Button>(R.id.std_cancell).setOnClickListener {
            finish()
        }

    }

    /**
     * Writes one line per selected class, or the noMember string when none is selected.
     */
    fun showTesters() {
        val stBuilder = StringBuilder()
        for (classRoom in selectedClasses) {
            stBuilder.append("دانش آموزان کلاس  ${classRoom.cl_Name} \n")
        }

        if (stBuilder.isNotEmpty())
            findViewById<TextView>(R.id.std_testers).text = stBuilder.toString()
        else
            findViewById<TextView>(R.id.std_testers).text = getString(R.string.noMember)
    }

    private fun showTestInfo() {
        // With no questions the form isn't filled: a toast is shown and the activity finishes.
        if (selectedSamTest.questions.isNotEmpty()) {
            val questionsCount = getString(R.string.SelectedQuestionsCount) + " : " + selectedSamTest.questions.size + " سوال  "
            // Integer division truncates the average, which then indexes the questionLevel string
            // array; levels 1, 2 and 2 give 5 / 3 = 1.
            val averageLevel = selectedSamTest.questions.sumBy { it.questionLevel } / selectedSamTest.questions.size
            val levelString = getString(R.string.samTestLevel) + " : " + resources.getStringArray(R.array.questionLevel)[averageLevel]
            this.findViewById<TextView>(R.id.std_details).text = "$questionsCount\n$levelString"

            // A new test starts and finishes at the current time, so an online one fails the date
            // check until its finish is moved later.
            startDate = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)
            finishDate = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)

            // A positive id marks a test loaded for editing; its stored dates are parsed with the
            // yyyy-MM-dd HH:mm:ss pattern.
            if (selectedSamTest.id > 0) {
                startDate = PersianDate(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(selectedSamTest.startDateOfTest))
                finishDate = PersianDate(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(selectedSamTest.finishDateOfTest))
                findViewById<EditText>(R.id.std_testName).setText(selectedSamTest.name)
                findViewById<EditText>(R.id.std_testDescripte).setText(selectedSamTest.testDescripte)
                findViewById<CheckBox>(R.id.std_isOnline).isChecked = selectedSamTest.isOnline == 1
                if (findViewById<CheckBox>(R.id.std_isOnline).isChecked) {
                    findViewById<LinearLayout>(R.id.std_finishDateLay).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.std_onlineDescription).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.std_testersLay).visibility = View.VISIBLE
                    findViewById<CheckBox>(R.id.std_hasNegativePoint).visibility = View.VISIBLE

                    // Splits the stored "-"-joined IDs; empty pieces, such as the one piece from
                    // an empty string, are skipped.
                    for (classId in selectedSamTest.testersID.split("-")) {
                        if (classId.isNotEmpty())
                            // A stored class ID with no schedule in the selected chain is left out.
                            allClasses.lastOrNull { it.cl_ID == classId.toInt() }?.let { selectedClasses.add(it) }
                    }
                    showTesters()
                }
                findViewById<CheckBox>(R.id.std_hasNegativePoint).isChecked = selectedSamTest.hasNegativePoint == 1
                findViewById<SeekBar>(R.id.std_timeSeekBar).progress = selectedSamTest.testTime
            }
            // The SeekBar listener isn't attached yet when this runs, so the duration label is
            // written here rather than by onProgressChanged.
            findViewById<TextView>(R.id.std_testTime).text = "${findViewById<SeekBar>(R.id.std_timeSeekBar).progress} دقیقه "
            findViewById<TextView>(R.id.std_startDate).text = "${startDate.shDay}/${startDate.monthName()}/${startDate.shYear}"
            findViewById<TextView>(R.id.std_startTime).text = "ساعت ${startDate.minute} : ${startDate.hour}"
            findViewById<TextView>(R.id.std_finishDate).text = "${finishDate.shDay}/${finishDate.monthName()}/${finishDate.shYear}"
            findViewById<TextView>(R.id.std_finishTime).text = "ساعت ${finishDate.minute} : ${finishDate.hour}"
        } else {
            Toast.makeText(this, "برای این آزمون سوالی انتخاب نشده است.", Toast.LENGTH_LONG).show()
            this.finish()
        }
    }

    /**
     * Hides the confirm button and shows the progress bar while the request is pending; every
     * callback path puts them back.
     */
    private fun retSendTest(param: JSONObject) {
        findViewById<Button>(R.id.std_confirm).visibility = View.GONE
        findViewById<ProgressBar>(R.id.std_progressBar).visibility = View.VISIBLE

        val apiInterface = client.create(APIInterface::class.java)
        val call = apiInterface.addNewTest(param.toString())

        Log.e("param", param.toString())

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    // Reads testID from the JSON body; above zero counts as saved, anything else
                    // shows an error toast and leaves the form open.
                    val responseJson = JSONObject(response.body()!!)
                    if (responseJson.getInt("testID") > 0) {
                        Toast.makeText(this@SamTestSaveActivity, "آزمون با موفقیت ثبت شد", Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else
                        Toast.makeText(this@SamTestSaveActivity, "خطایی در ثبت آزمون رخ داده است. لطفا دوباره تلاش کنید", Toast.LENGTH_LONG).show()
                }
                // Runs on every response, including an unsuccessful HTTP status, which shows no
                // message, and also after finish on success.
                findViewById<Button>(R.id.std_confirm).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.std_progressBar).visibility = View.GONE

            }

            // On a network failure the toast includes the throwable's message and
            // ConnectionErrorActivity opens over this one, with the form restored underneath.
            override fun onFailure(call: Call<String>, t: Throwable) {
                Toast.makeText(this@SamTestSaveActivity, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                startActivity(Intent(this@SamTestSaveActivity, ConnectionErrorActivity::class.java))
                findViewById<Button>(R.id.std_confirm).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.std_progressBar).visibility = View.GONE
            }
        })

    }
}
