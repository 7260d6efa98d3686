/*
 * Lists the shared newsList in a vertical RecyclerView under a news title. The on-screen back
 * control only finishes this activity. The system back key instead starts Home and calls
 * finishAffinity, which clears this task's activities. As a result, pressing back here always
 * lands on a fresh Home.
 */
package ir.cyleto.samteacher

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import ir.cyleto.samteacher.Adapter.News_Adapter
import ir.cyleto.samteacher.models.newsList

import kotlinx.android.synthetic.main.public_layout.*

class News_Activity : AppCompatActivity() {
    private lateinit var adapter: News_Adapter
    private lateinit var linearLayoutManager: LinearLayoutManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.public_layout)
        P_title.text = getString(R.string.news)
        P_goBack.setOnClickListener{finish()}

        linearLayoutManager = LinearLayoutManager(this)
        // The adapter is built once from newsList in onCreate.
        adapter = News_Adapter(newsList)
        P_Recycler.layoutManager = linearLayoutManager
        P_Recycler.adapter = adapter
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val goHome  = Intent(this, Home::class.java)
        startActivity(goHome)
        finishAffinity()
    }

    override fun onResume() {
        super.onResume()
    }


}
