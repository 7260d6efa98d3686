/*
 * Chat holder that can be filled from a JSON object.
 */
package ir.cyleto.samteacher.models

import org.json.JSONException
import org.json.JSONObject

class Chat {

    var id:Int = 0
    var isChannel = false
    var username:String = ""
    var personFirstName:String = ""
    var personLastName:String = ""
    var device:String = ""
    var pakage: String = ""
    var messages:ArrayList<Message> = ArrayList()

    constructor()

    /**
     * Reads five required string keys; getString throws JSONException when any of them is missing.
     * id, isChannel and messages keep their defaults.
     */
    @Throws(JSONException::class)
    constructor(jsonobj: JSONObject) {
        username = jsonobj.getString("username")
        personFirstName = jsonobj.getString("firstName")
        personLastName = jsonobj.getString("lastName")
        device = jsonobj.getString("device")
        pakage = jsonobj.getString("pakage")
    }

}
