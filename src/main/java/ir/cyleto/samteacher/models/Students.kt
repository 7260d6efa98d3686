/*
 * Holds one student's record from server JSON, filled either by Gson through the SerializedName
 * keys or by the JSONObject constructor. That constructor runs the empty one first, so lists and
 * nested result objects start empty and only the fields it reads are overwritten. toParams sends
 * back only the user name and the two names.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

import java.text.SimpleDateFormat

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Students {

    constructor()

    @SerializedName("userName")
    var studentID: String = ""
    @SerializedName("firstName")
    var firstName: String=""
    @SerializedName("lastName")
    var lastName: String=""
    @SerializedName("father")
    var father: String=""
    /**
     * Neither constructor sets present, examPresent, hmrDesc or examGrade, so they keep true,
     * true, empty and -1 until other code assigns them.
     */
    var present: Boolean = true
    var examPresent:Boolean=true
    var hmrDesc:String=""
    var examGrade:Int=-1

    @SerializedName("device")
    var device:String = ""
    @SerializedName("lastLogin")
    var lastLogin:String = ""
    var lastLog:PersianDate = PersianDate()
    var lessons:ArrayList<Lesson> = arrayListOf()
    var homeWorks:ArrayList<StHomeWorks> = arrayListOf()
    var exams:ArrayList<StExam> = arrayListOf()
    var disciplines:ArrayList<StDiscipline> = arrayListOf()
    var finalscore:FinalScore = FinalScore()
    var allFinalscores:ArrayList<FinalScore> = arrayListOf()
    var onlineHM:OnlineHMresult = OnlineHMresult()
    var onlineTest:OnlineTestResult = OnlineTestResult()
    var absnets:Int=0
    var hms:Int=0
    var avg:Int=0

    fun toParams(): JSONObject {
        val param = JSONObject()
        param.put("userName", studentID)
        param.put("firstName", firstName)
        param.put("lastName", lastName)
        return param
    }

    constructor(jsonobj: JSONObject):this(){
        studentID = jsonobj.getString("userName")
        firstName = jsonobj.getString("firstName")
        lastName = jsonobj.getString("lastName")
        father =  jsonobj.getString("father")
        device =  jsonobj.getString("device")
        // These keys are required: getString and getInt throw JSONException on a missing key,
        // which aborts construction.
        absnets = jsonobj.getInt("absents")
        hms = jsonobj.getInt("hmresults")
        try {
            // avg is optional: a missing or non-numeric value is swallowed and leaves avg at 0.
            avg =  jsonobj.getInt("avg")
        }catch (e:Exception){}

        // an empty or "null" last login falls back to the epoch
        try {
            var date: PersianDate
            val jsonLog = jsonobj.getString("lastLogin")
            if(jsonLog.length>0 && jsonLog!="null") {
                // The text is read in the default time zone. Text in any other shape makes parse
                // throw, and the catch keeps lastLog's initial value.
                val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                val p = f.parse(jsonLog);
                date = PersianDate(p)
            }
            else
                date = PersianDate(0L)
            lastLog = date
        }catch (e:Exception){}
    }



}
