/*
 * Starts each test with a local server that records every request it receives. Free helpers then
 * pump Robolectric's main looper until a condition holds and read or search the texts a view tree
 * shows. Tests change routes before building an activity, then inspect requests for what the app
 * sent.
 */
package com.galrelin.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Base of the tests: a MockWebServer answering by path, with every server setting pointed at it. */
open class AppTest {
    val server = MockWebServer()
    /**
     * The map starts with the shared HOME payload. Because the dispatcher reads it on every
     * request, a test can replace or add entries before creating the activity that fetches them.
     */
    val routes = mutableMapOf("/home_data.json" to HOME)
    /**
     * Requests are appended in arrival order. Tests read last() for the most recent body, or
     * isEmpty() to show that nothing was sent.
     */
    val requests = mutableListOf<RecordedRequest>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                return routes[request.path]?.let { MockResponse().setBody(it) } ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The trailing slash is dropped so paths such as /api/user/login append cleanly to the
        // user API base.
        val base = server.url("/").toString().trimEnd('/')
        // The home and category screens both read the same payload path.
        System.setProperty("galrelin.home.url", "$base/home_data.json")
        System.setProperty("galrelin.category.url", "$base/home_data.json")
        System.setProperty("galrelin.user.api", base)
        System.setProperty("galrelin.pay.url", "$base/wxpay/unifiedorder")
    }

    @After
    fun stopServer() = server.shutdown()

    companion object {
        // Three courses, two of them in Science. Section More lists index 7, which lies past the
        // three courses. The banners' targetIndex values point at courses 1 and 0.
        const val HOME = """{"courseList":[
            {"title":"Math","poster":"/p0.png","category":"Science","episodes":[{"name":"M1","url":"m1"},{"name":"M2","url":"m2"}]},
            {"title":"Songs","poster":"/p1.png","category":"Music","episodes":[{"name":"S1","url":"s1"}]},
            {"title":"Physics","poster":"/p2.png","category":"Science","episodes":[{"name":"P1","url":"p1"}]}],
          "homeCategories":[{"title":"Hot","courseIds":[0,1]},{"title":"More","courseIds":[2,7]}],
          "bannerList":[{"mobile_image":"/b0.png","tablet_image":"/b0.png","targetIndex":1},
            {"mobile_image":"/b1.png","tablet_image":"/b1.png","targetIndex":0}]}"""
    }
}

/** OkHttp answers on its own threads and posts back to the main looper: idle it until [done]. */
fun waitUntil(done: () -> Boolean) {
    // At most 500 rounds of about 10 ms, so roughly five seconds before the condition counts as
    // unmet. Each round first runs whatever callbacks were posted to the main looper.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

/**
 * Collects texts depth first in child order. A view that is not VISIBLE contributes nothing, and a
 * hidden group hides all its descendants. Buttons and EditTexts count because they are TextViews.
 */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    this is TextView -> listOf(text.toString())
    else -> emptyList()
}

/** Lays a RecyclerView out again, after an adapter change, and gives the texts it shows. */
fun RecyclerView.shown(): List<String> {
    // measure(0, 0) passes unspecified specs, and the fixed 1080 by 4000 layout makes the
    // RecyclerView bind rows as children before their texts are read.
    measure(0, 0); layout(0, 0, 1080, 4000)
    return texts()
}

/**
 * Finds the first TextView whose text matches, visible or not. A subtree without a match throws,
 * runCatching turns that into null so the search moves on to the next child, and only the
 * top-level failure escapes.
 */
fun View.findText(text: String): View =
    if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { runCatching { g.getChildAt(it).findText(text) }.getOrNull() } }
        ?: throw AssertionError("no view shows $text")
