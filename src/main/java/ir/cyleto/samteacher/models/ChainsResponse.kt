/*
 * Gson wrapper that reads the top-level "chain" array into Chain objects.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class ChainsResponse {

    @SerializedName("chain")
    var chainsList:ArrayList<Chain> = ArrayList()
}
