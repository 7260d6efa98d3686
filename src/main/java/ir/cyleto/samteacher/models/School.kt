/*
 * Plain holder for one school's details with no JSON parsing; the no-arg constructor leaves every
 * field at its default.
 */
package ir.cyleto.samteacher.models

import java.util.ArrayList

class School {
    var Sc_ID:Int = 0
    var Sc_name:String = ""
    var Sc_ClassNum:Int = 0
    var Sc_StudentsNum:Int = 0
    var Sc_address:String = ""
    var Sc_grade:String = ""
    var Sc_phone:String = ""
    var Sc_lat:Double = 0.0
    var Sc_lng:Double = 0.0
    var Sc_officers:ArrayList<Officers> = arrayListOf()

    constructor()

    /**
     * Fills every field except Sc_officers, which stays an empty list; the grade comes third,
     * before the two counts, so positional callers must match this order.
     */
    constructor(_Sc_ID:Int, _Sc_name: String, _Sc_grade: String, _Sc_ClassNum: Int, _Sc_StudentsNum: Int, _Sc_address: String,
                _Sc_phone: String, _Sc_lat: Double, _Sc_lng: Double):this(){
        Sc_ID = _Sc_ID
        Sc_name = _Sc_name
        Sc_grade = _Sc_grade
        Sc_ClassNum = _Sc_ClassNum
        Sc_StudentsNum = _Sc_StudentsNum
        Sc_address = _Sc_address
        Sc_phone = _Sc_phone
        Sc_lat = _Sc_lat
        Sc_lng = _Sc_lng
    }
}
