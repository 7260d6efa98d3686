/*
 * Gson-mapped response wrapper with an ok flag and a result list of SkyUsers, both empty or false
 * by default.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class SkyusersResponse {
    @SerializedName("ok")
    var ok: Boolean = false

    @SerializedName("result")
    var result: ArrayList<SkyUsers> = ArrayList<SkyUsers>()
}
