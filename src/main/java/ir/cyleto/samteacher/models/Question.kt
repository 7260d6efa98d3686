/*
 * Gson model for one question record. Several properties read JSON keys under other names, for
 * example chains from address and questionTitr from question.
 */
package ir.cyleto.samteacher.models

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class Question {
    @SerializedName("id")
    var id:Int = 0

    @SerializedName("level")
    var questionLevel:Int = 0

    @SerializedName("address")
    var chains:String = ""

    @SerializedName("question")
    var questionTitr:String = ""

    @SerializedName("tags")
    var questionTags:String = ""

    @SerializedName("firstName")
    var authorFirstName:String = ""

    @SerializedName("lastName")
    var authorLastName:String = ""

    @SerializedName("qImage")
    var image:String = ""

    /**
     * A reply without the choices key keeps this empty list instead of leaving a null.
     */
    @SerializedName("choices")
    var choicesList:ArrayList<Choice> = ArrayList()

    @SerializedName("answer")
    var questionAnswer:String = ""

    @SerializedName("aImage")
    var answerImage:String = ""

}
