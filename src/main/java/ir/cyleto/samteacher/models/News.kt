/*
 * Holds a news item parsed from JSON, converting its Gregorian newsDate to a Persian date.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

public class News {
    var ID : String =""
    var date : PersianDate = PersianDate()
    var title : String = ""
    var summary : String = ""
    var schoolID:Int = 0

    constructor(){}
    constructor(jsonobj: JSONObject){
        this.ID = jsonobj.getString("id")
        this.schoolID = jsonobj.getInt("schoolID")
        val d = jsonobj.getString("newsDate")
        // Only strings longer than 8 characters are split on dashes, so 2021-03-05 gives 2021, 3
        // and 5; shorter ones keep the default PersianDate().
        if(d.length > 8) {
            val Y = d.split("-".toRegex())[0].toInt()
            val M = d.split("-".toRegex())[1].toInt()
            val D = d.split("-".toRegex())[2].toInt()
            this.date = PersianDate().initGrgDate(Y,M,D)
        }
        this.title = jsonobj.getString("title")
        this.summary = jsonobj.getString("sumery")
    }
}
