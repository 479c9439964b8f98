/*
 * Shows courses in a two-column grid next to a vertical list of category tags. Both lists start
 * with placeholder adapters and are filled once a JSON home-data request returns. The OkHttp
 * callback parses the response on a background thread, then on the main thread stores the courses
 * and builds the tags. updateUI then rebuilds the tag list and calls filterCourses, which builds
 * the grid from selectedTag. Tapping a tag changes selectedTag and repeats that rebuild. Tapping a
 * course opens the video player with its episodes.
 */
package com.galrelin.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CategoryActivity : AppCompatActivity() {

    private lateinit var tagRecycler: RecyclerView
    private lateinit var courseRecycler: RecyclerView

    /**
     * These fields are changed only on the main thread, inside runOnUiThread or adapter callbacks.
     * The tag "全部" is always first and shows every course.
     */
    private var allCourses = listOf<Course>()
    private var tags = listOf("全部")
    private var selectedTag = "全部"
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        setContentView(R.layout.activity_category)

        // 返回键回到首页
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val intent = Intent(this@CategoryActivity, IndexActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        })

        tagRecycler = findViewById(R.id.recycler_category_tags)
        courseRecycler = findViewById(R.id.recycler_courses)

        tagRecycler.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        courseRecycler.layoutManager = GridLayoutManager(this, 2)

        // Placeholder adapters with no-op callbacks keep both lists attached until the network
        // data arrives.
        tagRecycler.adapter = TagAdapter(tags, selectedTag) {}
        courseRecycler.adapter = CourseAdapter(emptyList()) {}

        val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
        resources.getDimensionPixelSize(statusBarHeightId)
        tagRecycler.setPadding(0, 35, 0, 0)
        courseRecycler.setPadding(0, 35, 0, 0)

        try { fetchCategoryData() } catch (e: Exception){ e.printStackTrace() }
    }

    private fun fetchCategoryData() {
        val client = OkHttpClient()
        // The system property galrelin.category.url, when set, overrides the default address.
        val request = Request.Builder().url(System.getProperty("galrelin.category.url", "https://videos.example/home_data.json")).build()

        client.newCall(request).enqueue(object : Callback {
            // A failed request is ignored, so the screen keeps its placeholder lists.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body or a null parse result returns without touching the UI.
                    val json = response.body?.string() ?: return
                    val data = Gson().fromJson(json, HomeResponse::class.java) ?: return

                    runOnUiThread {
                        try {
                            // An empty course list keeps whatever courses and tags were shown
                            // before.
                            if (data.courseList.isNotEmpty()){
                                allCourses = data.courseList.toMutableList()
                                // Example: categories [A, B, A] give the tags [全部, A, B], in
                                // first-seen order, with null categories skipped.
                                val list = allCourses.mapNotNull { it.category }.distinct().toMutableList()
                                list.add(0,"全部")
                                tags = list
                                updateUI()
                            }
                        } catch (e: Exception){ e.printStackTrace() }
                    }

                } catch (e: Exception){}
            }
        })
    }

    private fun updateUI(){
        try {
            // The tag callback calls updateUI again, so the tag adapter is recreated with the
            // newly selected tag passed in.
            tagRecycler.adapter = TagAdapter(tags, selectedTag) { tag ->
                selectedTag = tag
                filterCourses()
                updateUI()
            }
            filterCourses()
        } catch (e: Exception){ e.printStackTrace() }
    }

    private fun filterCourses(){
        try {
            // The list is reversed, so response order [c1, c2, c3] is shown as c3, c2, c1. The
            // same applies after filtering by tag.
            val list = if(selectedTag=="全部") allCourses.reversed()
            else allCourses.filter{it.category==selectedTag}.reversed()

            courseRecycler.adapter = CourseAdapter(list) { course ->
                try {
                    val intent = Intent(this@CategoryActivity, VideoPlayerActivity::class.java)
                    intent.putExtra("title", course.title ?: "未知")
                    // A course with no episodes sends an empty url. The episodes are copied into
                    // an ArrayList so putExtra takes its Serializable overload.
                    intent.putExtra("url", course.episodes.firstOrNull()?.url ?: "")
                    intent.putExtra("list", ArrayList(course.episodes))
                    startActivity(intent)
                } catch (e: Exception){}
            }
        } catch (e: Exception){}
    }

    /**
     * Each of these takes a View so it can serve as a click handler. Transitions are suppressed by
     * both the flag and overridePendingTransition(0,0).
     */
    fun goIndex(v: View){
        val i = Intent(this, IndexActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(i)
        overridePendingTransition(0,0)
    }

    /**
     * No reuse flag is set here, so this starts a new CategoryActivity on top of the current one.
     */
    fun goCategory(v: View){
        val i = Intent(this, CategoryActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(i)
        overridePendingTransition(0,0)
    }

    fun goMy(v: View){
        val i = Intent(this, MyActivity::class.java)
        i.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
        startActivity(i)
        overridePendingTransition(0,0)
    }
}
