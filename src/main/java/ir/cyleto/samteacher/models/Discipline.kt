/*
 * Holds one discipline record (student, teacher, subject, description, device, date and point) and
 * converts it from server JSON and back to request JSON. The sign of point depends on the path:
 * the full constructor negates it for discipline entries, and the JSON constructor makes it
 * non-negative. toParams also reads selectedSchedule, which must be non-null first.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class Discipline {

    var ID=0
    var ddate= PersianDate()
    var studentID=""
    var teacherID=""
    var isdiscipline=true
    var subject=""
    var descripte=""
    var device=""
    var point=0

    constructor()
    constructor(_ID:Int,_ddate:PersianDate,_studentID:String,_device:String,_teacherID:String,_isdiscipline:Boolean,_subject:String,
                _descripte:String,_point:Int) {

        ID=_ID
        ddate=_ddate
        studentID=_studentID
        device=_device
        teacherID=_teacherID
        isdiscipline=_isdiscipline
        subject=_subject
        descripte=_descripte
        point=_point

        // For a discipline entry the stored point is negated, so a point of 3 becomes -3.
        if(_isdiscipline)
        {point=_point* -1}



    }
    constructor(jsonobj:JSONObject) {
        ID = jsonobj.getInt("id")

        val dd=jsonobj.getString("ddate")

        val date: PersianDate = PersianDate()
        // ddate is expected as year-month-day joined by hyphens, read as a Gregorian date; a
        // missing part throws IndexOutOfBoundsException.
        val gdate = date.initGrgDate(dd.split("-".toRegex())[0].toInt(),dd.split("-".toRegex())[1].toInt(),dd.split("-".toRegex())[2].toInt())

        ddate=gdate
        studentID = jsonobj.getString("studentID")

        if (jsonobj.getInt("isdiscipline")==1)
        isdiscipline = true else isdiscipline = false
        subject = jsonobj.getString("subject")
        descripte = jsonobj.getString("descripte")
        point = jsonobj.getInt("point")
        // Any negative point from the server is kept positive, so -3 becomes 3.
        if (point < 0)
            point *= -1
    }

    fun toParams():JSONObject
    {
        val param=JSONObject()
        param.put("id",ID)
        param.put("ddate",ddate.toDate().toString())
        param.put("schoolID",selectedSchedule!!.classRoom.sc_ID)
        param.put("classID",selectedSchedule!!.classRoom.cl_ID)
        param.put("lessonID",selectedSchedule!!.le_ID)
        param.put("studentID",studentID)
        param.put("teacherID",teacherID)
        if(isdiscipline)
            param.put("isdiscipline",1)
        else
            param.put("isdiscipline",0)

        param.put("subject",subject)
        param.put("descripte",descripte)
        param.put("point",point)
        param.put("device",device)
        return param
    }
}
