/*
 * Holds one attendance record and turns it into a JSONObject for sending. The teacher ID is taken
 * from the shared teacher when toParams runs, not when the record is built.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject

class Absent {

    var Ab_id: Int = -1
    var Ab_date: String = ""
    var studentID: String = ""
    var dayNum: Int = -1
    var timeNum: Int = -1
    var isAbsent = true
    var descripte: String = ""
    var device: String = ""
    var schoolID = 0
    var classID = 0
    var lessonID = 0

    constructor()


    /**
     * This constructor sets Ab_id to 1, so records built through it always send an "id". The
     * no-argument constructor leaves Ab_id at -1, so no "id" is sent.
     */
    constructor(_Ab_date: String, _schoolID: Int, _classID: Int, _studentID: String, _lessonID: Int, _dayNum: Int, _timeNum: Int, _isAbsent: Boolean, _descripte: String) {
        Ab_id = 1
        Ab_date = _Ab_date
        schoolID = _schoolID
        classID = _classID
        studentID = _studentID
        lessonID = _lessonID
        dayNum = _dayNum
        timeNum = _timeNum
        isAbsent = _isAbsent
        descripte = _descripte
    }

    fun toParams(): JSONObject {
        val param = JSONObject()
        // The key is skipped only while Ab_id is below 0, which is the default of -1.
        if (Ab_id > -1) param.put("id", Ab_id)
        param.put("aDate", Ab_date)
        param.put("schoolID", schoolID)
        param.put("classID", classID)
        param.put("studentID", studentID)
        param.put("lessonID", lessonID)
        param.put("dayNum", dayNum)
        param.put("timeNum", timeNum)
        param.put("device", device)
        param.put("teacherID", teacher.te_ID)
        // The Boolean is sent as 1 for absent and 0 for present.
        param.put("isabsent", if (isAbsent) 1 else 0)
        param.put("descripte", descripte)

        return param
    }
}
