/*
 * Models one homework entry with Persian-calendar dates. It is built either from explicit values
 * or from a server JSON object, and toParams turns it back into a JSON request body. The two sides
 * use different keys: the parser reads onlineID and leaves le_ID and cl_ID at 0. toParams adds
 * school, class and lesson IDs and never sends onlineHMID.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject
import saman.zamani.persiandate.PersianDate
import java.text.SimpleDateFormat

public class HomeWorks {
    var HW_ID : Int = 0
    var HW_Descripte : String = ""
    var HW_RegDate : PersianDate = PersianDate()
    var HW_VisitDate:PersianDate= PersianDate()
    var isVisited : Boolean = false
    var le_ID:Int=0
    var cl_ID:Int=0
    var onlineHMID:Int = 0

    constructor(){}
    constructor(_HW_ID:Int, _cl_ID:Int, _le_ID:Int,_HW_Descripte:String,_HW_RegDate:PersianDate,_HW_VisitDate:PersianDate,_isVisited:Boolean){
        this.HW_ID = _HW_ID
        this.cl_ID = _cl_ID
        this.le_ID = _le_ID
        this.HW_Descripte = _HW_Descripte
        this.HW_RegDate = _HW_RegDate
        this.HW_VisitDate = _HW_VisitDate
        this.isVisited = _isVisited
    }

    constructor(jsonobj: JSONObject){
        this.HW_ID = jsonobj.getInt("id")
        this.HW_Descripte = jsonobj.getString("descripte")
        this.onlineHMID = jsonobj.getInt("onlineID")
        // Dates arrive as yyyy-MM-dd Gregorian strings; a malformed value makes parse throw
        // ParseException, so the object is not built.
        var formatter = SimpleDateFormat("yyyy-MM-dd")
        var regDate = formatter.parse(jsonobj.getString("regDate"))
        this.HW_RegDate=PersianDate(regDate)
        formatter = SimpleDateFormat("yyyy-MM-dd")
        var visitDate = formatter.parse(jsonobj.getString("visitDate"))
        this.HW_VisitDate=PersianDate(visitDate)
        // Only the integer 1 counts as visited; 0 or any other number gives false.
        this.isVisited = jsonobj.getInt("isVisited") == 1
    }
    fun toParams(): JSONObject {
        val param: JSONObject = JSONObject()
        param.put("id", HW_ID)
        param.put("regDate", HW_RegDate.toDate().toString())
        param.put("visitDate", HW_VisitDate.toDate().toString())
        // Reads the global selectedSchedule, so a null value throws NullPointerException here.
        param.put("schoolID", selectedSchedule!!.classRoom.sc_ID)
        param.put("classID", cl_ID)
        param.put("lessonID", le_ID)
        param.put("isvisited", isVisited)
        param.put("descripte", HW_Descripte)
        return param
    }
}
