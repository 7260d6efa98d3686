package ir.cyleto.samteacher.models

import org.json.JSONObject

public class Lesson {
    var Le_ID : Int = 0
    var Le_Name: String = ""
    var Te_ID:String = ""
    var Te_lName: String = ""
    var Te_fName: String = ""
    var Le_Rate: Int = 0
    var Le_Ave: Int = 0

    constructor(){}
    constructor(jsonobj: JSONObject){
        this.Le_ID = jsonobj.getInt("lessonID")
        this.Le_Name = jsonobj.getString("lessonName")
        this.Te_ID = jsonobj.getString("teacherID")
        this.Te_lName = jsonobj.getString("tlName")
        this.Te_fName = jsonobj.getString("tfName")
        // Missing or non-int key "0" leaves Le_Rate at 0; otherwise it is the value plus one, so 2
        // becomes 3.
        try {
            this.Le_Rate = jsonobj.getInt("0") + 1
        }
        catch (e:Exception){

        }
        // Truncated toward zero: 17.8 becomes 17.
        try {
            this.Le_Ave = jsonobj.getDouble("avg").toInt()
        }
        catch (e:Exception){

        }
    }
}
