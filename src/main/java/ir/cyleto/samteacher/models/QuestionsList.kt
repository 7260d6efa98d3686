/*
 * Plain holder, not Gson-mapped, for the selected level, question type, chain and chain IDs
 * alongside a question list and its total count.
 */
package ir.cyleto.samteacher.models

import java.util.ArrayList

class QuestionsList{
    var selectedLevel:Int = 0
    var totalCount:Int = 0
    var selectedQuestionType:Int = 0
    var list:ArrayList<Question> = arrayListOf()
    var selectedChain:Chain = Chain()
    var selectedChainsID:String = ""

}
