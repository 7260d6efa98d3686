/*
 * Gson model for a reply with a totalRows count, a questions list and a chain list; missing keys
 * keep zero or empty lists.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class QuestionResponse {
    @SerializedName("totalRows")
    var totalRowsCount:Int = 0

    @SerializedName("questions")
    var questionList:ArrayList<Question> = arrayListOf()

    @SerializedName("chain")
    var chainList:ArrayList<Chain> = arrayListOf()
}
