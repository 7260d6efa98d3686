/*
 * Gson wrapper for a homework results reply, holding the hmr result list and the students list.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

public class OnlineHMresultResponse {
    @SerializedName("hmr")var hmrList : ArrayList<OnlineHMresult> = ArrayList()
    @SerializedName("students")var studentsList : ArrayList<Students> = ArrayList()
}
