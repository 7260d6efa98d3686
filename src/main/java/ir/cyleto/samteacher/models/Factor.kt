/*
 * Holds a record with price, issue and pay dates as strings, description, and status ID plus
 * status text. It implements Parcelable so that it can go into an Intent or Bundle. CREATOR
 * rebuilds it from the single marker written, so the receiver gets a default Factor and not the
 * sender's values.
 */
package ir.cyleto.samteacher.models

import android.os.Parcel
import android.os.Parcelable

class Factor : Parcelable {

    var Fc_ID=0
    var Sc_ID=0
    var St_ID=""
    var Fc_Date:String=""
    var Fc_PayDate:String=""
    /**
     * The price is a Long, so amounts above the Int range fit.
     */
    var Fc_Price=0L
    var Fc_descripte=""
    var Fc_Statuse=""
    var Fc_StatusID=0

    constructor()
    constructor(_Fc_ID:Int,_Sc_ID:Int,_St_ID:String,_Fc_Date:String,_Fc_PayDate:String,_Fc_Price:Long,
                _Fc_descripte:String,_Fc_StatusID:Int,_Fc_Statuse:String) {

        Fc_ID=_Fc_ID
        Sc_ID=_Sc_ID
        St_ID=_St_ID
        Fc_Date=_Fc_Date
        Fc_PayDate=_Fc_PayDate
        Fc_Price=_Fc_Price
        Fc_descripte=_Fc_descripte
        Fc_StatusID=_Fc_StatusID
        Fc_Statuse=_Fc_Statuse

    }

    /**
     * No file descriptors are parcelled, so the flag mask is 0.
     */
    override fun describeContents(): Int {
        return 0
    }

    // Only a presence marker is written; the fields are not parcelled.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Factor>  = object : Parcelable.Creator<Factor> {
            override fun createFromParcel(input: Parcel): Factor? {
                // A zero marker gives null, and the 1 written above gives Factor() with zero IDs,
                // empty strings and a price of 0L.
                return if (input.readInt() != 0) Factor() else null
            }
            override fun newArray(size: Int): Array<Factor?> {
            // The array has the requested size, with every slot null until it is filled.
            return arrayOfNulls(size)
        }
    }
    }
}
