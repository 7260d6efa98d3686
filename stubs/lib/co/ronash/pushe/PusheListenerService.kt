// Stand-in for co.ronash.pushe.PusheListenerService (Pushe 1.x push service SDK, not served by any
// registry). A plain Service: a push is handed to it with startService and an Intent whose extras
// "content" and "metadata" hold JSON text; onStartCommand (main thread) parses them and calls
// onMessageReceived.
package co.ronash.pushe

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject

open class PusheListenerService : Service() {

    open fun onMessageReceived(content: JSONObject, metadata: JSONObject) {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.hasExtra(EXTRA_CONTENT)) {
            onMessageReceived(
                JSONObject(intent.getStringExtra(EXTRA_CONTENT)!!),
                JSONObject(intent.getStringExtra(EXTRA_METADATA) ?: "{}")
            )
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_CONTENT = "content"
        const val EXTRA_METADATA = "metadata"
    }
}
