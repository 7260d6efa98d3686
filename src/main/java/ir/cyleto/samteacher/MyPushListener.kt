package ir.cyleto.samteacher

import android.content.Intent
import android.util.Log

import co.ronash.pushe.PusheListenerService

import ir.cyleto.samteacher.models.RECEIVE_PUSH

import org.json.JSONException
import org.json.JSONObject

class MyPushListener : PusheListenerService() {
    /**
     * Called when a push message arrives; notifies the app with a broadcast.
     *
     * @param content  content of the message
     * @param metadata metadata of the message
     */
    override fun onMessageReceived(content: JSONObject, metadata: JSONObject) {
        // The broadcast carries no extras, so receivers learn only that a push arrived, not its
        // content.
        super.onMessageReceived(content, metadata)
        try {
            val i = Intent()
            i.action = RECEIVE_PUSH
            sendBroadcast(i)
        } catch (e: JSONException) {
            Log.e("TAG", "Exception in parsing json", e)
        }

    }
}
