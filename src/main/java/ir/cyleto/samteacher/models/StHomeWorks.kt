/*
 * Builds one homework record from server JSON by turning the registration and visit dates from
 * year-month-day Gregorian strings into PersianDate values and the isVisited integer into a
 * boolean.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class StHomeWorks {
    var ID = 0
    var le_ID = 0
    var descripte = ""
    var RegDate = PersianDate()
    var visitDate = PersianDate()
    var isVisited = false
    /**
     * doHM and r_descripte are not read from JSON; doHM stays true.
     */
    var doHM = true
    var r_descripte = ""

    constructor(jsonobj: JSONObject){
        this.ID = jsonobj.getInt("id")
        this.le_ID = jsonobj.getInt("lessonID")
        this.descripte = jsonobj.getString("descripte")

        val d: String = jsonobj.getString("regDate")
        // A date string of eight characters or fewer leaves the default PersianDate(). For
        // "2022-11-04" the split parts become year 2022, month 11 and day 4, and a non-numeric
        // part makes toInt throw.
        if (d.length > 8) {
            this.RegDate = PersianDate().initGrgDate(
                d.split("-".toRegex())[0].toInt(),
                d.split("-".toRegex())[1].toInt(), d.split("-".toRegex())[2].toInt()
            )
        }

        val f: String = jsonobj.getString("visitDate")
        if (f.length > 8) {
            this.visitDate = PersianDate().initGrgDate(
                f.split("-".toRegex())[0].toInt(),
                f.split("-".toRegex())[1].toInt(), f.split("-".toRegex())[2].toInt()
            )
        }

        // Only the value 1 marks the homework as visited; any other integer gives false.
        this.isVisited = jsonobj.getInt("isVisited") == 1
    }

    /**
     * The empty constructor leaves every field at its initial value, with both dates set to fresh
     * PersianDate objects.
     */
    constructor()
}
