/*
 * Shows a scored answer sheet in a RecyclerView, with one row for each Question in the supplied
 * list. onCreateViewHolder inflates answer_sheet_item_layout. onBindViewHolder passes the question
 * at that position to TestsHolder.bindTest, which writes the one-based question number and colours
 * four choice circles from each choice's correct and chosen flags. Clicking a row only writes a
 * debug log.
 */
package ir.cyleto.samteacher.Adapter

import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Choice
import ir.cyleto.samteacher.models.Question

import kotlinx.android.synthetic.main.answer_sheet_item_layout.view.*

class AnswerSheetAdapter(private val questions: ArrayList<Question>) :
    RecyclerView.Adapter<AnswerSheetAdapter.TestsHolder>() {
    override fun onBindViewHolder(holder: TestsHolder, position: Int) {
        val question = questions[position]
        holder.bindTest(question)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TestsHolder {
        val inflatedView = parent.inflate(R.layout.answer_sheet_item_layout, false)
        return TestsHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    class TestsHolder(v: View) : RecyclerView.ViewHolder(v),
        View.OnClickListener {
        private var view: View = v

        fun bindTest(question: Question) {
            // The row number is the adapter position plus one, so the first row shows 1.
            view.tri_questionNumber.text = (position + 1).toString()
            // Every circle is reset to empty first because recycled views keep the previous
            // question's images. A choice that matches none of the branches below, such as one
            // neither correct nor chosen, stays empty.
            view.tri_choice1.setImageResource(R.drawable.circle_null)
            view.tri_choice2.setImageResource(R.drawable.circle_null)
            view.tri_choice3.setImageResource(R.drawable.circle_null)
            view.tri_choice4.setImageResource(R.drawable.circle_null)
            // blue: correct but not chosen, red: chosen but wrong, green: chosen and correct
            if (question.choicesList.isNotEmpty()) {
                // Example: if choice 2 has isAnswer() == 1 and the user picked choice 3 with
                // isAnswer() == 0, circle 2 turns blue and circle 3 turns red. Had the user picked
                // choice 2, circle 2 would be green and circle 3 would stay empty.
                for (i in 0..3) {
                    val choice: Choice = question.choicesList[i]
                    // Index i picks which of the four fixed image views is painted, and each
                    // branch applies the same three colour tests.
                    when (i) {
                        0 ->
                            if (choice.isAnswer() == 1 && !choice.isUserAnswer())
                                view.tri_choice1.setImageResource(R.drawable.circle_fill_blue)
                            else if (choice.isAnswer() == 0 && choice.isUserAnswer())
                                view.tri_choice1.setImageResource(R.drawable.circle_fill_red)
                            else if (choice.isAnswer() == 1 && choice.isUserAnswer())
                                view.tri_choice1.setImageResource(R.drawable.circle_fill_green)
                        1 ->
                            if (choice.isAnswer() == 1 && !choice.isUserAnswer())
                                view.tri_choice2.setImageResource(R.drawable.circle_fill_blue)
                            else if (choice.isAnswer() == 0 && choice.isUserAnswer())
                                view.tri_choice2.setImageResource(R.drawable.circle_fill_red)
                            else if (choice.isAnswer() == 1 && choice.isUserAnswer())
                                view.tri_choice2.setImageResource(R.drawable.circle_fill_green)
                        2 ->
                            if (choice.isAnswer() == 1 && !choice.isUserAnswer())
                                view.tri_choice3.setImageResource(R.drawable.circle_fill_blue)
                            else if (choice.isAnswer() == 0 && choice.isUserAnswer())
                                view.tri_choice3.setImageResource(R.drawable.circle_fill_red)
                            else if (choice.isAnswer() == 1 && choice.isUserAnswer())
                                view.tri_choice3.setImageResource(R.drawable.circle_fill_green)
                        3 ->
                            if (choice.isAnswer() == 1 && !choice.isUserAnswer())
                                view.tri_choice4.setImageResource(R.drawable.circle_fill_blue)
                            else if (choice.isAnswer() == 0 && choice.isUserAnswer())
                                view.tri_choice4.setImageResource(R.drawable.circle_fill_red)
                            else if (choice.isAnswer() == 1 && choice.isUserAnswer())
                                view.tri_choice4.setImageResource(R.drawable.circle_fill_green)
                    }
                }
            }
        }

        init {
            v.setOnClickListener(this)
        }

        /**
         * Clicking a row has no effect beyond logging.
         */
        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private const val Grad = "GRAD"
        }
    }
}
