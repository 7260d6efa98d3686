/*
 * Shows the shared chatsList in a vertical RecyclerView and opens a channel-creation dialog from
 * the floating button. The list is redrawn on every resume and whenever the dialog reports back.
 * Both the back arrow and the back key finish this screen and start Home anew.
 */
package ir.cyleto.samteacher

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import ir.cyleto.samteacher.Adapter.ChatsAdapter
import ir.cyleto.samteacher.Dialogs.CreateChannelDialogFragment
import ir.cyleto.samteacher.models.IExamHomeworkReturnDialog
import ir.cyleto.samteacher.models.chatsList

/**
 * Gets the channel dialog's return callback so the chat list redraws after a channel is made.
 */
class Chats_Activity : AppCompatActivity(), IExamHomeworkReturnDialog {
    override fun onReturnDialog(targetTab: Int) {
        // targetTab is ignored here; every return just triggers a full redraw of the shared list.
        findViewById<RecyclerView>(R.id.ch_Recycler).adapter!!.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chats_layout);

        findViewById<RecyclerView>(R.id.ch_Recycler).layoutManager = LinearLayoutManager(this)
        // The adapter receives the shared chatsList object itself, so notifyDataSetChanged is
        // enough to show changes made to it elsewhere.
        findViewById<RecyclerView>(R.id.ch_Recycler).adapter = ChatsAdapter(chatsList);

        findViewById<ImageView>(R.id.ch_goBack).setOnClickListener(View.OnClickListener {
            finish()
            startActivity(Intent(this, Home::class.java))
        })

        findViewById<FloatingActionButton>(R.id.ch_fab).setOnClickListener(View.OnClickListener {
            CreateChannelDialogFragment().show(supportFragmentManager, "dialog")
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        // Home is started again after finishing, so going back lands on a fresh Home screen.
        startActivity(Intent(this, Home::class.java))
    }

    override fun onResume() {
        super.onResume()
        findViewById<RecyclerView>(R.id.ch_Recycler).adapter!!.notifyDataSetChanged()
    }
}
