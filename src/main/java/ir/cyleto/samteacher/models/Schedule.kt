/*
 * Builds a schedule entry from a flat JSON object, reading IDs and names and assembling a
 * ClassRoom from the school and class keys. The JSON constructor also adds that ClassRoom to the
 * shared classesList unless one with the same cl_ID is already there, so building entries fills
 * that list as a side effect. Any missing key makes getInt or getString throw JSONException.
 */
package ir.cyleto.samteacher.models

import java.util.Calendar
import java.util.TimeZone

import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

class Schedule {
    var Scd_ID:Int = 0
    var scd_DayNum:Int = 0
    var scd_TimeNum:Int = 0

    var le_ID:Int = 0
    var le_Name:String = ""
    var gradeName:String = ""
    var classRoom:ClassRoom = ClassRoom()

    var sc_IsDescriptive:Boolean = false

    /**
     * Defaults to the current moment in the device's default time zone, taken when the object is
     * created.
     */
    var date:PersianDate = PersianDate(Calendar.getInstance(TimeZone.getDefault()).time)

    var scd_RollCall:Boolean = false
    var scd_Selected = false


    constructor()

    constructor(jsonobj:JSONObject):this(){
        Scd_ID = jsonobj.getInt("id")
        scd_DayNum = jsonobj.getInt("dayNum")
        scd_TimeNum = jsonobj.getInt("timeNum")
        le_Name = jsonobj.getString("lessonName")
        // gradeID is 1-based: gradeID 1 reads NUMBERS_IN_LETERS[0], and 0 or a value past its size
        // throws an index error.
        gradeName = NUMBERS_IN_LETERS[jsonobj.getInt("gradeID") - 1]
        le_ID = jsonobj.getInt("lessonID")
        val scID = jsonobj.getInt("schoolID")
        val scName = jsonobj.getString("schoolName")
        val clID = jsonobj.getInt("classroomID")
        val clName = jsonobj.getString("className")
        val hasOnline = jsonobj.getInt("hasOnline")
        classRoom = ClassRoom(scID, scName, clID, clName, hasOnline)
        // Adds the classroom to the shared classesList only when no entry has the same cl_ID.
        if (classesList.all { it.cl_ID != classRoom.cl_ID })
            classesList.add(classRoom)

        // Only the value 1 sets the flag; any other number leaves it false.
        if (jsonobj.getInt("isDescriptive") == 1)
            sc_IsDescriptive = true
    }
}
