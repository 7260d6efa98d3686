/*
 * Represents one chat message: the JSON constructor parses a server record and toParams builds the
 * send request. Both read the global selectedChat, and toParams also reads teacher and
 * scheduleList, so these must be set before either call. Channel chats take a different path in
 * each.
 */
package ir.cyleto.samteacher.models

import org.json.JSONObject
import saman.zamani.persiandate.PersianDate
import java.text.SimpleDateFormat

public class Message {
    var ID : Int = 0
    var isSent : Boolean = false
    var sendDate : PersianDate = PersianDate()
    var message : String = ""
    var file : String = ""
    var fileType : String = ""
    var statuse : Int = 0
    constructor(){}
    constructor(jsonobj: JSONObject){
        this.ID = jsonobj.getInt("id")
        // sendDate must match yyyy-MM-dd HH:mm:ss, or parse throws and the message is not built.
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        this.sendDate=PersianDate(formatter.parse(jsonobj.getString("sendDate")))
        this.message = jsonobj.getString("message")
        // fileType is optional and stays empty when absent, while file below is required.
        try {
            this.fileType = jsonobj.getString("fileType")
        }
        catch (e:Exception){}
        // Reads the global selectedChat at parse time: only non-channel chats read statuse.
        if(!selectedChat.isChannel) {
            statuse = jsonobj.getInt("statuse")
        }
        this.file = jsonobj.getString("file")
    }
    fun toParams(): JSONObject {
        val param: JSONObject = JSONObject()
        if(selectedChat.isChannel) {
            param.put("receiver", "0")
            param.put("title", selectedChat.personFirstName + " " + selectedChat.personLastName)
            param.put("sender", selectedChat.id)
        }
        else {
            param.put("receiver", selectedChat.username)
            // For direct chats the title joins the teacher's last name, a fixed escaped word and
            // the first scheduled lesson's name; an empty scheduleList throws here.
            param.put("title", "${teacher.te_LastName} \u062f\u0628\u06cc\u0631 ${scheduleList[0].le_Name}")
            param.put("sender", teacher.te_ID)
        }
        param.put("filename",file)
        param.put("fileType",fileType)
        param.put("message", message)
        param.put("device", selectedChat.device)
        param.put("pakage", selectedChat.pakage)
        return param
    }
    override fun toString(): String {
        var t = "id:$ID"+"\n"
        t += "sendDate : "+sendDate+"\n"
        t += "message : "+message+"\n"
        t += "isSent : "+isSent+"\n"
        t += "status : "+statuse+"\n"
        t += "file : "+file+"\n"
        t += "fileType : "+fileType
        return t
    }
}
