/*
 * Exercises the home page. It covers the privacy consent dialog that holds back every request
 * until agreed, and its agree and refuse outcomes in privacy_config. It also covers the sections,
 * tiles and banner built from the home payload, the banner's auto-advance and its timer thread
 * ending with the activity, survival of a non-JSON reply, and the bottom tabs from each page.
 * agreed() presets consent so the dialog is skipped.
 */
package com.galrelin.app

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexActivityTest : AppTest() {

    /**
     * commit() writes synchronously, so the activity built next already sees consent.
     */
    private fun agreed() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("privacy_config", Context.MODE_PRIVATE).edit().putBoolean("has_agree", true).commit()

    @Test
    fun consentIsAskedOnceThenHomeLoads() {
        val first = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        val root = first.window.decorView
        assertTrue(root.findViewById<View>(R.id.tv_privacy_content).isShown)
        // No request goes out before agreeing, so the home fetch waits on consent.
        assertTrue(requests.isEmpty())

        root.findViewById<View>(R.id.btn_agree).performClick()
        // After agreeing, the dialog leaves the window and the home data loads into the same
        // activity.
        assertNull(root.findViewById(R.id.btn_agree))
        val container = first.findViewById<LinearLayout>(R.id.container_categories)
        waitUntil { container.texts().contains("Hot") }

        val second = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        // A new activity finds has_agree stored and shows no dialog.
        assertNull(second.window.decorView.findViewById(R.id.tv_privacy_content))
        waitUntil { second.findViewById<View>(R.id.container_categories).texts().contains("Math") }
    }

    @Test
    fun refusingConsentClosesTheApp() {
        val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
        activity.window.decorView.findViewById<View>(R.id.btn_refuse).performClick()
        assertTrue(activity.isFinishing)
        // Refusing finishes the activity without storing any answer, so the dialog appears again
        // on the next launch.
        assertFalse(activity.getSharedPreferences("privacy_config", 0).contains("has_agree"))
    }

    /**
     * java.util.Timer threads are named Timer- followed by a number, so this count detects the
     * banner's timer.
     */
    private fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }

    @Test
    fun homeShowsSectionsAndTilesOpenThePlayer() {
        agreed()
        val timersBefore = timers()
        val controller = Robolectric.buildActivity(IndexActivity::class.java).setup()
        val activity = controller.get()
        val container = activity.findViewById<LinearLayout>(R.id.container_categories)
        waitUntil { container.texts().contains("More") }
        // Section "More" names course 7, which is past courseList: only Physics stands under it.
        assertEquals(listOf("Hot", "Math", "Songs", "More", "Physics"), container.texts())
        // The banner is the first child of the container's first row. ViewPager2 keeps its pages
        // in an inner RecyclerView at child 0.
        val banner = (container.getChildAt(0) as LinearLayout).getChildAt(0) as ViewPager2
        val pages = banner.getChildAt(0) as RecyclerView
        pages.shown()
        pages.getChildAt(0).performClick()
        // Banner page 0 has targetIndex 1, so it opens Songs.
        assertEquals("Songs", shadowOf(activity).nextStartedActivity.getStringExtra("title"))
        // Auto-advance moves the banner to page 1 within waitUntil's roughly five seconds.
        waitUntil { banner.currentItem == 1 }

        (container.findText("Math").parent as View).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component?.className)
        assertEquals("Math", intent.getStringExtra("title"))
        assertEquals("m1", intent.getStringExtra("url"))
        // Math carries both of its episodes to the player.
        assertEquals(2, (intent.getSerializableExtra("list") as List<*>).size)

        activity.onBackPressedDispatcher.onBackPressed()
        // Back from home finishes the activity instead of starting another page.
        assertTrue(activity.isFinishing)
        // The banner's timer ends with the page.
        controller.pause().stop().destroy()
        waitUntil { timers() == timersBefore }
    }

    @Test
    fun anErrorPageInPlaceOfHomeDataDoesNotCrash() {
        agreed()
        // An HTML error body, served with status 200, takes the place of the home JSON.
        routes["/home_data.json"] = "<html>502 Bad Gateway</html>"
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions on any thread, such as an OkHttp callback thread, are collected
        // instead of ending the run; finally restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            val activity = Robolectric.buildActivity(IndexActivity::class.java).setup().get()
            waitUntil { requests.isNotEmpty() }
            // Half a second more gives the response time to be handled after the request arrives.
            Thread.sleep(500)
            assertEquals(emptyList<Throwable>(), crashes)
            // Nothing is rendered from the bad payload.
            assertEquals(listOf<String>(), activity.findViewById<View>(R.id.container_categories).texts())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun bottomTabsOpenTheirPagesFromEachPage() {
        agreed()
        // Every page is built and every tab is clicked on it, nine checks in all, including a
        // page's own tab starting that page again.
        val tabs = listOf("首页" to IndexActivity::class.java, "分类" to CategoryActivity::class.java, "我的" to MyActivity::class.java)
        for ((_, page) in tabs) {
            val activity = Robolectric.buildActivity(page).setup().get()
            for ((tab, target) in tabs) {
                activity.window.decorView.findText(tab).performClick()
                assertEquals(target.name, shadowOf(activity).nextStartedActivity.component?.className)
            }
        }
    }
}
