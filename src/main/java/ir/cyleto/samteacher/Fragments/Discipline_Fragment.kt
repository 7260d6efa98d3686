/*
 * Fetches the discipline records for the selected schedule from the server and lists them. When
 * the view is created it shows a progress dialog, empties the shared disciplineList and sends a
 * GET request through a new Volley queue. On success each element of the "t_d" array becomes a
 * Discipline added to that list, the recycler is rebuilt and the dialog is closed. On failure the
 * dialog closes, a toast appears and ConnectionErrorActivity opens. onResume also rebuilds the
 * recycler from whatever the list holds then, which may be before the response arrives.
 */
package ir.cyleto.samteacher.Fragments

import ir.cyleto.samteacher.models.BASE_URL
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import ir.cyleto.samteacher.Adapter.Discipline_Adapter
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Discipline
import ir.cyleto.samteacher.models.disciplineList
import ir.cyleto.samteacher.models.selectedSchedule

import org.json.JSONObject

class Discipline_Fragment : Fragment() {
    private lateinit var ct_recycler:RecyclerView
    private lateinit var Disciplineadapter: Discipline_Adapter
    private lateinit var linearLayoutManager: LinearLayoutManager

    lateinit var pDialog: ProgressDialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v=inflater.inflate(R.layout.class_tabs_layout,container,false)
        ct_recycler=v.findViewById(R.id.ct_recycler)
        // The request is asynchronous, so this view is returned before any record is loaded.
        getDiscipline()
        return v
    }

    override fun onResume() {
        super.onResume()
        fillRecycler()
    }

    fun fillRecycler(){
        linearLayoutManager= LinearLayoutManager(context)
        ct_recycler.layoutManager=linearLayoutManager
        Disciplineadapter= Discipline_Adapter(disciplineList)
        ct_recycler.adapter=Disciplineadapter
    }

    fun getDiscipline(){
        DisplayProgressDialog("در حال دریافت انضباطی ...")
        // The list is emptied before the request so that records from an earlier schedule are not
        // kept alongside the new ones. The list is shared with DisciplineFragment as well.
        disciplineList.clear()
        val MyRequestQueue = Volley.newRequestQueue(context)
        // This clears the cache and also turns caching off for the request, so each visit reads
        // fresh data from the server.
        MyRequestQueue.cache.clear()
        // selectedSchedule must be set before this runs. Its classroom's cl_ID is sent as cl_id,
        // and its le_ID is sent as l.
        val url:String="${BASE_URL}disciplines.php?cl_id="+ selectedSchedule!!.classRoom.cl_ID+"&l="+ selectedSchedule!!.le_ID
        val disciplinesRequest =StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    val resp = response.toString()
                    val params = JSONObject(resp)
                    val jsonArray = params.getJSONArray("t_d")
                    // The loop visits every index from 0 to length-1, adding records in the order
                    // the server sent them.
                    for (i in 0 until jsonArray.length()-0) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val discipline= Discipline(jsonObject)
                        disciplineList.add(discipline)
                    }
                    // A new adapter is built over the filled list instead of notifying the one
                    // that onResume created.
                    fillRecycler()
                    // The dialog cannot be cancelled, so the listeners are where it is closed.
                    if(pDialog.isShowing()) pDialog.dismiss()
                }, Response.ErrorListener { error ->
            if(pDialog.isShowing()) pDialog.dismiss()
            Toast.makeText(context,"خطا در اتصال به اینترنت",Toast.LENGTH_LONG).show()
            // context!! needs the fragment to still be attached when the error arrives.
            context!!.startActivity(Intent(context, ConnectionErrorActivity::class.java))
        })
        disciplinesRequest.setShouldCache(false)
        MyRequestQueue.add(disciplinesRequest)
    }

    /**
     * Each call creates a new dialog and replaces pDialog, and the listeners dismiss whichever
     * dialog is held when they run.
     */
    fun DisplayProgressDialog(caption : String){
        pDialog = ProgressDialog(context)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate=false
        pDialog.show()
    }

}
