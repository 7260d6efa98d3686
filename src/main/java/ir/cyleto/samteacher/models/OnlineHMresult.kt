/*
 * Gson data class for one student's answer to an online homework. Server keys such as hmid, files
 * and teacherResponse map to differently named fields, and missing keys keep the defaults.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

public class OnlineHMresult {
    @SerializedName("id")var id : Int = 0
    @SerializedName("hmid")var homeworkId : Int = 0
    @SerializedName("schoolID")var schoolId : Int = 0
    @SerializedName("lessonID")var lessonId : Int = 0
    @SerializedName("classID")var classId : Int = 0
    @SerializedName("studentID")var studentId : String = ""
    @SerializedName("descripte")var resultDescripte : String = ""
    @SerializedName("files")var images : String = ""
    @SerializedName("teacherResponse")var teacherDescripte : String = ""
}
