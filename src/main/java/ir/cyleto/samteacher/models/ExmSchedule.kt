/*
 * Holds one exam-timetable entry: ID, exam name, lesson name, day name, date and time, with all
 * but the ID kept as strings.
 */
package ir.cyleto.samteacher.models

class ExmSchedule {

    var ExmSc_ID=0
    var ExmSc_Name=""
    var Le_Name=""
    var ExmSc_DayName=""
    var ExmSc_Date=""
    var ExmSc_Time=""
    constructor()
    constructor(_ExmSc_ID:Int,_ExmSc_Name:String,_Le_Name:String,_ExmSc_DayName:String,
                _ExmSc_Date:String,_ExmSc_Time:String) {

        ExmSc_ID=_ExmSc_ID
        ExmSc_Name=_ExmSc_Name
        Le_Name=_Le_Name
        ExmSc_DayName=_ExmSc_DayName
        ExmSc_Date=_ExmSc_Date
        ExmSc_Time=_ExmSc_Time

    }
}
