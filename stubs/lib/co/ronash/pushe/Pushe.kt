// Stand-in for co.ronash.pushe.Pushe (Pushe 1.x push service SDK, not served by any registry). No push
// service is contacted: initialize only makes sure this install has its id, and getPusheId returns a
// random UUID made once per install and kept in SharedPreferences.
package co.ronash.pushe

import android.content.Context
import java.util.UUID

object Pushe {
    private const val PREFS = "pushe"
    private const val KEY_ID = "pushe_id"

    @JvmStatic
    fun initialize(context: Context, showDialog: Boolean) {
        getPusheId(context)
    }

    @JvmStatic
    fun getPusheId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getString(KEY_ID, null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_ID, id).apply()
        }
        return id
    }
}
