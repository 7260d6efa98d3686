/*
 * Plain holder for an officer's ID, name and office, all set at once by the three-argument
 * constructor.
 */
package ir.cyleto.samteacher.models

public class Officers {
    var Ofc_ID : Int = 0
    var Ofc_Name : String = ""
    var Ofc_office : String = ""

    constructor(){}
    constructor(_Ofc_ID:Int, _Ofc_Name:String, _Ofc_office:String){
        this.Ofc_ID =_Ofc_ID
        this.Ofc_Name = _Ofc_Name
        this.Ofc_office = _Ofc_office
    }
}
