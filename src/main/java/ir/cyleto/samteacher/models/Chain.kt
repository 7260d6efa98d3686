/*
 * Gson model of a node in a chain tree, whose "childs" nest further Chain nodes.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class Chain {

    @SerializedName("id")
    var id = 0

    /**
     * isSelected has no SerializedName and defaults to false.
     */
    var isSelected = false
    @SerializedName("upChain")
    var upChainID = 0
    @SerializedName("name")
    var chainName = ""
    @SerializedName("address")
    var chainAddress = ""
    @SerializedName("childs")
    var childsList:ArrayList<Chain> = ArrayList()
}
