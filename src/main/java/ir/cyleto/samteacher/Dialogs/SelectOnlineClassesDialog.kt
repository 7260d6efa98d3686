/*
 * Shows the teacher's online rooms, fetched from a remote service, in a two-column grid.
 * `onCreateView` stores the recycler and progress bar in fields and starts `getRooms` only when
 * `teacher.skyID` is above zero. When it is not, no request is made and nothing changes the
 * progress bar. `getRooms` posts a JSON action through Retrofit. A successful reply replaces the
 * shared `skyRoomsList` and becomes the data for `ClassesAdapter`.
 */
package ir.cyleto.samteacher.Dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.APIInterface
import ir.cyleto.samteacher.Adapter.ClassesAdapter
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.RoomResponse
import ir.cyleto.samteacher.models.skyRoomClient
import ir.cyleto.samteacher.models.skyRoomsList
import ir.cyleto.samteacher.models.teacher

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectOnlineClassesDialog : DialogFragment() {

    /**
     * These are `lateinit` because the network callback uses them after `onCreateView` returns.
     * They must be assigned before `getRooms` is called, which the order in `onCreateView`
     * ensures.
     */
    lateinit var recycler: RecyclerView
    lateinit var progressBar: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.select_online_class_dialog_layout, container, false)
        val cancel: TextView = view.findViewById(R.id.soc_cancel)
        recycler = view.findViewById(R.id.soc_recyclerView)
        progressBar = view.findViewById(R.id.soc_progressBar)

        recycler.layoutManager = GridLayoutManager(context, 2)
        cancel.setOnClickListener { dismiss() }

        if (teacher.skyID > 0)
            getRooms()

        return view
    }

    private fun getRooms() {
        // For `skyID` 42 the body is {"action":"getUserRooms","params":{"user_id":42}}, sent as a
        // string.
        val request = JSONObject()
        val params = JSONObject()
        params.put("user_id", teacher.skyID)
        request.put("action", "getUserRooms")
        request.put("params", params)

        val apiInterface: APIInterface = skyRoomClient.create(APIInterface::class.java)
        val call: Call<RoomResponse> = apiInterface.getRooms(request.toString())
        // `enqueue` runs the call off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, so they can update views directly.
        call.enqueue(object : Callback<RoomResponse> {
            override fun onResponse(call: Call<RoomResponse>, response: Response<RoomResponse>) {
                // The progress bar is hidden for any HTTP response, including error codes. Only a
                // successful response updates `skyRoomsList` and sets the adapter.
                progressBar.setVisibility(View.GONE)
                if (response.isSuccessful) {
                    skyRoomsList = response.body()!!.result
                    recycler.adapter = ClassesAdapter(skyRoomsList)

                }
            }

            // A network failure leaves everything as it was: the progress bar keeps its state and
            // no adapter is set.
            override fun onFailure(call: Call<RoomResponse>, t: Throwable) {

            }
        })

    }


}
