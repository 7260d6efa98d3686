/*
 * Home screen for the signed-in teacher. It lists the accounts stored in shared preferences and
 * fetches the teacher's schedule, score lists, news, unread-message count and chats in one GET
 * request into shared model lists, then builds a two-tab pager. onResume decides which path runs:
 * if scheduleList already has entries, start() draws at once; otherwise getSchuedle fetches the
 * data and calls start() on success. start() reads teacher and newMessage, so it must run after
 * they are filled. onBackPressed and onDestroy clear the shared lists, so the next resume fetches
 * everything again.
 */
package ir.cyleto.samteacher

import ir.cyleto.samteacher.models.BASE_URL
import ir.cyleto.samteacher.models.BASE_USER_PIC_URL
import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import co.ronash.pushe.Pushe

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout

import ir.cyleto.samteacher.Dialogs.ChangeProfileImageDialog
import ir.cyleto.samteacher.Dialogs.SelectOnlineClassesDialog
import ir.cyleto.samteacher.Fragments.Weekly_fragment
import ir.cyleto.samteacher.Fragments.tools_Tab_Fragment
import ir.cyleto.samteacher.models.Chat
import ir.cyleto.samteacher.models.News
import ir.cyleto.samteacher.models.Schedule
import ir.cyleto.samteacher.models.ScoreList
import ir.cyleto.samteacher.models.chatsList
import ir.cyleto.samteacher.models.connErr
import ir.cyleto.samteacher.models.newMessage
import ir.cyleto.samteacher.models.newsList
import ir.cyleto.samteacher.models.scheduleList
import ir.cyleto.samteacher.models.scorelists
import ir.cyleto.samteacher.models.selectedSchedule
import ir.cyleto.samteacher.models.teacher

import kotlinx.android.synthetic.main.home_layout.*

import org.jetbrains.anko.defaultSharedPreferences
import org.json.JSONException
import org.json.JSONObject

