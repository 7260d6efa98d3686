/*
 * Gson-mapped user record whose four fields bind to the JSON keys access, user_id, username and
 * nickname, and default to zero or empty.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class SkyUsers {
    @SerializedName("access")
    var access: Int = 0

    @SerializedName("user_id")
    var user_id: Int = 0

    @SerializedName("username")
    var username: String = ""

    @SerializedName("nickname")
    var nickname: String = ""
}
