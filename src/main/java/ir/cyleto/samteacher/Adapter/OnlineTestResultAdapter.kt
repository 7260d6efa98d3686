/*
 * Shows each student's online test result in a RecyclerView row, with true, false and unanswered
 * counts, a score and an answer sheet. bindStudent treats a test as taken only when its id is
 * above zero and its choices string is non-empty. On the first bind, it copies the shared
 * selectedSamTest questions, marks the student's chosen choices and stores the copy on the
 * student's onlineTest, so later binds reuse it. The marked questions feed a horizontal
 * AnswerSheetAdapter; a row for an untaken test shows a "not done" label instead.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.hdodenhof.circleimageview.CircleImageView
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Question
import ir.cyleto.samteacher.models.Students
import ir.cyleto.samteacher.models.selectedSamTest

class OnlineTestResultAdapter(private val students: ArrayList<Students>) : RecyclerView.Adapter<OnlineTestResultAdapter.StudentsHolder>() {

    override fun onBindViewHolder(holder: StudentsHolder, position: Int) {
        val student = students[position]
        holder.bindStudent(student)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StudentsHolder {
        val inflatedView = parent.inflate(R.layout.online_test_result_item_layout, false)
        return StudentsHolder(inflatedView)
    }

    override fun getItemCount() = students.size

    class StudentsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }


        fun bindStudent(student: Students) {
            Glide.with(view).load("${BASE_USER_PIC_URL}${student.studentID}.jpg").centerCrop().placeholder(R.drawable.user).into(view.findViewById<CircleImageView>(R.id.otri_image))
            val name=view.findViewById<TextView>(R.id.otri_name)
            name.text="${student.lastName}  ${student.firstName}"
            val father=view.findViewById<TextView>(R.id.otri_father)
            father.text=view.context.getString(R.string.father)+" ${student.father}"
            if (student.onlineTest.id>0&&student.onlineTest.choices.isNotEmpty()){
                view.findViewById<TextView>(R.id.otri_dontDoOnlineTest).visibility=View.GONE
                view.findViewById<LinearLayout>(R.id.otri_onlineTestLay).visibility=View.VISIBLE

                view.findViewById<TextView>(R.id.otri_trueNum).text=student.onlineTest.trueNum.toString()
                view.findViewById<TextView>(R.id.otri_falseNum).text=student.onlineTest.falseNum.toString()
                view.findViewById<TextView>(R.id.otri_noAnswerNum).text=student.onlineTest.noAnswerNum.toString()
                // The score is shown with a percent sign, so 80 becomes "80%".
                view.findViewById<TextView>(R.id.otri_score).text="${student.onlineTest.score}%"

                // Questions are built only once per student; after that, the cached list already
                // carries the marks.
                if (student.onlineTest.questions.isEmpty()){
                    // The JSON round trip creates new Question objects, so setting userAnswer
                    // below does not change selectedSamTest.questions or another student's copy.
                    student.onlineTest.questions=Gson().fromJson(Gson().toJson(selectedSamTest.questions), object : TypeToken<ArrayList<Question>>() {}.type)
                    val chosenChoices=LinkedHashMap<Int,Int>()

                    // choices are stored as "questionId*choiceId" pairs separated by "-"
                    student.onlineTest.choices.split("-").forEach {
                        // For "3*7-4*9" the map becomes {3=7, 4=9}; a repeated question id keeps
                        // its last choice, and an entry with no "*" or with non-numeric parts
                        // throws.
                        chosenChoices[it.split("*")[0].toInt()]=it.split("*")[1].toInt()
                    }
                    for (question in student.onlineTest.questions){
                        if (chosenChoices.containsKey(question.id)){
                            for (choice in question.choicesList){
                                // For each question whose id is a key, a choice is marked when its
                                // id is any value in the map; with {3=7, 4=9}, a choice of
                                // question 3 is marked if its id is 7 or 9.
                                if (chosenChoices.containsValue(choice.id)){
                                    choice.userAnswer=true
                                }
                            }
                        }
                    }
                }
                view.findViewById<RecyclerView>(R.id.otri_recyclerView).layoutManager = LinearLayoutManager(view.context,RecyclerView.HORIZONTAL,true)
                // The adapter is rebuilt on every bind from the cached, already-marked list.
                view.findViewById<RecyclerView>(R.id.otri_recyclerView).adapter=AnswerSheetAdapter(student.onlineTest.questions)


            }else{
                // Cleared because a recycled row may still show the score of the student bound to
                // it before.
                view.findViewById<TextView>(R.id.otri_score).text=""
                view.findViewById<TextView>(R.id.otri_dontDoOnlineTest).visibility=View.VISIBLE
                view.findViewById<LinearLayout>(R.id.otri_onlineTestLay).visibility=View.GONE
            }
            view.findViewById<LinearLayout>(R.id.otri_onlineTestLay).setOnClickListener { }
        }


        companion object {
            private const val Grad = "GRAD"
        }
    }


}
