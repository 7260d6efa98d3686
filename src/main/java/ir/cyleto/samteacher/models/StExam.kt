/*
 * Builds one exam record from server JSON by turning the registration and exam dates from
 * year-month-day Gregorian strings into PersianDate values and reading the tested flag and scores.
 * ex_Avg and the r_ fields are never read here and keep their initial values.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class StExam {
    var ID = 0
    var le_ID = 0
    var exm_Name = ""
    var exm_Descripte = ""
    var exm_RegisterDate = PersianDate()
    var exm_Date = PersianDate()
    var exm_Tested = false
    var ex_Scores = 0.0
    var ex_Avg = 0

    /**
     * Neither constructor assigns r_Score, r_Descripte or r_rate, so r_Score stays at -1.0 unless
     * it is set elsewhere.
     */
    var r_Score = -1.0
    var r_Descripte = ""
    var r_rate = 0

    constructor(jsonobj: JSONObject)
    {
        this.ID = jsonobj.getInt("id")
        this.le_ID = jsonobj.getInt("lessonID")
        this.exm_Name = jsonobj.getString("examName")
        this.exm_Descripte = jsonobj.getString("descripte")

        val d: String = jsonobj.getString("regDate")
        // A string of eight characters or fewer leaves the default PersianDate(). Otherwise
        // "2023-01-15" becomes year 2023, month 1 and day 15, and the examDate block below follows
        // the same rule.
        if (d.length > 8) {
            this.exm_RegisterDate = PersianDate().initGrgDate(
                d.split("-".toRegex())[0].toInt(),
                d.split("-".toRegex())[1].toInt(), d.split("-".toRegex())[2].toInt()
            )
        }

        val f: String = jsonobj.getString("examDate")
        if (f.length > 8) {
            this.exm_Date = PersianDate().initGrgDate(
                f.split("-".toRegex())[0].toInt(),
                f.split("-".toRegex())[1].toInt(), f.split("-".toRegex())[2].toInt()
            )
        }
        
        // Only the value 1 counts as tested; 0, 2 or any other integer gives false.
        this.exm_Tested = jsonobj.getInt("isexamed") == 1
        this.ex_Scores = jsonobj.getDouble("scores")
    }

    constructor()
}
