/*
 * Displays a list of News items in a RecyclerView, with one inflated news_items row per entry.
 * onBindViewHolder passes the item at each position to NewsHolder.bindItems, which fills in the
 * image, date, title and summary. Tapping the whole row only logs. Tapping the ni_complete view
 * stores the item in the shared selectedNews and then opens News_View_Activity.
 */
package ir.cyleto.samteacher.Adapter

import ir.cyleto.samteacher.models.BASE_NEWS_PIC_URL
import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import ir.cyleto.samteacher.News_View_Activity
import ir.cyleto.samteacher.R
import ir.cyleto.samteacher.inflate
import ir.cyleto.samteacher.models.News
import ir.cyleto.samteacher.models.selectedNews

/**
 * The list is read only by index and size, so changes to it appear only after the adapter is
 * notified.
 */
class News_Adapter(private val news: ArrayList<News>) : RecyclerView.Adapter<News_Adapter.NewsHolder>() {



    override fun onBindViewHolder(holder: NewsHolder, position: Int) {
        val itemNews = news[position]
        holder.bindItems(itemNews)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsHolder {
        val inflatedView = parent.inflate(R.layout.news_items, false)
        return NewsHolder(inflatedView)
    }

    override fun getItemCount() = news.size

    class NewsHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            Log.d("RecycleView", "CLICK")
        }


        fun bindItems(news: News) {
            // The picture URL is the base + schoolID + "/" + ID + "(1).jpg"; for schoolID 12 and
            // ID 5, the path ends in "12/5(1).jpg".
            Glide.with(view.context).load("${BASE_NEWS_PIC_URL}"+news.schoolID+"/"+news.ID+"(1).jpg").into(view.findViewById<ImageView>(R.id.ni_Image))
            val date :TextView=view.findViewById(R.id.ni_Date)
            // The date line ends with the news ID, e.g. "3 <month> 1400 5".
            date.text="${news.date.shDay} ${news.date.monthName()} ${news.date.shYear} ${news.ID}"
            val title :TextView=view.findViewById(R.id.ni_Title)
            title.text=news.title
            val summary :TextView=view.findViewById(R.id.ni_Summary)
            summary.text=news.summary
            val complete :TextView=view.findViewById(R.id.ni_complete)
            // selectedNews is set before startActivity, so it already holds this item when the
            // activity is launched; the listener is replaced on every bind, so a recycled row
            // opens its current item.
            complete.setOnClickListener {
                selectedNews = news
                view.context.startActivity(Intent(view.context,News_View_Activity::class.java))

            }
        }

        companion object {
            private const val News = "News"
        }
    }


}
