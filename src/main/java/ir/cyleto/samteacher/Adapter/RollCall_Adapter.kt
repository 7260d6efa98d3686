/*
 * Shows one row per student from the given list and lays each row out by a RollcallMode: an
 * attendance switch, an absent-only list, a homework switch with a note field, or a selection
 * checkbox. Each holder writes the user's changes straight into shared top-level lists (absentsUN,
 * studentsList, hmResultList, selectedStudents), not back into the adapter. In homework mode,
 * hmResultList must already hold an entry for every student shown. In roll-call mode,
 * selectedSchedule must be set before a switch is tapped.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import ir.cyleto.samteacher.Dialogs.absentsUN
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Absent
import ir.cyleto.samteacher.models.RollcallMode
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.hmResult
import ir.cyleto.samteacher.models.hmResultList
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.selectedStudents
import ir.cyleto.samteacher.models.studentsList

class RollCall_Adapter(private val grad: ArrayList<Students>,private val mode: RollcallMode,private val lm: LinearLayoutManager) : RecyclerView.Adapter<RollCall_Adapter.rollcallHolder>() {



    /**
     * In ABSENTLIST mode only students whose present flag is false are bound, with their switch
     * hidden. Modes not listed here leave the row unbound.
     */
    override fun onBindViewHolder(holder: rollcallHolder, position: Int) {
        val itemGrade = grad[position]

        when(mode) {

            RollcallMode.SELECTSTUDENTS -> {holder.bindSelect(itemGrade)}
            RollcallMode.HOMEWORKVISIT -> {holder.bindHomework(itemGrade)}
            RollcallMode.ROLLCALL ->
                holder.bindRollCall(itemGrade,false)
            RollcallMode.ABSENTLIST -> {
                if(!itemGrade.present)
                    holder.bindRollCall(itemGrade,true)
            }
            else -> {}
        }

    }


    /**
     * Every mode inflates the same layout. The bind methods differ only in which views inside it
     * they show, hide or fill.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): rollcallHolder {
        val inflatedView = parent.inflate(R.layout.rollcall_item_layout, false)
        return rollcallHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return grad.size
    }

    /**
     * Rows are recycled, so each bind method sets the state of every view it uses and replaces its
     * click listeners.
     */
    class rollcallHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
        private var view: View = v
        /**
         * This holds the watcher added by the last bindHomework so the next bind can detach it
         * before reusing the row.
         */
        private var descWatcher: TextWatcher? = null

        init {

            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            Log.d("RecycleView", "CLICK")
        }

        /**
         * The switch reads checked for present. Absence is recorded as its inverse.
         */
        fun bindRollCall(student: Students,absentList:Boolean) {


            view.findViewById<TextView>(R.id.rci_name).text = student.lastName + " " + student.firstName
            view.findViewById<Switch>(R.id.rci_present_switch).isChecked = student.present
            Glide.with(view)
                    .load("${BASE_USER_PIC_URL}"+student.studentID+".jpg")
                    .centerCrop()
                    .placeholder(R.drawable.user)
                    .into(view.findViewById<CircleImageView>(R.id.rci_image))
            if(absentList){
                view.findViewById<Switch>(R.id.rci_present_switch).visibility=View.GONE
            }
            // There is at most one Absent per studentID. For example, turning student 12 off with
            // no entry adds an Absent with isAbsent true. Turning the switch back on updates that
            // same entry to false rather than adding a second one.
            view.findViewById<Switch>(R.id.rci_present_switch).setOnClickListener{
                if (absentsUN.any { it.studentID==student.studentID }){
                    val index=absentsUN.indexOfLast { it.studentID==student.studentID }
                    absentsUN[index].isAbsent = !view.findViewById<Switch>(R.id.rci_present_switch).isChecked
                }else {
                    val newAbsent = Absent()
                    // The time and day come from the currently selected schedule. If
                    // selectedSchedule is null, the !! throws at click time.
                    newAbsent.timeNum = selectedSchedule!!.scd_TimeNum
                    newAbsent.dayNum = selectedSchedule!!.scd_DayNum
                    newAbsent.studentID = student.studentID
                    newAbsent.device = student.device
                    newAbsent.isAbsent = !view.findViewById<Switch>(R.id.rci_present_switch).isChecked
                    absentsUN.add(newAbsent)
                }
                // This mirrors the switch into the shared studentsList entry, found by Students
                // equality, so other screens see the new present flag.
                studentsList[studentsList.lastIndexOf(student)]!!.present=view.findViewById<Switch>(R.id.rci_present_switch).isChecked

            }

        }

        /**
         * The result entry is located by studentID. If no entry matches, indexOfLast gives -1 and
         * the lookups below throw.
         */
        fun bindHomework(student: Students) {


            // The index is found once per bind and captured by both listeners below, so they keep
            // writing to this student's result entry.
            val index=hmResultList.indexOfLast { it.studentID==student.studentID }
            // The old watcher must come off before the text is changed below. Otherwise setText or
            // clear for this student would copy text into the previous student's result through
            // that watcher.
            view.findViewById<EditText>(R.id.rci_desc).removeTextChangedListener(descWatcher)
            view.findViewById<TextView>(R.id.rci_name).text = student.lastName + " " + student.firstName
            view.findViewById<Switch>(R.id.rci_present_switch).textOn="انجام داده"
            view.findViewById<Switch>(R.id.rci_present_switch).textOff="انجام نداده"
            view.findViewById<EditText>(R.id.rci_desc).isFocusableInTouchMode=true
            Glide.with(view)
                    .load("${BASE_USER_PIC_URL}" + student.studentID + ".jpg")
                    .centerCrop()
                    .placeholder(R.drawable.user)
                    .into(view.findViewById<CircleImageView>(R.id.rci_image))

            // A finished homework hides and empties the note. An unfinished one shows the stored
            // description.
            if (hmResultList[index].doHM) {
                view.findViewById<Switch>(R.id.rci_present_switch).isChecked = true
                view.findViewById<EditText>(R.id.rci_desc).visibility = View.GONE
                view.findViewById<EditText>(R.id.rci_desc).text.clear()
            }else{
                view.findViewById<Switch>(R.id.rci_present_switch).isChecked = false
                view.findViewById<EditText>(R.id.rci_desc).visibility = View.VISIBLE
                view.findViewById<EditText>(R.id.rci_desc).setText(hmResultList[index].descripte)
            }

                // Toggling the switch flips doHM and shows the note field only while the homework
                // is marked not done.
                view.findViewById<Switch>(R.id.rci_present_switch).setOnClickListener{
                    view.findViewById<EditText>(R.id.rci_desc).visibility = if(view.findViewById<Switch>(R.id.rci_present_switch).isChecked) View.GONE else View.VISIBLE
                    hmResultList[index].doHM=view.findViewById<Switch>(R.id.rci_present_switch).isChecked

                }


            // Every edit copies the whole description into the result at the index captured for
            // this bind; the row's previous watcher was removed above.
            descWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Any exception thrown while storing the text is caught and ignored, so the edit
                // still appears in the field.
                override fun afterTextChanged(s: Editable?) {
                    try{
                        hmResultList[index].descripte=view.findViewById<EditText>(R.id.rci_desc).text.toString()
                    }catch (e:Exception){
                    }
                }

            }
            view.findViewById<EditText>(R.id.rci_desc).addTextChangedListener(descWatcher)
        }



        /**
         * A checkbox replaces the switch in this mode. Selection is kept in selectedStudents
         * rather than on the student.
         */
        fun bindSelect(student: Students) {


            // Selection is matched by studentID, so an equal ID counts even if the stored object
            // differs.
            var isSelected=(selectedStudents.filter { it.studentID==student.studentID }.size>0)

            view.findViewById<TextView>(R.id.rci_name).text = student.lastName + " " + student.firstName
            view.findViewById<Switch>(R.id.rci_present_switch).visibility=View.GONE
            view.findViewById<CheckBox>(R.id.rci_select).visibility=View.VISIBLE
            Glide.with(view)
                    .load("${BASE_USER_PIC_URL}" + student.studentID + ".jpg")
                    .centerCrop()
                    .placeholder(R.drawable.user)
                    .into(view.findViewById<CircleImageView>(R.id.rci_image))

            view.findViewById<CheckBox>(R.id.rci_select).isChecked=isSelected
            // Absent students cannot be selected: their checkbox is hidden and an absent label is
            // shown instead.
            if(!student.present) {
                view.findViewById<CheckBox>(R.id.rci_select).visibility = View.GONE
                view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.VISIBLE
            }else{
                view.findViewById<CheckBox>(R.id.rci_select).visibility = View.VISIBLE
                view.findViewById<TextView>(R.id.rci_isAbsent).visibility=View.GONE
            }

            // Unchecking removes the last entry with this studentID. If none exists, remove gets
            // null and the list is unchanged. Checking appends the student object itself, so a
            // student is only added once as long as the box state matches the list.
            view.findViewById<CheckBox>(R.id.rci_select).setOnClickListener{
                if(!view.findViewById<CheckBox>(R.id.rci_select).isChecked)
                    selectedStudents.remove(selectedStudents.lastOrNull { it.studentID==student.studentID })
                if(view.findViewById<CheckBox>(R.id.rci_select).isChecked)
                    selectedStudents.add(student)
            }
        }
        companion object {
            private val Grad = "GRAD"
        }
    }
}
