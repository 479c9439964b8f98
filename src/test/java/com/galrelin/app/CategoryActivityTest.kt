/*
 * Drives the category page against mock home data. It waits for the tag list, checks the tags and
 * the course grid, filters by a tag, opens a tile in the player and checks where back leads. A
 * second case feeds courses that lack a category or episodes.
 */
package com.galrelin.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CategoryActivityTest : AppTest() {

    @Test
    fun tagsFilterTheGridAndATileOpensThePlayer() {
        val activity = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val tags = activity.findViewById<RecyclerView>(R.id.recycler_category_tags)
        val courses = activity.findViewById<RecyclerView>(R.id.recycler_courses)
        waitUntil { tags.shown().size > 1 }
        // The all tag comes first, then categories in order of first appearance. The grid lists
        // courses in reverse of courseList, which holds Math, Songs, Physics.
        assertEquals(listOf("全部", "Science", "Music"), tags.shown())
        assertEquals(listOf("Physics", "Songs", "Math"), courses.shown())

        tags.findText("Science").performClick()
        assertEquals(listOf("Physics", "Math"), courses.shown())
        tags.shown()
        // The second shown() rebinds after the click, so the Science tag's text color is read in
        // its selected state.
        assertEquals(-0xb03c09, (tags.findText("Science") as TextView).currentTextColor)

        (courses.findText("Math").parent as View).performClick()
        // The tile clicked above, the title's parent, opened the player at Math's first episode,
        // m1.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, intent.component?.className)
        assertEquals("m1", intent.getStringExtra("url"))

        activity.onBackPressedDispatcher.onBackPressed()
        // Back from the category page starts the home page.
        assertEquals(IndexActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun courseWithoutCategoryOrEpisodesIsListedAndOpensWithAnEmptyUrl() {
        // Loose has no category key and both courses have empty episode lists. Only Art becomes a
        // tag, yet Loose is still listed under the all tag.
        routes["/home_data.json"] = """{"courseList":[{"title":"Loose","poster":"/p.png","episodes":[]},
            {"title":"Art","poster":"/a.png","category":"Art","episodes":[]}],"homeCategories":[],"bannerList":[]}"""
        val activity = Robolectric.buildActivity(CategoryActivity::class.java).setup().get()
        val tags = activity.findViewById<RecyclerView>(R.id.recycler_category_tags)
        val courses = activity.findViewById<RecyclerView>(R.id.recycler_courses)
        waitUntil { tags.shown().size > 1 }
        assertEquals(listOf("全部", "Art"), tags.shown())
        assertEquals(listOf("Art", "Loose"), courses.shown())

        (courses.findText("Loose").parent as View).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // With no episodes, the player receives an empty url and an empty episode list.
        assertEquals("", intent.getStringExtra("url"))
        assertEquals(0, (intent.getSerializableExtra("list") as List<*>).size)
    }
}
