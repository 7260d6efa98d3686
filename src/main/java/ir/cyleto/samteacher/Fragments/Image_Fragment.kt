/*
 * Shows one news picture chosen by position. newInstance stores the position in the fragment's
 * arguments. onCreateView then builds the image address from BASE_NEWS_PIC_URL, the selected news
 * item's schoolID and ID, and that position, and Glide loads the picture into the image view.
 * selectedNews must be set before the view is created, and the fragment must be made through
 * newInstance so that "pos" exists.
 */
package ir.cyleto.samteacher.Fragments

import ir.cyleto.samteacher.models.BASE_NEWS_PIC_URL
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.models.selectedNews

class Image_Fragment : Fragment() {
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v=inflater.inflate(R.layout.images_item_layout,container,false)
        val recyclerView=v.findViewById<RecyclerView>(R.id.ft_Recycler)
        val  imageView:ImageView=v.findViewById(R.id.imageView)
        val title=v.findViewById<TextView>(R.id.ii_title)

        val pos = arguments!!.getInt("pos")
        // For example, schoolID 5, ID 12 and pos 2 give BASE_NEWS_PIC_URL followed by 5/12(2).jpg.
        val uri="${BASE_NEWS_PIC_URL}${selectedNews!!.schoolID}/"+selectedNews!!.ID+"("+pos.toString()+").jpg"
        Glide.with(v).load(uri).into(imageView)
        return v
    }
    companion object {
        fun newInstance(position: Int) : Image_Fragment {
            val fragment = Image_Fragment()
            val args = Bundle()
            args.putInt("pos", position)
            fragment.arguments = args
            return fragment
        }
    }
}
