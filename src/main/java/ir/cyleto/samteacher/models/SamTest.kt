/*
 * Gson model for one test, plus toParams, which builds a JSONObject from it. Annotated fields map
 * from JSON keys, and testDescripte, startDateOfTest and finishDateOfTest take shorter key names.
 * questions and hasChange have no SerializedName, so Gson uses their property names. toParams also
 * reads teacher.te_ID and questionsList.selectedChain.id from outside the class, so those must
 * hold the intended values before it is called.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

import org.json.JSONObject

class SamTest {

    @SerializedName("hasNegativePoint")
    var hasNegativePoint:Int = 0

    @SerializedName("id")
    var id:Int = 0

    @SerializedName("isOnline")
    var isOnline:Int = 0

    @SerializedName("questionCount")
    var questionCount:Int = 0

    @SerializedName("testTime")
    var testTime:Int = 0



    @SerializedName("testName")
    var name:String = ""

    @SerializedName("descripte")
    var testDescripte:String = ""

    @SerializedName("startDate")
    var startDateOfTest:String = ""

    @SerializedName("finishDate")
    var finishDateOfTest:String = ""

    @SerializedName("testers")
    var testersID:String = ""

    var questions:ArrayList<Question> = arrayListOf()
    var hasChange = false

    fun toParams():JSONObject{
        val param = JSONObject()
        param.put("id", id)
        param.put("testName", name)
        param.put("registrar", teacher.te_ID)
        param.put("descripte", testDescripte)
        param.put("startDate", startDateOfTest)
        param.put("finishDate", finishDateOfTest)
        param.put("testTime", testTime)
        param.put("isOnline", isOnline)
        param.put("hasNegativePoint", hasNegativePoint)
        // Joins question IDs with dashes and no trailing dash, so IDs 4, 9 and 12 give "4-9-12";
        // an empty questions list leaves the builder empty.
        val questionList = StringBuilder()
        questions.forEachIndexed{ i, question ->
            if (i == questions.size - 1)
                questionList.append(question.id)
            else
                questionList.append("${question.id}-")
        }
        param.put("questions", questionList)
        param.put("testers", testersID)
        // The lesson ID comes from the shared questionsList selection, not from any field of this
        // test.
        param.put("lessonID", questionsList.selectedChain.id)
        return param
    }
}
