package ir.cyleto.samteacher.models

import java.text.SimpleDateFormat
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class Exams  {

    var Ex_ID=0
    var cl_ID=0
    var le_ID=0
    var Ex_Descripte=""
    var Ex_RegDate=PersianDate()
    var Ex_examDate=PersianDate()
    var isExamed=false
    var Ex_Name=""
    var Scores=0

    constructor()
    constructor(_cl_ID:Int,_le_ID:Int,_Ex_Descripte:String,_Ex_RegDate:PersianDate,_Ex_examDate:PersianDate,_isExamed:Boolean,_Ex_Name:String,_Scores:Int)
    {
        cl_ID=_cl_ID
        le_ID=_le_ID
        Ex_Descripte=_Ex_Descripte
        Ex_RegDate=_Ex_RegDate
        Ex_examDate=_Ex_examDate
        isExamed=_isExamed
        Ex_Name=_Ex_Name
        Scores=_Scores
    }

    /**
     * cl_ID and le_ID are not read here, so they stay 0.
     */
    constructor(jsonobj:JSONObject) {
        Ex_ID = jsonobj.getInt("id")
        Ex_Descripte = jsonobj.getString("descripte")
        // Both dates must be yyyy-MM-dd, or parse throws ParseException.
        var p1 = SimpleDateFormat("yyyy-MM-dd").parse(jsonobj.getString("examDate"))
        Ex_examDate = PersianDate(p1)
        p1 = SimpleDateFormat("yyyy-MM-dd").parse(jsonobj.getString("regDate"))
        Ex_RegDate = PersianDate(p1)
        // Only 1 counts as examed.
        isExamed = jsonobj.getInt("isexamed") == 1
        Ex_Name = jsonobj.getString("examName")

        Scores = jsonobj.getInt("scores")
    }
    fun toParams():JSONObject
    {
        val param=JSONObject()
        param.put("id",Ex_ID)
        param.put("regDate",Ex_RegDate.toDate().toString())
        param.put("examDate",Ex_examDate.toDate().toString())
        // This throws if no schedule is selected. Only the school comes from it; class and lesson
        // come from this record.
        param.put("schoolID",getSelectedSchedule()!!.classRoom.sc_ID)
        param.put("classID",cl_ID)
        param.put("lessonID",le_ID)
        param.put("isexamed",isExamed)
        param.put("descripte",Ex_Descripte)
        param.put("scores",Scores)
        param.put("examName",Ex_Name)
        return param
    }
}