class Home : AppCompatActivity() {
    /**
     * Set to true at the end of start(), once the tabs have been built.
     */
    var startted = false
    /**
     * Assigned in onCreate; start() dereferences it with !!, so start() must not run before
     * onCreate has set it.
     */
    var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    /**
     * Names shown in the account list, in slot order; index i here matches index i of
     * accountsSlot.
     */
    var accountsName = ArrayList<String>()
    // The stored slot (1..accountsNum) of each name in the list; a slot with a short name is skipped
    var accountsSlot = ArrayList<Int>()

    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_layout)
        Log.e("loading","view set")
        val prefs = defaultSharedPreferences
        // accountsNum is read as the highest slot number, and slots 1..accountsNum are scanned;
        // with 0 the loop and the list adapter are both skipped.
        val accounts = defaultSharedPreferences.getInt("accountsNum",0)
        if(accounts > 0){
            for(i in 1..accounts){
                val name = prefs.getString("name$i","")!!
                    // A name of two characters or fewer marks an empty slot: its user, pass and
                    // name keys are removed, but accountsNum is left unchanged. For example, with
                    // accountsNum 3 and an empty name2, the list shows two names and accountsSlot
                    // is [1, 3].
                    if(name.length>2) {
                        accountsName .add(name)
                        accountsSlot.add(i)
                    }
                else{
                    defaultSharedPreferences.edit().remove("user"+i).apply()
                    defaultSharedPreferences.edit().remove("pass"+i).apply()
                    defaultSharedPreferences.edit().remove("name"+i).apply()
                }
            }
            val hlist=findViewById<ListView>(R.id.h_list)
            // The adapter wraps accountsName directly, so row position equals the index into
            // accountsSlot.
            hlist.adapter = ArrayAdapter<String>(this,R.layout.account_item_layout,accountsName)
        }
        Log.e("loading","accounts detected")

        var permission = arrayOf(Manifest.permission.RECORD_AUDIO,Manifest.permission.INTERNET,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The request is asynchronous with request code 0, and loading continues without waiting
        // for the user's answer.
        ActivityCompat.requestPermissions(this,permission,0)
        Log.e("loading","permissions requested")
        Pushe.initialize(this, true)
        Log.e("loading","pushe initialized")
        viewPager = findViewById(R.id.viewpager)
        H_suport.setOnClickListener{
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+982100000000", null))
            startActivity(intent)
        }

        // Toggles the account panel; onBackPressed also closes this panel when it is open.
        H_AddAccount@ h_user.setOnClickListener{
            val h = findViewById<LinearLayout>(R.id.h_accounts)
            if(h.visibility == View.VISIBLE){
                h.visibility = View.GONE
            }else{
                h.visibility = View.VISIBLE
            }
        }

        // ArrayAdapter reports a row's position as its id, so id indexes accountsSlot; with slots
        // [1, 3], tapping the second row passes 3. finishAffinity clears this task before the
        // splash screen starts with the chosen slot.
        h_list@ h_list.setOnItemClickListener { _, _, _, id ->
            val i= Intent(this,Splash_Activity::class.java)
            i.putExtra("account",accountsSlot[id.toInt()])
            finishAffinity()
            startActivity(i)
        }
        // Opens login with the addAccount flag after closing every activity in the task.
        h_addAccount@ h_addAccount.setOnClickListener{
            val i= Intent(this,LoginActivity::class.java)
            i.putExtra("addAccount",true)
            finishAffinity()
            startActivity(i)
        }

        h_teacherImage.setOnClickListener{
            ChangeProfileImageDialog.newInstance().show(supportFragmentManager, "dialog")
        }

        NewChats@ h_messaing.setOnClickListener{
            val i= Intent(this,Chats_Activity::class.java)
            startActivity(i)
        }

        SkyRoom@h_onlineClass.setOnClickListener{
            // Online classes need a positive skyID; otherwise a long toast says they are
            // unavailable for this user.
            if (teacher.skyID >0) {
                val selectOnlineClassesDialog = SelectOnlineClassesDialog()
                val fragmentManager = supportFragmentManager
                selectOnlineClassesDialog.show(fragmentManager, "dialog")
            }else
                Toast.makeText(this, "متاسفانه با این نام کاربری امکان برگزاری کلاس آنلاین وجود ندارد" ,Toast.LENGTH_LONG).show()
        }

        News@ h_news.setOnClickListener{
            startActivity(Intent(this,News_Activity::class.java))
        }
    }

    /**
     * The first back press only closes an open account panel, and a later press finishes the task.
     * scheduleList is cleared in both cases, so the next onResume fetches again.
     */
    override fun onBackPressed() {
        val h = findViewById<LinearLayout>(R.id.h_accounts)
        if(h.visibility == View.VISIBLE){
            h.visibility = View.GONE
        }else{
            finishAffinity()
            super.onBackPressed()
        }
        scheduleList.clear()
    }

    /**
     * Uses an empty scheduleList as the sign that the data must be fetched; start() runs again on
     * every resume once data exists.
     */
    override fun onResume() {
        super.onResume()
        if(scheduleList.size > 0)
            start()
        else
            getSchuedle()
    }

    /**
     * Clears the shared model lists so no stale data outlives this screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        scheduleList.clear()
        scorelists.clear()
        newsList.clear()
        chatsList.clear()
    }

    fun start(){

        // With both caches off, a photo replaced at the same URL is downloaded again instead of
        // served from cache.
        val requestOptions = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
        // The picture URL is BASE_USER_PIC_URL followed by te_ID and ".jpg"; the user drawable
        // shows while it loads or if it fails.
        Glide.with(this)
                .load("${BASE_USER_PIC_URL}" + teacher.te_ID + ".jpg").apply(requestOptions).centerCrop()
                .placeholder(R.drawable.user).into(h_teacherImage)
        // Each call builds a new adapter with new fragment instances.
        setupViewPager(viewPager!!)

        Log.e("loading","set profile Image")

        tabLayout = findViewById(R.id.tabs)
        tabLayout!!.setupWithViewPager(viewPager)
        // Selects the last tab; with two tabs, index 1 is the schedule tab because Weekly_fragment
        // is added second.
        tabLayout!!.getTabAt(tabLayout!!.tabCount-1)!!.select()
        startted = true

        Log.e("loading","tabLayout set")
        h_progress.visibility = View.GONE
        // The unread count is always written, but the badge is shown only when it is above zero.
        h_newMessage.text = newMessage.toString()

        if(newMessage > 0){
            h_newMessage.visibility = View.VISIBLE
        }else   h_newMessage.visibility = View.GONE

        h_user.text = teacher.te_Name + " " + teacher.te_LastName
        Log.e("loading","start homePage")
    }

    private fun getSchuedle(){
        Log.e("loading","start geting schedule")
        // The progress bar stays visible until start() hides it.
        h_progress.visibility = View.VISIBLE
        // A new request queue is created for each fetch.
        val queue = Volley.newRequestQueue(this)
        val sendURL = "${BASE_URL}schudule.php?t_id=" + teacher.te_ID
        val scheduleRequest = StringRequest(Request.Method.GET, sendURL,
                Response.Listener<String> { response -> try {
                    Log.e("loading","schedule responded")
                    val j = JSONObject(response)
                    val list = j.getJSONArray("t_schedule")
                    // Cleared before refilling, so a repeated fetch does not duplicate entries.
                    scheduleList.clear()

                    for (i in 0 until list.length()) {
                        val a = list.getJSONObject(i)
                        scheduleList.add(Schedule(a))
                        // Reassigned on every pass but always to the first entry; an empty array
                        // leaves selectedSchedule unchanged and scheduleList empty, so the next
                        // resume fetches again.
                        selectedSchedule = scheduleList[0]
                    }
                    Log.e("loading","scheduleList filled")

                    //scorelist
                    val score_lists = j.getJSONArray("scoreLists")
                    scorelists.clear()
                    for (ss in 0 until score_lists.length()) {
                        val aa = score_lists.getJSONObject(ss)
                        scorelists.add(ScoreList(aa))
                    }
                    Log.e("loading","scorelists filled")

                    val news = j.getJSONArray("news")
                    // newsList is cleared only when the reply has news, so an empty array keeps
                    // the earlier items.
                    if (news.length() > 0) {
                        newsList.clear()
                        for (n in 0 until news.length()) {
                            val nn = news.getJSONObject(n)
                            newsList.add(News(nn))
                        }
                    }
                    // A missing newmessages key throws JSONException and takes the
                    // connection-error path.
                    newMessage = j.getInt("newmessages")

                    Log.e("loading","newMessage counted")

                    // Chats, unlike news, are always cleared and rebuilt from senders, then
                    // receivers, then channels.
                    chatsList.clear()
                    val senders = j.getJSONArray("senders")
                    if (senders.length() > 0) {
                        for (p in 0 until senders.length()) {
                            val pp = senders.getJSONObject(p)
                            chatsList.add(Chat(pp))
                        }
                    }
                    Log.e("loading","chatsList filled with senders")
                    val receiver =j.getJSONArray("receivers")
                    if (receiver.length() > 0) {
                        for (i in 0 until receiver.length()) {
                            val rr = receiver.getJSONObject(i)
                            // A receiver is added only if no chat in the list has the same
                            // username yet; a user who is both sender and receiver appears once,
                            // as the sender entry.
                            val r = chatsList.filter { chat -> chat.username == rr.getString("username") }
                            if (r.size == 0) {
                                chatsList.add(Chat(rr))
                            }
                        }
                    }
                    Log.e("loading","chatsList filled with receivers")

                    val channels = j.getJSONArray("channels")
                    if (channels.length() > 0) {
                        for (c in 0 until channels.length()) {
                            val cC = channels.getJSONObject(c)
                            // Channels are built by hand, not from JSON: the channel label is the
                            // first name and chName the last name, and no duplicate check is made.
                            val cChat = Chat()
                            cChat.id  = cC.getInt("id")
                            cChat.personFirstName = getString(R.string.channel)
                            cChat.personLastName = cC.getString("chName")
                            cChat.pakage =  cC.getString("pakage")
                            cChat.isChannel =  true
                            chatsList.add(cChat)
                        }
                    }
                    Log.e("loading","chatsList filled with channels")

                    //goto home page
                    start()
                } catch (e: JSONException) {
                    // A reply that is not the schedule's JSON is shown as a failed connection
                    Toast.makeText(this,getString(R.string.connectionError),Toast.LENGTH_LONG).show()
                    connErr(this)
                } },
                Response.ErrorListener {
                    // A network or HTTP failure gets the same toast and connErr call as an
                    // unreadable reply.
                    Toast.makeText(this,getString(R.string.connectionError),Toast.LENGTH_LONG).show()
                    connErr(this)
                })
        // Caching is off, so every fetch asks the server.
        scheduleRequest.setShouldCache(false)
        queue.add(scheduleRequest)
    }

    private fun setupViewPager(viewPager: ViewPager) {
        val adapter = ViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(tools_Tab_Fragment(), getString(R.string.tools))
        adapter.addFragment(Weekly_fragment(), getString(R.string.schedule))
        viewPager.adapter = adapter
    }

    /**
     * Holds fragments and titles in two parallel lists that addFragment keeps in step; all pages
     * must be added before the adapter is attached.
     */
    inner class ViewPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val fragmentList = ArrayList<Fragment>()
        private val fragmentTitleList = ArrayList<String>()

        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            fragmentList.add(fragment)
            fragmentTitleList.add(title)
        }

        /**
         * Tab titles come from the list filled by addFragment, at the same position as the
         * fragment.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return fragmentTitleList[position]
        }
    }
}
