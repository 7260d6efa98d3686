package ir.cyleto.samteacher.models

import org.json.JSONObject

class exResults{
    constructor()
    constructor(_ex_id: Int, _studentID: String, _Score:Double, _descripte: String){
        ex_id = _ex_id
        score = _Score
        studentID = _studentID
        descripte = _descripte
    }

    /**
     * ex_id is not read from JSON and stays 0.
     */
    constructor(jsonobj: JSONObject):this(){
        r_id = jsonobj.getInt("id")
        studentID = jsonobj.getString("studentID")
        descripte = jsonobj.getString("descripte")
        score =  jsonobj.getDouble("score")
    }

    var r_id:Int=0
    var ex_id:Int=0
    var score:Double=-1.0
    var studentID:String=""
    var descripte:String = ""

    /**
     * A student with this studentID must be in studentsList, and a schedule must be selected,
     * or the !! throws. With duplicate IDs, findLast uses the last match.
     */
    fun toParams(): JSONObject {
        val param = JSONObject()
        param.put("examID", ex_id)
        param.put("score", score)
        param.put("studentID", studentID)
        val students  = studentsList
        val st = students.findLast { it.studentID == studentID }
        param.put("device", st!!.device)
        val ls = selectedSchedule
        param.put("lessonID", ls!!.le_ID)
        param.put("descripte", descripte)
        return param
    }
}
