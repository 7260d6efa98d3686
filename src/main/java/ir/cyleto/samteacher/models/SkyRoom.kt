/*
 * Gson-mapped request holding an action name and its Params; toParams copies only the action into
 * a JSONObject and leaves params out.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

class SkyRoom           {
    @SerializedName("action")
    var action: String = ""

    @SerializedName("params")
    var params: Params = Params()

    fun toParams(): JSONObject {
        val param = JSONObject()
        param.put("action", this.action)
        return param
    }
}
