/*
 * Displays the shared scorelists collection in a list, and the back button finishes the screen.
 */
package ir.cyleto.samteacher

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import ir.cyleto.samteacher.Adapter.ScoreLists_Adapter
import ir.cyleto.samteacher.models.scorelists

import kotlinx.android.synthetic.main.scorelists_layout.*

class ScoreLists_Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.scorelists_layout)

        sl_Recycler.layoutManager = LinearLayoutManager(this)
        // The adapter is given the shared scorelists, not a copy made here.
        sl_Recycler.adapter = ScoreLists_Adapter(scorelists)

        sl_goBack.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Notifying on resume makes changes to scorelists made while another screen was in front
        // appear on return.
        sl_Recycler.adapter!!.notifyDataSetChanged()
    }

}
