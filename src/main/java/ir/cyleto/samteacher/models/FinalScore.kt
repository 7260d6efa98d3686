/*
 * Holds one student's score on a score list and turns it into request parameters. The ScoreList
 * constructor copies the list and lesson IDs, the JSON one reads only score and listName, and the
 * empty one keeps the defaults. toParams combines these fields with the global selectedScoreList
 * and studentsList.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject

class FinalScore {

    var ID = 0
    var SL_ID = 0 //scorelist
    var ST_ID: String = ""
    var score: Double = -1.0
    var listName = ""
    var SCo_Avg : Double = 0.0
    var Le_ID: Int = 0
    var descripte : String = ""
    var Exm_Date: String = ""
    var Exm_Tested: Boolean = false
    var Exm_sum: Int = 0

    constructor( )

    constructor(scoreList: ScoreList, studentID: String) {
        SL_ID = scoreList.ID
        Le_ID = scoreList.lessonid
        ST_ID = studentID
    }

    constructor( jsonobj:JSONObject) {
        score =jsonobj.getDouble("score")
        listName = jsonobj.getString("listName")

    }

    fun toParams(): JSONObject {
        val param = JSONObject()
        param.put("id", ID)
        param.put("schoolID", selectedScoreList.sc_ID)
        param.put("classID", selectedScoreList.classID)
        param.put("lessonID", selectedScoreList.lessonid)
        param.put("scorelistID", SL_ID)
        param.put("studentID", ST_ID)
        param.put("score", score)
        param.put("clcount", studentsList.size)
        return param
    }
}
