/*
 * Gson data class for one student's online test result: the chosen answers as a single string,
 * counts of true, false and unanswered items, and a score.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

public class OnlineTestResult {
    @SerializedName("id")var id : Int = 0
    @SerializedName("testID")var testID : Int = 0
    @SerializedName("schoolID")var schoolId : Int = 0
    @SerializedName("classID")var classId : Int = 0
    @SerializedName("studentID")var studentId : String = ""
    @SerializedName("choices")var choices : String = ""
    @SerializedName("registerDate")var registerDate : String = ""
    @SerializedName("teacherResponse")var teacherDescripte : String = ""
    @SerializedName("trueNum")var trueNum : Int = 0
    @SerializedName("falseNum")var falseNum : Int = 0
    @SerializedName("noAnswerNum")var noAnswerNum : Int = 0
    @SerializedName("score")var score : Double = 0.0

    /**
     * Has no SerializedName, so Gson matches it by its field name, questions.
     */
    var questions = ArrayList<Question>()
}
