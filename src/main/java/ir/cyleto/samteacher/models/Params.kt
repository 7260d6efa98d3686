/*
 * Gson model holding one string field read from the JSON key param_1.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class Params {
    @SerializedName("param_1")
    var param_1:String = ""
}
