/*
 * Holds one score list built from a server JSON object, looking up the class and lesson names in
 * scheduleList, and turns back into a request JSONObject.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject

class ScoreList {
    var ID = 0
    var classID = 0
    var sc_ID = 0
    var lessonid = 0
    var listName = ""
    var totalNum = 0
    var registered = 0
    var sumScores = 0.0
    var avgScores = 0.0
    var statuse = 0

    var lessonname = ""
    var classname = ""
    var descripte = ""

    constructor(jsonobj: JSONObject){
        this.ID = jsonobj.getInt("id")
        this.listName = jsonobj.getString("listName")
        this.classID = jsonobj.getInt("classID")
        this.sc_ID = jsonobj.getInt("schoolID")
        this.lessonid = jsonobj.getInt("lessonID")
        // Class and lesson names are resolved from the loaded schedule
        classname = scheduleList.findLast { it.classRoom.cl_ID == this.classID }!!.classRoom.cl_Name
        // findLast keeps the last matching schedule entry, as the class lookup above does. If no
        // entry has this ID, findLast returns null and !! throws a NullPointerException, so
        // scheduleList must be filled before this constructor runs.
        lessonname = scheduleList.findLast { it.le_ID == this.lessonid }!!.le_Name
        descripte = jsonobj.getString("descripte")
        this.totalNum = jsonobj.getInt("totalNum")
        this.registered = jsonobj.getInt("registered")
        this.sumScores = jsonobj.getDouble("sumScores")
        this.avgScores = jsonobj.getDouble("avgScores")
        this.statuse = jsonobj.getInt("statuse")
    }

    constructor()

    /**
     * Only listName is written, so the IDs, counts and scores stay out of the outgoing object.
     */
    fun toParam(): JSONObject {
        val param = JSONObject()

        param.put("listName", this.listName)

        return param
    }
}
