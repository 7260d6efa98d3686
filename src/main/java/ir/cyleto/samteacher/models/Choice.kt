package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

class Choice {

    @SerializedName("id")
    var id = 0

    /**
     * The server sends isAnswer as an Int, while isUserAnswer is a Boolean.
     */
    @SerializedName("isAnswer")
    var isAnswer = 0
    var isUserAnswer = false

    @SerializedName("choice")
    var choiceText = ""
    @SerializedName("image")
    var imageName = ""

    constructor()

}
