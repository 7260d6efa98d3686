/*
 * Gson wrapper for a test results reply, carrying the result list together with separate students
 * and questions lists.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

public class OnlineTestResultResponse {
    @SerializedName("results")var resultsList : ArrayList<OnlineTestResult> = ArrayList()
    @SerializedName("students")var studentsList : ArrayList<Students> = ArrayList()
    @SerializedName("questions")var questionsList : ArrayList<Question> = ArrayList()
}
