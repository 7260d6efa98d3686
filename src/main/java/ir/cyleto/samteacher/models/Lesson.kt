/*
 * Holds one lesson and its teacher's name as parsed from a server JSON object; the rate and
 * average are optional and default to 0.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject

public class Lesson {
    var le_ID : Int = 0
    var le_Name: String = ""
    var Te_ID:String = ""
    var te_lName: String = ""
    var te_fName: String = ""
    var le_Rate: Int = 0
    var le_Ave: Int = 0

    constructor(){}
    constructor(jsonobj: JSONObject){
        this.le_ID = jsonobj.getInt("lessonID")
        this.le_Name = jsonobj.getString("lessonName")
        this.Te_ID = jsonobj.getString("teacherID")
        this.te_lName = jsonobj.getString("tlName")
        this.te_fName = jsonobj.getString("tfName")
        // Missing or non-int key "0" leaves le_Rate at 0; otherwise it is the value plus one, so 2
        // becomes 3.
        try {
            this.le_Rate = jsonobj.getInt("0") + 1
        }
        catch (e:Exception){

        }
        // The average is a double cut toward zero to an int, so 17.8 gives 17; a missing or
        // non-numeric avg keeps 0.
        try {
            this.le_Ave = jsonobj.getDouble("avg").toInt()
        }
        catch (e:Exception){

        }
    }
}
