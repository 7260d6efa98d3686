/*
 * Builds one discipline record from server JSON: it turns the hyphen-separated Gregorian date into
 * a PersianDate, stores the point as a magnitude and keeps the isdiscipline flag as a separate
 * boolean.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class StDiscipline {
    var Dp_Date = PersianDate()
    var DP_Subject = ""
    var Dp_Descripte = ""
    var isDiscipline = false
    var ID = 0
    var le_ID = 0
    var Te_ID = 0
    var dp_Points = 0

    constructor(jsonobj: JSONObject){
        this.ID = jsonobj.getInt("id")
        this.le_ID = jsonobj.getInt("lessonID")
        this.Te_ID = jsonobj.getInt("teacherID")
        val d: String = jsonobj.getString("ddate")
        // A string of eight characters or fewer keeps the default PersianDate(). A longer one,
        // such as 2021-03-05, is split on '-' into year 2021, month 3 and day 5, and a part that
        // is not a number makes toInt throw.
        if (d.length > 8) {
            this.Dp_Date = PersianDate().initGrgDate(
                d.split("-".toRegex())[0].toInt(),
                d.split("-".toRegex())[1].toInt(), d.split("-".toRegex())[2].toInt()
            )
        }
        // abs drops the sign, so a point of -3 is stored as 3.
        this.dp_Points = kotlin.math.abs(jsonobj.getInt("point"))
        this.Dp_Descripte = jsonobj.getString("descripte")
        this.DP_Subject = jsonobj.getString("subject")
        this.isDiscipline = jsonobj.getInt("isdiscipline") == 1
    }

    constructor()
}
