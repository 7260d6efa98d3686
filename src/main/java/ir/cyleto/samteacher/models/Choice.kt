/*
 * Gson model of a quiz choice whose "isAnswer" arrives as an Int, not a Boolean.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class Choice {

    @SerializedName("id")
    var id = 0

    @SerializedName("isAnswer")
    var answer = 0
    /**
     * userAnswer has no SerializedName and defaults to false; isUserAnswer returns it.
     */
    var userAnswer = false
    fun isAnswer() = answer
    fun isUserAnswer() = userAnswer

    @SerializedName("choice")
    var choiceText = ""
    @SerializedName("image")
    var imageName = ""

    constructor()

}
