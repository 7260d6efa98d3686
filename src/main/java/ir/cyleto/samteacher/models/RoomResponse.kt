/*
 * Gson model for a reply with an ok flag and a result list of Rooms, defaulting to false and
 * empty.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class RoomResponse {
    @SerializedName("ok")
    var ok:Boolean = false

    @SerializedName("result")
    var result:ArrayList<Rooms> = arrayListOf()
}
