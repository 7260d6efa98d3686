/*
 * Plain holder for a workbook's ID and name with a lesson name and score.
 */
package ir.cyleto.samteacher.models

class WorkBook{
    constructor()
    var WB_ID:Int = 0
    var WB_Name:String=""
    var Le_Name:String = ""
    var Le_Score:Double = 0.0
}
