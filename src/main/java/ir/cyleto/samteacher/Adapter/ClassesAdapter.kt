/*
 * Shows the teacher's rooms as RecyclerView rows, each labelled with the room's title. Tapping a
 * row stores that room in the global selectedRoom and then starts SkyRoomActivity, which gets no
 * extras. The holder first registers itself as the row's click listener, which only logs, and
 * bindRoom replaces that listener on every bind.
 */
package ir.cyleto.samteacher.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.SkyRoomActivity
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.Rooms
import ir.cyleto.samteacher.models.selectedRoom

import java.util.ArrayList

class ClassesAdapter(private val classes: ArrayList<Rooms>) : RecyclerView.Adapter<ClassesAdapter.ClassesHolder>() {

    override fun onBindViewHolder(holder: ClassesHolder, position: Int) {
        val item = classes[position]
        holder.bindRoom(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassesHolder {
        val inflatedView = parent.inflate(R.layout.classes_item_layout, false)
        return ClassesHolder(inflatedView)
    }

    override fun getItemCount(): Int = classes.size

    class ClassesHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private val Grad = "GRAD"
        }

        /**
         * The click listener is replaced on every bind, so a recycled row opens the room it shows
         * now.
         */
        fun bindRoom(room: Rooms) {
            val txtTitle = view.findViewById<TextView>(R.id.classi_name)
            txtTitle.text = room.title

            view.setOnClickListener(){
                // selectedRoom must be set before the activity starts, because the room is passed
                // no other way.
                selectedRoom = room
                view.context.startActivity(Intent(view.context, SkyRoomActivity::class.java))
            }

        }
    }
}
