/*
 * Holds one user record as strings. The JSON constructor fills every field from the object and
 * throws JSONException when a key is missing.
 */
package ir.cyleto.samteacher

import org.json.JSONException
import org.json.JSONObject

class Users {
    var id = ""
    var username = ""
    var password = ""
    var created = ""

    constructor() {

    }

    @Throws(JSONException::class)
    constructor(jin: JSONObject) {
        this.id = jin.getString("id")
        this.username = jin.getString("username")
        this.password = jin.getString("password")
        this.created = jin.getString("created")
    }
}
