/*
 * Tests the video player. It covers playing from the intent's url, switching and auto-advancing
 * episodes, and remembering the last episode and position per course title. It also covers the
 * fullscreen toggle and back, and the gate that shows a VIP tip in place of later episodes unless
 * the user is logged in with an unexpired vipEndTime. Helpers open the player with a MediaPlayer
 * planted in its VideoView, deliver prepared and completion events by hand, and read which episode
 * row is selected.
 */
package com.galrelin.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest : AppTest() {

    /**
     * Three episodes, so M2 and M3 sit behind the gate.
     */
    private val episodes = arrayListOf(Episode("M1", "m1"), Episode("M2", "m2"), Episode("M3", "m3"))

    /**
     * By default, opens Math at its first episode. The title keys the saved progress.
     */
    private fun open(list: ArrayList<Episode> = episodes, title: String = "Math"): VideoPlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra("title", title).putExtra("url", list[0].url).putExtra("list", list)
        val controller = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).create()
        // On a phone VideoView gets its MediaPlayer once its surface exists, which the shadow never does.
        ReflectionHelpers.setField(controller.get().video, "mMediaPlayer", MediaPlayer())
        // 100 ms of main-looper time lets posted work run before the test looks.
        val activity = controller.start().postCreate(null).resume().visible().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    /** A MediaPlayer prepared on a known source, for the prepared listener to start. */
    private fun player(): MediaPlayer {
        // Registers a 60-second source so prepare() succeeds on the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("m"), ShadowMediaPlayer.MediaInfo(60_000, 0))
        return MediaPlayer().apply { setDataSource("m"); prepare() }
    }

    /**
     * A null end time means logged out: the phone is blank, and string interpolation stores
     * vipEndTime as the text null.
     */
    private fun user(vipEndTime: Long?) = RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit()
        .putString("loginPhone", if (vipEndTime == null) "" else "13800000000").putString("vipEndTime", "$vipEndTime").commit()

    private val VideoPlayerActivity.video get() = findViewById<VideoView>(R.id.video_view)
    /**
     * The URI last handed to the VideoView, which is the episode playing.
     */
    private val VideoPlayerActivity.playing get() = shadowOf(video).videoURIString
    private val VideoPlayerActivity.tip get() = findViewById<View>(R.id.vip_tip_dialog)

    private fun VideoPlayerActivity.tapEpisode(name: String) {
        val rv = findViewById<RecyclerView>(R.id.rv_episodes)
        rv.shown()
        rv.findText(name).performClick()
    }

    private fun VideoPlayerActivity.highlighted(): List<String> {
        val rv = findViewById<RecyclerView>(R.id.rv_episodes)
        rv.shown()
        // Rows are TextViews, and the selected flag marks the current episode.
        return (0 until rv.childCount).map { rv.getChildAt(it) as TextView }.filter { it.isSelected }.map { it.text.toString() }
    }

    @Test
    fun playsSwitchesAutoAdvancesAndResumesWhereItStopped() {
        // VIP stays valid for one more day, so every episode plays.
        user(System.currentTimeMillis() + 86_400_000)
        val activity = open()
        assertEquals("Math", activity.findViewById<TextView>(R.id.tv_title).text)
        assertEquals("m1", activity.playing)
        assertEquals(listOf("M1"), activity.highlighted())
        shadowOf(activity.video).onPreparedListener.onPrepared(player())
        // Once prepared, the top label shows the episode name.
        assertEquals("M1", activity.findViewById<TextView>(R.id.tv_ep_name_top).text)

        activity.tapEpisode("M2")
        assertEquals("m2", activity.playing)
        assertEquals(listOf("M2"), activity.highlighted())
        // Seeking to the end and then completing advances from M2 to M3.
        activity.video.seekTo(60_000)
        shadowOf(activity.video).onCompletionListener.onCompletion(MediaPlayer())
        assertEquals("m3", activity.playing)

        // M3 is left at 1234 ms before back saves the episode and position.
        activity.video.seekTo(1234)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        val again = open()
        assertEquals("m3", again.playing)
        assertEquals(listOf("M3"), again.highlighted())
        shadowOf(again.video).onPreparedListener.onPrepared(player())
        shadowOf(Looper.getMainLooper()).idle()
        // Preparing again restores the saved position.
        assertEquals(1234, again.video.currentPosition)

        // M2 was played to its end: played again, it starts from the beginning.
        again.video.seekTo(0)
        again.tapEpisode("M2")
        shadowOf(again.video).onPreparedListener.onPrepared(player())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, again.video.currentPosition)

        // Each course keeps its own last episode.
        open(arrayListOf(Episode("S1", "s1")), "Songs").onBackPressedDispatcher.onBackPressed()
        // Math last played M2 in the replay above, and the Songs visit in between leaves that
        // untouched.
        assertEquals("m2", open().playing)

        // The course no longer holds its saved episode: it starts at its first one, highlighted.
        val other = open(arrayListOf(Episode("S1", "s1"), Episode("S2", "s2")))
        assertEquals("s1", other.playing)
        assertEquals(listOf("S1"), other.highlighted())
    }

    @Test
    fun fullscreenTogglesAndBackLeavesIt() {
        val activity = open()
        val toggle = activity.findViewById<ImageView>(R.id.iv_fullscreen)
        toggle.performClick()
        // Fullscreen turns the screen landscape, hides the episode list and swaps the icon.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rv_episodes).visibility)
        assertEquals(R.drawable.ic_fullscreen_exit, shadowOf(toggle.drawable).createdFromResId)

        // Back first leaves fullscreen, restoring portrait, the list and the icon, without
        // finishing.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rv_episodes).visibility)
        assertEquals(R.drawable.ic_fullscreen, shadowOf(toggle.drawable).createdFromResId)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun laterEpisodesNeedLoginAndUnexpiredVip() {
        val activity = open()
        activity.tapEpisode("M2")
        // While logged out, tapping M2 shows the tip and playback stays on M1.
        assertEquals(View.VISIBLE, activity.tip.visibility)
        assertEquals("m1", activity.playing)
        activity.findViewById<View>(R.id.btn_close_tip).performClick()
        assertEquals(View.GONE, activity.tip.visibility)

        activity.tapEpisode("M2")
        activity.findViewById<View>(R.id.btn_go_vip_open).performClick()
        // While logged out, the tip's button leads to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Completion of the first episode stops at the gate too.
        shadowOf(activity.video).onCompletionListener.onCompletion(MediaPlayer())
        assertEquals(View.VISIBLE, activity.tip.visibility)
        assertEquals("m1", activity.playing)

        // VIP is stored while the tip is showing, and back is pressed; the next tap reads the new
        // end time and plays M2.
        user(System.currentTimeMillis() + 86_400_000)
        activity.onBackPressedDispatcher.onBackPressed()
        activity.tapEpisode("M2")
        assertEquals("m2", activity.playing)
    }

    @Test
    fun expiredVipIsRefusedAndSentToTheMyPage() {
        // Logged in, but the VIP expired one second ago.
        user(System.currentTimeMillis() - 1000)
        val activity = open()
        activity.tapEpisode("M3")
        assertEquals(View.VISIBLE, activity.tip.visibility)
        assertEquals("m1", activity.playing)
        activity.findViewById<View>(R.id.btn_go_vip_open).performClick()
        // An expired user is sent to the My page rather than to login.
        assertEquals(MyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
