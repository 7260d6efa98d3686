/*
 * Gson wrapper that maps the students JSON array onto a list of Students.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class studentResponse{
    constructor()
    @SerializedName("students") var studentsList = arrayListOf<Students>()
}
