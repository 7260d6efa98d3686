/*
 * Lists the current teacher's tests, fetched from the server, and routes taps to either an online
 * results screen or the test view screen. onResume fetches the tests again each time the screen
 * comes to the front, replacing samTestsList and the adapter. The progress bar shown before the
 * request is hidden in both the success and the failure callback. The add button and item taps
 * both write the shared selectedSamTest before they launch the next screen; only class ids travel
 * in the intent.
 */
package ir.cyleto.samteacher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import ir.cyleto.samteacher.Adapter.SamTestAdapter
import ir.cyleto.samteacher.Dialogs.SelectLessonDialogFragment
import ir.cyleto.samteacher.models.GeneralItemClickListener
import ir.cyleto.samteacher.models.SamTest
import ir.cyleto.samteacher.models.SamTestsResponse
import ir.cyleto.samteacher.models.client
import ir.cyleto.samteacher.models.createSamFolder
import ir.cyleto.samteacher.models.selectedSamTest
import ir.cyleto.samteacher.models.teacher

import kotlinx.android.synthetic.main.public_layout.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SamQActivity : AppCompatActivity(), GeneralItemClickListener {

    /**
     * This list is replaced as a whole on each successful fetch, and onItemClick looks ids up in
     * it, so it must stay the same list the adapter shows.
     */
    var samTestsList = arrayListOf<SamTest>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.public_layout)

        createSamFolder(this, this)

        P_Recycler.layoutManager = LinearLayoutManager(this)
        P_fab.visibility = View.VISIBLE
        P_title.text = getString(R.string.tests)

        P_fab.setOnClickListener {
            // A fresh SamTest goes into the shared selectedSamTest before the lesson dialog opens,
            // so a new test starts blank instead of carrying over the last tapped test.
            selectedSamTest = SamTest()
            SelectLessonDialogFragment().show(supportFragmentManager, "dialog")
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in onCreate reloads the list every time the screen returns to
        // the front, so edits made on later screens show up.
        retGetSamTests()

    }


    private fun retGetSamTests() {
        P_progressBar.visibility = View.VISIBLE
        val apiInterface = client.create(APIInterface::class.java)
        val call: Call<SamTestsResponse> = apiInterface.getTests(teacher.te_ID)
        call.enqueue(object : Callback<SamTestsResponse?> {

            override fun onResponse(
                    call: Call<SamTestsResponse?>,
                    response: Response<SamTestsResponse?>
            ) {
                // On a non-2xx response the old list and adapter stay as they are, and only the
                // spinner is hidden.
                if (response.isSuccessful) {
                    samTestsList = response.body()!!.testsList
                    // A new adapter is built because samTestsList now points to a different list
                    // object.
                    P_Recycler.adapter = SamTestAdapter(samTestsList, this@SamQActivity)
                }
                P_progressBar.visibility = View.GONE
            }

            override fun onFailure(call: Call<SamTestsResponse?>, t: Throwable) {
                P_progressBar.visibility = View.GONE
                // The message is concatenated directly after the Persian text, so a null message
                // appears as "null".
                Toast.makeText(this@SamQActivity, "خطا در اتصال به اینترنت" + t.message, Toast.LENGTH_LONG).show()
                startActivity(Intent(this@SamQActivity, ConnectionErrorActivity::class.java))
            }
        })
    }

    override fun onItemClick(id: Int, view: Int) {
        // findLast picks the last match if ids repeat, and !! throws if no test has this id.
        selectedSamTest = samTestsList.findLast { it.id == id }!!

        // view holds the resource id of the tapped child view.
        if (view == R.id.ti_visitOnlineTest) {

            // testersID holds the class ids joined by '-'
            val classesID = ArrayList<Int>()
            // For testersID "3-7-" the split gives "3", "7" and "", and the empty piece is
            // skipped, giving [3, 7]; a non-numeric piece makes toInt throw.
            selectedSamTest.testersID.split("-".toRegex()).forEach {
                if (it.isNotEmpty()) classesID.add(it.toInt())
            }

            val intent = Intent(this, OnlineHMresultsActivity::class.java)
            intent.putExtra("mood", "test")
            intent.putIntegerArrayListExtra("classes", classesID)
            startActivity(intent)

        } else {
            // Any other tapped view opens SamTestViewActivity, which works on the selectedSamTest
            // set just above.
            startActivity(Intent(this, SamTestViewActivity::class.java))
        }
    }
}
