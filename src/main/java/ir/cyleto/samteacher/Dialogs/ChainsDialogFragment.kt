/*
 * Shows a dialog with a two-level expandable tree of the chains under the shared
 * questionsList.selectedChain, and stores selections on the Chain objects themselves. When the
 * view is created, a selectedChain with no children triggers an API fetch that picks the chain
 * matching the lesson id given to newInstance. Otherwise the existing tree is built with its
 * earlier selections intact. The "check all" box sets the flags on both levels and rebuilds the
 * adapter. Dismissing reports 2 to the host, which must implement IExamHomeworkReturnDialog.
 */
package ir.cyleto.samteacher.Dialogs

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import ir.cyleto.samteacher.APIInterface
import ir.cyleto.samteacher.Adapter.ChainsExpandableAdapter
import ir.cyleto.samteacher.ConnectionErrorActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.Chain
import ir.cyleto.samteacher.models.ChainsResponse
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.questionsList

import java.util.SortedMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChainsDialogFragment : DialogFragment() {

    /**
     * Assigned in onAttach only when the host context implements the interface.
     */
    lateinit var classTabTargetInterface: IExamHomeworkReturnDialog

    var expandableListAdapter: ExpandableListAdapter? = null
    /**
     * Ids of the first-level children in ascending order. An id's index in this list is its group
     * position in the view.
     */
    var expandableListTitle = ArrayList<Int>()
    /**
     * The values are the same childsList objects held in the chain tree, so selections made
     * through the adapter change the shared model.
     */
    var expandableListDetail: SortedMap<Int, ArrayList<Chain>>? = null
    var expandableListView: ExpandableListView? = null
    lateinit var checkAll:CheckBox
    lateinit var okButton:Button
    var lessonID=0
    var changed=false

    companion object {
        fun newInstance(
            lessonID:Int
        ): ChainsDialogFragment {
            val f = ChainsDialogFragment()
            val args = Bundle()
            // Read back under the same key in onCreateView, where a missing key gives 0.
            args.putInt("id",lessonID)
            f.arguments = args
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.chains_dialoge,
            container, false
        )

        expandableListView = view.findViewById(R.id.cd_expandableListView)
        checkAll = view.findViewById(R.id.cd_checkAll)
        okButton = view.findViewById(R.id.cd_ok)

        // Arguments are set only by newInstance, so a fragment built any other way makes this line
        // throw.
        lessonID = arguments!!.getInt("id",0)

        // An empty child list is taken to mean no tree has been loaded yet.
        if (questionsList.selectedChain.childsList.isEmpty()){
            getChains(lessonID)
        }else {
            fillTree()
        }

        // At click time, isChecked already holds the new state, and it is copied to the first and
        // second levels only. The group keys stay the same, so expandableListTitle can be reused.
        checkAll.setOnClickListener {
            questionsList.selectedChain.childsList.forEach {
                it.isSelected=checkAll.isChecked
                it.childsList.forEach { ch->
                    ch.isSelected=checkAll.isChecked
                }
            }
            expandableListDetail = fillHashMap()
            expandableListView!!.setAdapter(
                ChainsExpandableAdapter(
                    context!!, expandableListTitle,
                    expandableListDetail!!
                )
            )
        }
        okButton.setOnClickListener {
            dismiss()
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface is ignored here and leaves the field
            // unassigned.
            classTabTargetInterface = context as IExamHomeworkReturnDialog
        } catch (e: Exception) {
        }

    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        classTabTargetInterface.onReturnDialog(2)
    }



    fun fillTree() {
        // The box is checked when no first-level child is unselected. With no children, any()
        // gives false, so the box starts checked.
        checkAll.isChecked=!questionsList.selectedChain.childsList.any {
            !it.isSelected
        }
        expandableListDetail = fillHashMap()
        // The keys of the sorted map are copied in ascending order. For child ids 5, 2 and 9, the
        // groups are ordered 2, 5, 9.
        expandableListTitle = ArrayList(expandableListDetail!!.keys)
        expandableListAdapter =
            ChainsExpandableAdapter(context!!, expandableListTitle, expandableListDetail!!)
        expandableListView!!.setAdapter(expandableListAdapter)

        // Expand groups that are not selected but have some selected children
        questionsList.selectedChain.childsList.forEach {
            if (!it.isSelected) {
                val hasSelectedChild=it.childsList.any { child->
                    child.isSelected
                }
                if (hasSelectedChild){
                    // Keys are unique, so this finds the single group position for the chain's id.
                    val groupPosition = expandableListTitle.indexOfLast { g-> g==it.id }
                    expandableListView!!.expandGroup(groupPosition)
                }
            }
        }

            // The button is made visible only after a tree has been built.
            okButton.visibility = View.VISIBLE

    }


    /**
     * If two children share an id, the later one's list overwrites the earlier one in the HashMap.
     * toSortedMap then orders the groups by id.
     */
    private fun fillHashMap(): SortedMap<Int, ArrayList<Chain>> {
        val expandableListDetail = HashMap<Int, ArrayList<Chain>>()
        questionsList.selectedChain.childsList.forEach {
            expandableListDetail[it.id] = it.childsList
        }
        return expandableListDetail.toSortedMap()
    }


    private fun getChains(lessonID:Int) {
        val apiService = client.create(APIInterface::class.java)
        // The request carries no lesson id, so the matching chain is chosen on the client.
        val call = apiService.getChainsTest()
        Log.d("call", call.request().toString())

        call.enqueue(object : Callback<ChainsResponse> {
            override fun onResponse(
                call: Call<ChainsResponse>,
                response: Response<ChainsResponse>
            ) {
                // A dialog closed before the answer has no tree to fill.
                if (!isAdded) return
                // An unsuccessful response is only dropped, which leaves the dialog with no tree
                // and a hidden OK button.
                if (response.isSuccessful) {

                    // A successful response with a null body throws here.
                    Log.d("qq", response.body()!!.toString())
                    val chainsList: ArrayList<Chain> =
                        response.body()!!.chainsList

                    // No chain in the response with this id gives an empty tree.
                    questionsList.selectedChain =
                        chainsList.findLast{ it.id==lessonID } ?: Chain()

                    // Retrofit delivers callbacks on the Android main thread, so the views can be
                    // changed directly.
                    fillTree()
                }
            }

            override fun onFailure(call: Call<ChainsResponse>, t: Throwable) {
                Log.d("thr", t.toString())
                // A dialog closed before the failure can start nothing.
                if (!isAdded) return

                // Shows the connection error message followed by the throwable's message.
                Toast.makeText(
                    this@ChainsDialogFragment.context,
                    "خطا در اتصال به اینترنت" + t.message,
                    Toast.LENGTH_LONG
                ).show()
                // Opens the connection error screen and leaves this dialog in place.
                startActivity(
                    Intent(
                        this@ChainsDialogFragment.context,
                        ConnectionErrorActivity::class.java
                    )
                )


            }
        })
    }

}
