/*
 * Holds one exam for a class and lesson, with its description, registration and exam dates,
 * examined flag, name and scores. It is built either from field values or from server JSON, and
 * toParams turns it back into request JSON. The school ID in that request comes from
 * selectedSchedule, which must be non-null.
 */
package ir.cyleto.samteacher.models

import java.text.SimpleDateFormat
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class Exams  {

    var ex_ID=0
    var cl_ID=0
    var le_ID=0
    var ex_Descripte=""
    var ex_RegDate=PersianDate()
    var ex_examDate=PersianDate()
    var isExamed=false
    var ex_Name=""
    var scores=0

    constructor()
    /**
     * ex_ID is not set here and stays 0.
     */
    constructor(_cl_ID:Int,_le_ID:Int,_Ex_Descripte:String,_Ex_RegDate:PersianDate,_Ex_examDate:PersianDate,_isExamed:Boolean,_Ex_Name:String,_Scores:Int)
    {
        cl_ID=_cl_ID
        le_ID=_le_ID
        ex_Descripte=_Ex_Descripte
        ex_RegDate=_Ex_RegDate
        ex_examDate=_Ex_examDate
        isExamed=_isExamed
        ex_Name=_Ex_Name
        scores=_Scores
    }

    constructor(jsonobj:JSONObject) {
        ex_ID = jsonobj.getInt("id")
        ex_Descripte = jsonobj.getString("descripte")
        // Both dates are parsed as yyyy-MM-dd and converted to PersianDate; a string in another
        // format throws ParseException.
        var p1 = SimpleDateFormat("yyyy-MM-dd").parse(jsonobj.getString("examDate"))
        ex_examDate = PersianDate(p1)
        p1 = SimpleDateFormat("yyyy-MM-dd").parse(jsonobj.getString("regDate"))
        ex_RegDate = PersianDate(p1)
        // Only the value 1 counts as examined; 0 or any other integer gives false.
        isExamed = jsonobj.getInt("isexamed") == 1
        ex_Name = jsonobj.getString("examName")

        // cl_ID and le_ID are not read from the JSON and stay 0.
        scores = jsonobj.getInt("scores")
    }
    fun toParams():JSONObject
    {
        val param=JSONObject()
        param.put("id",ex_ID)
        param.put("regDate",ex_RegDate.toDate().toString())
        param.put("examDate",ex_examDate.toDate().toString())
        param.put("schoolID",selectedSchedule!!.classRoom.sc_ID)
        param.put("classID",cl_ID)
        param.put("lessonID",le_ID)
        // isExamed is written as a boolean here, while the JSON constructor reads it as an
        // integer.
        param.put("isexamed",isExamed)
        param.put("descripte",ex_Descripte)
        param.put("scores",scores)
        param.put("examName",ex_Name)
        return param
    }
}
