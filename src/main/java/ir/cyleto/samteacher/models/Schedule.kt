package ir.cyleto.samteacher.models

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Schedule {
    var Scd_ID:Int = 0
    var Scd_DayNum:Int = 0
    var Scd_TimeNum:Int = 0

    var Le_ID:Int = 0
    var Le_Name:String = ""
    var gradeName:String = ""
    var classRoom:ClassRoom = ClassRoom()

    var sc_IsDescriptive:Boolean = false

    var date:PersianDate = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)

    var Scd_RollCall:Boolean = false
    var Scd_Selected = false


    constructor()

    constructor(jsonobj:JSONObject):this(){
        // getInt and getString throw JSONException when a key is missing or has the wrong type.
        Scd_ID = jsonobj.getInt("id")
        Scd_DayNum = jsonobj.getInt("dayNum")
        Scd_TimeNum = jsonobj.getInt("timeNum")
        Le_Name = jsonobj.getString("lessonName")
        // gradeID is 1-based: 1 reads index 0. A gradeID of 0 or past the end throws.
        gradeName = NUMBERS_IN_LETERS[jsonobj.getInt("gradeID") - 1]
        Le_ID = jsonobj.getInt("lessonID")
        val scID = jsonobj.getInt("schoolID")
        val scName = jsonobj.getString("schoolName")
        val clID = jsonobj.getInt("classroomID")
        val clName = jsonobj.getString("className")
        val hasOnline = jsonobj.getInt("hasOnline")
        classRoom = ClassRoom(scID, scName, clID, clName, hasOnline)
        // Adds the classroom to the shared classesList only when no entry has the same Cl_ID.
        if (classesList.all { it.Cl_ID != classRoom.Cl_ID })
            classesList.add(classRoom)

        // Any value other than 1 leaves it false.
        if (jsonobj.getInt("isDescriptive") == 1)
            sc_IsDescriptive = true
    }
}
