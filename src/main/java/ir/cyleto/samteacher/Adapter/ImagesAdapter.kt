/*
 * Shows one thumbnail per image name for the homework currently held in selectedHM, loading each
 * with Glide as a centre-cropped image. Tapping a thumbnail's container starts MediaPlayerActivity
 * with the same remote address and a flag marking it as not local.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_ONLINE_HM_PIC_URL
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.cyleto.samteacher.MediaPlayerActivity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.selectedHM

class ImagesAdapter(private val imageNames: List<String>) : RecyclerView.Adapter<ImagesAdapter.ImageHolder>() {

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        val imageName = imageNames[position]
        holder.bindImage(imageName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val inflatedView = parent.inflate(R.layout.images_item_layout, false)
        return ImageHolder(inflatedView)
    }

    override fun getItemCount(): Int {
        return imageNames.size
    }


    class ImageHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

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


        fun bindImage(imageName: String) {

            // For a selectedHM with HW_ID 42 and name "a.jpg" this gives BASE_ONLINE_HM_PIC_URL
            // followed by "/42/a.jpg". It throws if selectedHM is null, so a homework must be
            // selected before the list binds.
            val url="${BASE_ONLINE_HM_PIC_URL}/"+ selectedHM!!.HW_ID.toString()+"/"+imageName
            Glide.with(view)
                .load(url)
                .centerCrop()
                .into(view.findViewById<ImageView>(R.id.ii_image))

            // The listener sits on the ii_lay container, not the row root, so the root keeps the
            // holder's logging listener.
            view.findViewById<RelativeLayout>(R.id.ii_lay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(it: View?) {
                    val intent= Intent(view.context,MediaPlayerActivity::class.java)
                    intent.putExtra("isLocal",false)
                    intent.putExtra("url",url)
                    view.context.startActivity(intent)
                }
            })

        }
    }
}
