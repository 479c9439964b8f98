/*
 * Plays a series of episodes in a VideoView above a tappable episode list, resumes each episode at
 * its saved position and remembers the last episode watched for each title in SharedPreferences.
 * onCreate picks a start URL and plays it once the list is known. Tapping a row or finishing an
 * episode goes through the same steps: check permission, update currentUrl, save it as the last
 * episode, call playVideo, then refresh the list so the highlighted row follows currentUrl. The
 * full-screen toggle and the back handler share the isFullScreen flag. Progress and the last
 * episode are saved on every pause and on a normal back exit.
 */
package com.galrelin.app

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class VideoPlayerActivity : AppCompatActivity() {

    private lateinit var videoView: VideoView
    private lateinit var rvEpisodes: RecyclerView
    private lateinit var tvTitle: TextView
    private lateinit var ivFullscreen: ImageView
    private lateinit var tvEpNameTop: TextView
    private lateinit var vipTipDialog: RelativeLayout
    private lateinit var btnGoVipOpen: Button
    private lateinit var btnCloseTip: Button

    /**
     * Backed by the "video_progress" file; keys are PLAY_POSITION plus a URL for positions and
     * KEY_LAST_EPISODE plus the title for the last episode.
     */
    private lateinit var sp: SharedPreferences
    private var episodeList = listOf<Episode>()
    /**
     * URL of the episode now playing; the adapter compares rows against it to highlight one, and
     * progress is saved under a key built from it.
     */
    private var currentUrl = ""

    private var isFullScreen = false
    /**
     * Playback position in milliseconds, captured before a full-screen layout change and sought
     * back to afterwards.
     */
    private var currentPosition = 0

    // SP Key
    private val PLAY_POSITION = "play_position"
    private val KEY_LAST_EPISODE = "last_episode_url"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 🔥 初始化 SP
        sp = getSharedPreferences("video_progress", MODE_PRIVATE)

        window.statusBarColor = Color.TRANSPARENT
        // The transparent status bar plus the layout flags let the content draw under the status
        // bar; the light flag asks for dark status icons.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_video_player)

        val title = intent.getStringExtra("title") ?: ""
        val initUrl = intent.getStringExtra("url") ?: ""

        // A saved last episode for this title takes priority over the intent's URL; whether it is
        // still in the list is checked when playback starts.
        currentUrl = getLastEpisode() ?: initUrl

        // If the "list" extra is missing or is not a List, the activity works with an empty
        // episode list.
        episodeList = intent.getSerializableExtra("list") as? List<Episode> ?: emptyList()

        tvTitle = findViewById(R.id.tv_title)
        videoView = findViewById(R.id.video_view)
        rvEpisodes = findViewById(R.id.rv_episodes)
        ivFullscreen = findViewById(R.id.iv_fullscreen)
        tvEpNameTop = findViewById(R.id.tv_ep_name_top)
        vipTipDialog = findViewById(R.id.vip_tip_dialog)
        btnGoVipOpen = findViewById(R.id.btn_go_vip_open)
        btnCloseTip = findViewById(R.id.btn_close_tip)

        tvTitle.text = title
        ivFullscreen.setImageResource(R.drawable.ic_fullscreen)
        ivFullscreen.visibility = View.GONE

        // Top padding equal to the system status bar height keeps the title below the transparent
        // status bar.
        val statusBarHeight = resources.getDimensionPixelSize(
            resources.getIdentifier("status_bar_height", "dimen", "android")
        )
        tvTitle.setPadding(0, statusBarHeight, 0, 10)

        rvEpisodes.layoutManager = LinearLayoutManager(this)
        rvEpisodes.adapter = EpisodeAdapter()

        // 播放逻辑
        Handler(Looper.getMainLooper()).postDelayed({
            if (episodeList.any { it.url == currentUrl }) {
                playVideo(currentUrl)
            } else {
                currentUrl = episodeList.firstOrNull()?.url ?: ""
                playVideo(currentUrl)
                rvEpisodes.adapter?.notifyDataSetChanged()
            }
        }, 100)

        // 全屏按钮
        ivFullscreen.setOnClickListener {
            // The icon always shows the action the next tap will take.
            if (isFullScreen) {
                exitFullScreen()
                ivFullscreen.setImageResource(R.drawable.ic_fullscreen)
            } else {
                enterFullScreen()
                ivFullscreen.setImageResource(R.drawable.ic_fullscreen_exit)
            }
        }

        // VIP 弹窗按钮
        btnCloseTip.setOnClickListener {
            vipTipDialog.visibility = View.GONE
        }

        btnGoVipOpen.setOnClickListener {
            vipTipDialog.visibility = View.GONE
            checkLoginAndGoMy()
        }

        // 🔥 系统返回键
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            // Back first closes the VIP tip, then leaves full screen, and only when neither
            // applies saves and finishes.
            override fun handleOnBackPressed() {
                if (vipTipDialog.visibility == View.VISIBLE) {
                    vipTipDialog.visibility = View.GONE
                } else if (isFullScreen) {
                    ivFullscreen.setImageResource(R.drawable.ic_fullscreen)
                    exitFullScreen()
                } else {
                    // 🔥 正常退出 → 保存进度 + 记录最后一集
                    saveVideoProgress()
                    saveLastEpisode()
                    finish()
                }
            }
        })
    }

    // ====================== SP 播放进度保存 ======================
    private fun saveVideoProgress() {
        // VideoView.currentPosition is in milliseconds.
        val pos = videoView.currentPosition
        sp.edit().putInt(PLAY_POSITION + currentUrl, pos).apply()
        Log.d("VideoSP", "✅ 保存进度：$currentUrl -> $pos")
    }

    private fun getLastProgress(url: String): Int {
        // Returns 0 when nothing is saved, which playVideo treats as "start from the beginning".
        val pos = sp.getInt(PLAY_POSITION + url, 0)
        Log.d("VideoSP", "✅ 读取进度：$url -> $pos")
        return pos
    }

    // ✅ VIP 工具方法
    private fun isUserVip(): Boolean {
        // VIP needs a non-empty login phone and a vipEndTime, stored as epoch milliseconds in a
        // string, later than now; a value that does not parse as a Long counts as not VIP.
        val sp = getSharedPreferences("user", MODE_PRIVATE)
        val loginPhone = sp.getString("loginPhone", "") ?: ""
        if (loginPhone.isEmpty()) return false
        val vipEndTime = sp.getString("vipEndTime", "0") ?: "0"
        return try {
            vipEndTime.toLong() > System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }

    private fun checkEpisodePermission(episodeIndex: Int): Boolean {
        // Index 0 is always allowed; any other index needs VIP, and a refusal also shows the VIP
        // tip, so callers only need to return.
        if (episodeIndex == 0) return true
        return if (isUserVip()) {
            true
        } else {
            // 显示VIP弹窗
            vipTipDialog.visibility = View.VISIBLE
            false
        }
    }

    private fun checkLoginAndGoMy() {
        val sp = getSharedPreferences("user", MODE_PRIVATE)
        val loginPhone = sp.getString("loginPhone", "") ?: ""
        if (loginPhone.isEmpty()) {
            startActivity(Intent(this, LoginActivity::class.java))
        } else {
            startActivity(Intent(this, MyActivity::class.java))
        }
    }

    // ====================== 保存/获取 最后一集 ======================
    private fun saveLastEpisode() {
        // Keyed by the title extra, so each series remembers its own last episode.
        sp.edit().putString(KEY_LAST_EPISODE + intent.getStringExtra("title"), currentUrl).apply()
        Log.d("VideoSP", "✅ 保存最后一集：$currentUrl")
    }

    private fun getLastEpisode(): String? {
        return sp.getString(KEY_LAST_EPISODE + intent.getStringExtra("title"), null)
    }

    // ====================== 播放视频 ======================
    private fun playVideo(url: String) {
        // Stops the previous stream before loading the new URI; each call builds a fresh
        // MediaController.
        videoView.stopPlayback()
        videoView.setVideoURI(Uri.parse(url))

        val mediaController = MediaController(this).apply {
            setAnchorView(videoView)
        }
        videoView.setMediaController(mediaController)

        // The full-screen button and the top episode name follow the controller: shown while it is
        // attached to the window, hidden when it detaches after auto-hiding.
        mediaController.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                ivFullscreen.visibility = View.VISIBLE
                tvEpNameTop.visibility = View.VISIBLE
            }
            override fun onViewDetachedFromWindow(v: View) {
                ivFullscreen.visibility = View.GONE
                tvEpNameTop.visibility = View.GONE
            }
        })

        // Once the stream is prepared, playback starts, the controls are shown, and a saved
        // position above 0 is sought to in a posted task that runs after this callback.
        videoView.setOnPreparedListener { mp ->
            mp.start()
            mediaController.show()

            val lastPos = getLastProgress(url)
            if (lastPos > 0) {
                videoView.post {
                    videoView.seekTo(lastPos)
                    Log.d("VideoSP", "▶️ 跳转到：$lastPos")
                }
            }

            val currentEp = episodeList.firstOrNull { ep -> ep.url == url }
            currentEp?.let {
                tvEpNameTop.text = it.name
            }
        }

        videoView.setOnCompletionListener {
            autoPlayNextEpisode()
        }
    }

    // 播放完成后自动播放下一集
    private fun autoPlayNextEpisode() {
        // With three episodes and the current one at index 1, index 2 plays next; at the last
        // index, or if currentUrl is not in the list, nothing happens.
        val idx = episodeList.indexOfFirst { it.url == currentUrl }
        if (idx != -1 && idx < episodeList.size - 1) {
            val nextEp = episodeList[idx + 1]
            // A refusal leaves the finished episode as current and shows the VIP tip.
            if (!checkEpisodePermission(idx + 1)) return
            // The finished episode starts from the beginning when played again.
            sp.edit().remove(PLAY_POSITION + currentUrl).apply()
            currentUrl = nextEp.url
            saveLastEpisode()
            playVideo(nextEp.url)
            tvEpNameTop.text = nextEp.name
            rvEpisodes.adapter?.notifyDataSetChanged()
        }
    }

    private fun enterFullScreen() {
        isFullScreen = true
        // The position is read before the layout changes so playback can resume there.
        currentPosition = videoView.currentPosition
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // The VideoView's parent must be a FrameLayout; both the parent and the video are
        // stretched to fill the screen.
        val layout = videoView.parent as FrameLayout
        layout.layoutParams = layout.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        layout.setBackgroundColor(Color.BLACK)
        videoView.layoutParams = videoView.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        tvTitle.visibility = View.GONE
        rvEpisodes.visibility = View.GONE
        hideSystemUI()
        videoView.seekTo(currentPosition)
        videoView.start()
    }

    private fun exitFullScreen() {
        isFullScreen = false
        currentPosition = videoView.currentPosition
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val layout = videoView.parent as FrameLayout
        // Back in portrait, the container and video wrap their content height again.
        layout.layoutParams = layout.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        videoView.layoutParams = videoView.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        tvTitle.visibility = View.VISIBLE
        rvEpisodes.visibility = View.VISIBLE
        showSystemUI()
        videoView.seekTo(currentPosition)
        videoView.start()
    }

    private fun hideSystemUI() {
        // From API 30 the insets controller hides the bars; older versions use flags where
        // immersive sticky lets swiped-in bars hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    private fun showSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            // Setting SYSTEM_UI_FLAG_VISIBLE replaces every flag, including the layout flags set
            // in onCreate.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause also covers leaving through Home or opening the login or account
        // screens.
        saveVideoProgress()
        saveLastEpisode()
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView.stopPlayback()
    }

    /**
     * Reads episodeList and currentUrl straight from the activity, so each change to currentUrl is
     * followed by notifyDataSetChanged.
     */
    inner class EpisodeAdapter : RecyclerView.Adapter<EpisodeAdapter.VH>() {
        inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.ep_name)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val view = layoutInflater.inflate(R.layout.item_episode, parent, false)
            return VH(view)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val ep = episodeList[position]
            holder.tvName.text = ep.name

            val isChecked = ep.url == currentUrl
            // The current row is marked as selected and gets white text; every other row gets
            // black text.
            holder.itemView.isSelected = isChecked
            if (isChecked) {
                holder.tvName.setTextColor(Color.WHITE)
            } else {
                holder.tvName.setTextColor(Color.BLACK)
            }

            holder.itemView.setOnClickListener {
                // The old episode's progress is saved before currentUrl changes, because the
                // progress key is built from currentUrl.
                if (!checkEpisodePermission(position)) return@setOnClickListener
                saveVideoProgress()
                currentUrl = ep.url
                saveLastEpisode()
                playVideo(ep.url)
                tvEpNameTop.text = ep.name
                notifyDataSetChanged()
            }
        }

        override fun getItemCount() = episodeList.size
    }
}
