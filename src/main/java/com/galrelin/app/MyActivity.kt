/*
 * Renders the account page: login state, VIP status, plan choice, and links to agreement and login
 * screens. State comes from the "user" SharedPreferences, which loadLoginStatus reads on create
 * and on every resume. VIP data comes from the user API through syncVipFromServer, which writes
 * the expiry text that showConfirmDialog later parses back. Paying goes from a plan frame tap,
 * through the confirm overlay and createWeChatOrder, to the pay server and then the WeChat SDK. A
 * "need_add_vip" flag in "pay_flag" makes the next loadLoginStatus call buyVipFromServer once. All
 * network callbacks return to the UI thread through runOnUiThread.
 */
package com.galrelin.app

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class MyActivity : AppCompatActivity() {

    private val WX_APPID = "YOUR_WX_APPID"
    /**
     * Both URLs are read from JVM system properties once, when the activity is constructed. A
     * default applies when the property is unset.
     */
    private val PAY_SERVER_URL = System.getProperty("galrelin.pay.url", "http://203.0.113.10:3008/wxpay/unifiedorder")
    private val USER_API = System.getProperty("galrelin.user.api", "http://203.0.113.10:3001")
    /**
     * Holds "month", "season" or "year". It drives the fee, the dialog text and the plan name sent
     * by buyVipFromServer, so it must change together with selectFrame.
     */
    private var selectVipType = "season"
    /**
     * An empty string means logged out. Every login gate checks isEmpty, and the same value is
     * sent as "token" to the user API.
     */
    private var loginPhone = ""
    /**
     * One client is shared by all requests in this activity.
     */
    private val client = OkHttpClient()

    private lateinit var ivAvatar: ImageView
    private lateinit var tvPhone: TextView
    private lateinit var tvVipStatus: TextView
    private lateinit var tvLogout: TextView

    private lateinit var btnOpenVip: Button
    private lateinit var frameMonth: FrameLayout
    private lateinit var frameSeason: FrameLayout
    private lateinit var frameYear: FrameLayout
    private lateinit var ivMemberBenefits: ImageView

    private lateinit var dialogContainer: RelativeLayout
    private lateinit var tvSelectedType: TextView
    private lateinit var tvExpireTime: TextView
    private lateinit var btnConfirmPay: Button
    private lateinit var btnCancelDialog: Button
    private lateinit var dialogLogout: RelativeLayout
    private lateinit var btnLogoutConfirm: Button
    private lateinit var btnLogoutCancel: Button
    private lateinit var btnDeleteAccount: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.TRANSPARENT
        // Light status-bar icons, and content laid out behind the transparent status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setContentView(R.layout.activity_my)

        // 返回拦截
        val onBackCallback = object : OnBackPressedCallback(true) {
            // Only the purchase overlay is closed by back. Otherwise IndexActivity is brought
            // forward with CLEAR_TOP|SINGLE_TOP, so an existing instance is reused rather than
            // stacked. This activity is not finished here.
            override fun handleOnBackPressed() {
                if (dialogContainer.visibility == View.VISIBLE) {
                    dialogContainer.visibility = View.GONE
                    return
                }
                val intent = Intent(this@MyActivity, IndexActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
        }
        // Binding to this lifecycle owner removes the callback when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, onBackCallback)

        // 初始化控件
        ivAvatar = findViewById(R.id.iv_avatar)
        tvPhone = findViewById(R.id.tv_phone)
        tvVipStatus = findViewById(R.id.tv_vip_status)
        tvLogout = findViewById(R.id.tv_logout)

        btnOpenVip = findViewById(R.id.btn_open_vip)
        frameMonth = findViewById(R.id.frame_month)
        frameSeason = findViewById(R.id.frame_season)
        frameYear = findViewById(R.id.frame_year)
        ivMemberBenefits = findViewById(R.id.iv_member_benefits)

        dialogContainer = findViewById(R.id.dialog_container)
        tvSelectedType = findViewById(R.id.tv_selected_type)
        tvExpireTime = findViewById(R.id.tv_expire_time)
        btnConfirmPay = findViewById(R.id.btn_confirm_pay)
        btnCancelDialog = findViewById(R.id.btn_cancel_dialog)

        dialogLogout = findViewById(R.id.dialog_logout)
        btnLogoutConfirm = findViewById(R.id.btn_logout_confirm)
        btnLogoutCancel = findViewById(R.id.btn_logout_cancel)
        btnDeleteAccount = findViewById(R.id.btn_delete_account)

        // The initial highlight matches the field default, so the UI and selectVipType agree
        // before any tap.
        selectFrame(frameSeason)
        selectVipType = "season"

        // 协议跳转
        val tvUserAgreement = findViewById<TextView>(R.id.tv_user_agreement)
        val tvVipAgreement = findViewById<TextView>(R.id.tv_vip_agreement)
        val tvPrivacy = findViewById<TextView>(R.id.tv_privacy)

        tvUserAgreement.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", "user")
            startActivity(intent)
        }
        tvVipAgreement.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", "vip")
            startActivity(intent)
        }
        tvPrivacy.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", "privacy")
            startActivity(intent)
        }

        // 弹窗协议跳转
        val tvUserAgreementDialog = findViewById<TextView>(R.id.tv_user_agreement_dialog)
        val tvVipAgreementDialog = findViewById<TextView>(R.id.tv_vip_agreement_dialog)
        val tvPrivacyDialog = findViewById<TextView>(R.id.tv_privacy_dialog)

        tvUserAgreementDialog.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", "user")
            startActivity(intent)
        }
        tvVipAgreementDialog.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", "vip")
            startActivity(intent)
        }
        tvPrivacyDialog.setOnClickListener {
            val intent = Intent(this, AgreementActivity::class.java)
            intent.putExtra("type", "privacy")
            startActivity(intent)
        }

        // onResume calls this again, so on first start the status loads twice and
        // syncVipFromServer fires twice.
        loadLoginStatus()

        tvPhone.setOnClickListener {
            // Taps are ignored once logged in. The avatar below behaves the same.
            if (loginPhone.isEmpty()) {
                startActivity(Intent(this, LoginActivity::class.java))
                overridePendingTransition(0, 0)
            }
        }
        ivAvatar.setOnClickListener {
            if (loginPhone.isEmpty()) {
                startActivity(Intent(this, LoginActivity::class.java))
                overridePendingTransition(0, 0)
            }
        }

        btnLogoutCancel.setOnClickListener { dialogLogout.visibility = View.GONE }
        // Clearing the whole "user" file drops loginPhone and vipEndTime together. The reload then
        // sees an empty phone and resets the view to the logged-out state.
        btnLogoutConfirm.setOnClickListener {
            val sp = getSharedPreferences("user", MODE_PRIVATE)
            sp.edit().clear().apply()
            loadLoginStatus()
            dialogLogout.visibility = View.GONE
            Toast.makeText(this, "已退出登录", Toast.LENGTH_SHORT).show()
        }
        tvLogout.setOnClickListener { dialogLogout.visibility = View.VISIBLE }

        // Nothing is deleted locally or remotely; the dialog only explains how to request
        // deletion.
        btnDeleteAccount.setOnClickListener {
            dialogLogout.visibility = View.GONE
            val builder = AlertDialog.Builder(this)
                .setTitle("账号注销")
                .setMessage("⚠️ 注销后数据不可恢复、会员权益将永久失效。\n\n为了保障您的权益，避免误操作，如确认注销，请添加【星果启蒙】公众号，对话框直接发送消息，人工客服将协助您注销。")
                .setPositiveButton("我知道了") { dialog, _ -> dialog.dismiss() }
            builder.show()
        }

        // Each frame sets the highlight and the type in the same handler, keeping the two
        // consistent.
        frameMonth.setOnClickListener { selectFrame(frameMonth); selectVipType = "month" }
        frameSeason.setOnClickListener { selectFrame(frameSeason); selectVipType = "season" }
        frameYear.setOnClickListener { selectFrame(frameYear); selectVipType = "year" }

        btnOpenVip.setOnClickListener {
            if (loginPhone.isEmpty()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, LoginActivity::class.java))
                overridePendingTransition(0, 0)
                return@setOnClickListener
            }
            showConfirmDialog()
        }

        btnCancelDialog.setOnClickListener { dialogContainer.visibility = View.GONE }

        btnConfirmPay.setOnClickListener {
            // Checked again because a logout can happen while the overlay is open.
            if (loginPhone.isEmpty()) {
                Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The amount goes unchanged into "totalFee". For example, "year" sends 11900, and any
            // unexpected type sends 200.
            val fee = when (selectVipType) {
                "month" -> 2500
                "season" -> 4500
                "year" -> 11900
                else -> 200
            }
            // The order number is "MXH" plus the current epoch milliseconds, so uniqueness rests
            // on the clock.
            val orderNo = "MXH" + System.currentTimeMillis()
            createWeChatOrder(orderNo, fee, "星果VIP会员")
            // The overlay closes right away; the outcome is reported later only through toasts.
            dialogContainer.visibility = View.GONE
        }

        ivMemberBenefits.setImageResource(R.drawable.memberbenefitsposter)
    }

    // 向支付服务器下单，并用返回的参数调起微信支付
    private fun createWeChatOrder(outTradeNo: String, totalFee: Int, body: String) {
        val orderJson = JSONObject().apply {
            put("outTradeNo", outTradeNo)
            put("totalFee", totalFee)
            put("body", body)
        }

        val request = Request.Builder()
            .url(PAY_SERVER_URL)
            .post(orderJson.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // OkHttp runs these callbacks on a background thread, so every toast is wrapped in
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@MyActivity, "网络请求失败: ${e.message}", Toast.LENGTH_LONG).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body or non-JSON text fails in the JSONObject constructor and lands in
                // the catch below.
                val resStr = response.body?.string()
                try {
                    val resJson = JSONObject(resStr)
                    // optInt gives 0 when "code" is absent, so a reply without a code is treated
                    // as an error.
                    if (resJson.optInt("code") != 200) {
                        runOnUiThread { Toast.makeText(this@MyActivity, "后端返回错误: ${resJson.optString("msg")}", Toast.LENGTH_LONG).show() }
                        return
                    }

                    // getJSONObject and getString throw when a key is missing, which also ends in
                    // the catch.
                    val data = resJson.getJSONObject("data")
                    val prepayId = data.getString("prepayid")
                    val partnerId = data.getString("partnerid")
                    val nonceStr = data.getString("noncestr")
                    val timeStamp = data.getString("timestamp")
                    val sign = data.getString("sign")

                    // An SDK handle is created and registered again for every order.
                    val api = WXAPIFactory.createWXAPI(this@MyActivity, WX_APPID)
                    api.registerApp(WX_APPID)

                    val payReq = com.tencent.mm.opensdk.modelpay.PayReq()
                    payReq.appId = WX_APPID
                    payReq.partnerId = partnerId
                    payReq.prepayId = prepayId
                    // The app-pay request uses this fixed package value. The server-supplied sign
                    // must have been computed over these same fields.
                    payReq.packageValue = "Sign=WXPay"
                    payReq.nonceStr = nonceStr
                    payReq.timeStamp = timeStamp
                    payReq.sign = sign

                    // sendReq only reports whether the request was handed to the WeChat app. The
                    // payment result does not come back through this method.
                    val isSent = api.sendReq(payReq)
                    runOnUiThread {
                        if (isSent) {
                            Toast.makeText(this@MyActivity, "正在调起微信支付...", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@MyActivity, "调起微信失败，请检查是否安装微信", Toast.LENGTH_LONG).show()
                        }
                    }

                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this@MyActivity, "解析支付参数出错: ${e.message}", Toast.LENGTH_LONG).show() }
                }
            }
        })
    }

    /**
     * The new expiry is either the currently shown expiry or today, plus the plan length. For
     * example, choosing "year" while the status shows an expiry moves it 365 days past that date.
     * When not a VIP, it moves 365 days past today.
     */
    private fun showConfirmDialog() {
        val vipName = when (selectVipType) {
            "month" -> "月卡"
            "season" -> "季卡"
            "year" -> "年卡"
            else -> "季卡"
        }

        val addDays = when (selectVipType) {
            "month" -> 30
            "season" -> 90
            "year" -> 365
            else -> 90
        }

        val calendar = Calendar.getInstance()
        val statusText = tvVipStatus.text.toString()

        try {
            // This relies on the exact prefix and date pattern that syncVipFromServer writes into
            // tvVipStatus. Changing either one silently switches the base to today.
            if (statusText.contains("会员有效期至：")) {
                val dateStr = statusText.replace("会员有效期至：", "").trim()
                val sdfParse = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
                calendar.time = sdfParse.parse(dateStr)!!
            } else {
                calendar.timeInMillis = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            calendar.timeInMillis = System.currentTimeMillis()
        }

        // Adding to DAY_OF_YEAR carries into the next year, so 365 days from late in a year lands
        // in the following year.
        calendar.add(Calendar.DAY_OF_YEAR, addDays)
        val sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        val endTime = sdf.format(calendar.time)

        tvSelectedType.text = "您选择开通：$vipName"
        tvExpireTime.text = "会员到期时间：$endTime"
        dialogContainer.visibility = View.VISIBLE
    }

    /**
     * Clears all three frames before setting one, so exactly one frame is selected.
     */
    private fun selectFrame(selectedFrame: FrameLayout) {
        frameMonth.isSelected = false
        frameSeason.isSelected = false
        frameYear.isSelected = false
        selectedFrame.isSelected = true
    }

    private fun loadLoginStatus() {
        val sp = getSharedPreferences("user", MODE_PRIVATE)
        loginPhone = sp.getString("loginPhone", "") ?: ""

        if (loginPhone.isNotEmpty()) {
            tvPhone.text = loginPhone
            tvLogout.visibility = View.VISIBLE
            ivAvatar.setImageResource(R.drawable.ic_user_avatar)

            // This is asynchronous, so tvVipStatus keeps its old text until the server replies.
            syncVipFromServer()

            // 处理待开通VIP标记
            val paySp = getSharedPreferences("pay_flag", MODE_PRIVATE)
            val needAddVip = paySp.getBoolean("need_add_vip", false)

            if (needAddVip) {
                // The flag is cleared before the request is sent, so a failed purchase is not
                // retried on a later resume.
                paySp.edit().putBoolean("need_add_vip", false).apply()
                // The plan is whatever selectVipType holds at this moment. If the activity was
                // recreated since the tap, that value is the "season" default.
                buyVipFromServer(selectVipType)
            }
        } else {
            tvPhone.text = "点击注册/登录"
            tvVipStatus.text = ""
            tvLogout.visibility = View.GONE
            ivAvatar.setImageResource(R.drawable.ic_default_avatar)
        }
    }

    /**
     * Posts loginPhone as "token" and expects data.isVip and data.vipEndTime. vipEndTime is an
     * epoch-millisecond string.
     */
    private fun syncVipFromServer() {
        val json = JSONObject().put("token", loginPhone)
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(USER_API + "/api/user/vip/info").post(body).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val res = response.body?.string()
                // Parsing happens on the UI thread because its result is written straight into
                // views.
                runOnUiThread {
                    try {
                        val data = JSONObject(res).optJSONObject("data")
                        val vipEndTime = data?.optString("vipEndTime", "") ?: ""
                        val isVip = data?.optBoolean("isVip", false) ?: false
                        val sp = getSharedPreferences("user", MODE_PRIVATE)
                        // The raw value is stored even when it is empty, overwriting any earlier
                        // expiry in the preferences.
                        sp.edit().putString("vipEndTime", vipEndTime).apply()
                        if (isVip && vipEndTime.isNotEmpty()) {
                            val sdf = java.text.SimpleDateFormat("yyyy年MM月dd日", java.util.Locale.getDefault())
                            // A non-numeric vipEndTime makes toLong throw, and the catch shows the
                            // not-VIP text.
                            val date = java.util.Date(vipEndTime.toLong())
                            tvVipStatus.text = "会员有效期至：${sdf.format(date)}"
                        } else {
                            tvVipStatus.text = "未开通会员"
                        }
                    } catch (e: Exception) {
                        tvVipStatus.text = "未开通会员"
                    }
                }
            }
            // Network failures are ignored, leaving the previous status text in place.
            override fun onFailure(call: Call, e: IOException) {}
        })
    }

    // 调用接口开通VIP
    private fun buyVipFromServer(type: String) {
        // The server receives a Chinese plan name rather than the internal key, and unknown keys
        // become the season plan.
        val vipType = when (type) {
            "month" -> "月卡"
            "season" -> "季卡"
            "year" -> "年卡"
            else -> "季卡"
        }

        val json = JSONObject()
            .put("token", loginPhone)
            .put("type", vipType)

        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(USER_API + "/api/vip/buy")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@MyActivity, "购买失败", Toast.LENGTH_SHORT).show() }
            }
            // Any HTTP response, whatever its status or body, shows the success toast and triggers
            // a resync. The resync shows the real VIP state.
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    syncVipFromServer()
                    Toast.makeText(this@MyActivity, "开通成功", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs after returning from LoginActivity or the payment flow, so login, VIP text and the
        // pending-VIP flag are refreshed each time.
        loadLoginStatus()
    }

    /**
     * The single View parameter fits the signature Android needs for android:onClick handlers. It
     * is not read.
     */
    fun goIndex(v: View) {
        startActivity(Intent(this, IndexActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NO_ANIMATION })
        overridePendingTransition(0, 0)
    }
    fun goCategory(v: View) {
        startActivity(Intent(this, CategoryActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NO_ANIMATION })
        overridePendingTransition(0, 0)
    }
    /**
     * NO_ANIMATION together with overridePendingTransition(0, 0) removes the transition animation
     * for these tab switches.
     */
    fun goMy(v: View) {
        startActivity(Intent(this, MyActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NO_ANIMATION })
        overridePendingTransition(0, 0)
    }
}
