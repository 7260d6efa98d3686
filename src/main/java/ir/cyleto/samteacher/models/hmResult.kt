/*
 * Carries one homework result. The JSON constructor reads only id, studentID and descripte, so
 * doHM stays false. toParams adds the student's device and the selected schedule's lesson name.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject

class hmResult{
    constructor()
    constructor(_hm_id: Int, _studentID: String, _descripte: String, _doHM:Boolean){
        hm_id = _hm_id
        studentID = _studentID
        descripte = _descripte
        doHM = _doHM
    }

    constructor(jsonobj: JSONObject):this() {
        R_id = jsonobj.getInt("id")
        studentID = jsonobj.getString("studentID")
        descripte = jsonobj.getString("descripte")
    }

    fun toParams(isNull:Boolean): JSONObject {
        val param = JSONObject()
        param.put("id", R_id)
        param.put("homeworkID", hm_id)
        param.put("studentID", studentID)
        // When isNull is false, studentsList must hold this studentID or the !! throws, and
        // findLast takes the last duplicate. Otherwise the literal text "null" is sent.
        if(!isNull) {
            val students  = studentsList
            val st = students.findLast { it.studentID == studentID }
            param.put("device", st!!.device)
        }else{
            param.put("device", "null")
        }
        val ls = selectedSchedule
        // selectedSchedule must be set, or the !! throws.
        param.put("lessonName", ls!!.le_Name)
        param.put("descripte", descripte)
        param.put("dohm", if(doHM) 1 else 0)
        return param
    }


    var R_id:Int=0
    var hm_id:Int=0
    var studentID:String=""
    var doHM:Boolean=false
    var descripte:String = ""

}
