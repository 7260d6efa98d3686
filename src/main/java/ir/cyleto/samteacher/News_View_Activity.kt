/*
 * Shows one news item taken from the shared selectedNews object. The header image, date, summary
 * and title are filled straight from that object. getNews then fetches the full text and picture
 * count from the server with Volley, behind a non-cancelable progress dialog. On success, the
 * picture count sets how many image pages the ViewPager gets. selectedNews must be set before this
 * activity starts, or the !! accesses throw.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_NEWS_PIC_URL
import ir.cyleto.samteacher.models.BASE_PUBLIC_URL
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide

import ir.cyleto.samteacher.Fragments.Image_Fragment
import ir.cyleto.samteacher.models.selectedNews

import org.json.JSONException
import org.json.JSONObject

class News_View_Activity : AppCompatActivity() {
    /**
     * Created by DisplayProgressDialog, which getNews calls before queuing the request, so both
     * listeners find it initialized.
     */
    lateinit var pDialog: ProgressDialog
    /**
     * Number of pictures reported by the server; it must be set before setupViewPager runs because
     * the loop bound reads it.
     */
    var picCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below. The header image is the first
        // picture of the item, schoolID/ID(1).jpg under BASE_NEWS_PIC_URL.
        setContentView(R.layout.news_view_layout)
        //region image
        Glide.with(this)
                .load("${BASE_NEWS_PIC_URL}${selectedNews!!.schoolID}/${selectedNews!!.ID}(1).jpg")
                .into(findViewById<ImageView>(R.id.nv_image))
        //endregion
        findViewById<TextView>(R.id.nv_date).text = "${selectedNews!!.date.shDay} ${selectedNews!!.date.monthName()} ${selectedNews!!.date.shYear}"
        val summary = findViewById<TextView>(R.id.nv_sumery)
        summary.text = selectedNews!!.summary
        val title = findViewById<TextView>(R.id.nv_title)
        title.text = selectedNews!!.title
        // Called after the local fields are filled, so title, summary and date show while the full
        // text is still loading.
        getNews()
        findViewById<ImageView>(R.id.nv_goBack).setOnClickListener {
            finish()
        }
    }

    fun getNews() {
        // The dialog cannot be cancelled, so the user waits until one of the listeners dismisses
        // it.
        DisplayProgressDialog("در حال دریافت خبر ...")
        // A new request queue is created on every call.
        val queue = Volley.newRequestQueue(this)
        val url = "${BASE_PUBLIC_URL}news.php?i=${selectedNews!!.ID}"
        val request = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    try {
                        val strResp = response.toString()
                        val jsonResults = JSONObject(strResp)
                        val newsArray = jsonResults.getJSONArray("news")
                        // On an empty array nothing is filled and no pager is built, but the
                        // dialog is still dismissed below.
                        if (newsArray.length() > 0) {
                            val jsonInner = newsArray.getJSONObject(0)
                            findViewById<TextView>(R.id.nv_news).text = jsonInner.getString("descripte")
                            picCount = jsonInner.getInt("picCount")
                            // Only a positive count makes the picture row visible. setupViewPager
                            // still runs with 0, and the range 1..0 then gives an empty adapter.
                            if (picCount > 0)
                                findViewById<LinearLayout>(R.id.nv_pics).visibility = View.VISIBLE
                            setupViewPager()
                        }
                    } catch (e: JSONException) {
                        // a reply that is not the news (an error page) is shown as a failed request
                        Toast.makeText(this@News_View_Activity, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                        startActivity(Intent(this@News_View_Activity, ConnectionErrorActivity::class.java))
                    }
                    // Placed after try/catch so the dialog closes for both parsed and unparsable
                    // replies.
                    if (pDialog != null && pDialog.isShowing)
                        pDialog.dismiss()
                },
                Response.ErrorListener { error ->
                    Toast.makeText(this@News_View_Activity, "خطا در اتصال به اینترنت", Toast.LENGTH_LONG).show()
                    // The error screen is opened on top; this activity is not finished.
                    startActivity(Intent(this@News_View_Activity, ConnectionErrorActivity::class.java))
                    if (pDialog != null && pDialog.isShowing)
                        pDialog.dismiss()
                })
        queue.add(request)
    }

    private fun setupViewPager() {
        val manager = supportFragmentManager
        val adapter = ViewPagerAdapter(manager)
        // Picture numbers start at 1. With picCount 3, fragments for 1, 2 and 3 are added, and
        // page position 0 shows picture 1.
        for (i in 1..picCount) {
            adapter.addFragment(Image_Fragment.newInstance(i), "")
        }
        val viewPager = findViewById<ViewPager>(R.id.vn_viewpager)
        viewPager.setAdapter(adapter)
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each belongs to the same
     * page. Every title added here is empty.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }
    }

    /**
     * Each call replaces pDialog with a new dialog, so only the latest one is dismissed by the
     * listeners.
     */
    fun DisplayProgressDialog(caption: String) {
        pDialog = ProgressDialog(this)
        pDialog.setMessage(caption)
        pDialog.setCancelable(false)
        pDialog.isIndeterminate = false
        pDialog.show()
    }
}
