/*
 * Holds a teacher's ID, password, names, device, days and picture. The three-argument constructor
 * sets only the ID and names, so the picture stays a blank 100×100 bitmap.
 */
package ir.cyleto.samteacher.models

import android.graphics.Bitmap

class Teacher {

    constructor()
    constructor(_Te_ID: String, _Te_Name:String, _Te_LastName:String){
        te_ID = _Te_ID
        te_Name = _Te_Name
        te_LastName = _Te_LastName
    }


    var skyID:Int=0
    var te_ID:String = ""
    var te_Pass:String = ""
    var te_Name:String= ""
    var te_LastName:String = ""
    var device: String = ""
    var Te_Days:ArrayList<Int>  = arrayListOf()
    var Te_Pic:Bitmap = Bitmap.createBitmap(100,100,Bitmap.Config.RGB_565)
}
