/*
 * Gson model for one room; JSON room_id fills id and access fills status, while name and title
 * keep their own keys.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class Rooms {
    @SerializedName("room_id")
    var id:Int = 0

    @SerializedName("access")
    var status:Int = 0

    @SerializedName("name")
    var name:String = ""

    @SerializedName("title")
    var title:String = ""
}
