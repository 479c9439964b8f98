/*
 * Covers the My page. It checks VIP status fetched from the user API with the stored phone as
 * token and cached as vipEndTime, and the logged-out state. It also checks the logout confirmation
 * and the account-deletion alert, choosing a plan and placing a pay order, and the pay entry
 * activity's result handling with the purchase call that follows. It ends with the agreement
 * links. loggedIn() stores a phone and stubs a VIP ending ten days from now before starting the
 * activity.
 */
package com.galrelin.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.galrelin.app.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MyActivityTest : AppTest() {

    /**
     * Ten days after the test starts, so the status reads as valid. It is sent to the server as
     * epoch milliseconds inside a string.
     */
    private val end = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 10) }
    /**
     * Formats a date in the same pattern and default locale that the page's texts are compared
     * against.
     */
    private fun day(c: Calendar) = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault()).format(c.time)

    private fun loggedIn(): ActivityController<MyActivity> {
        // commit() makes the phone visible to the activity created right after.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("loginPhone", "13800000000").commit()
        routes["/api/user/vip/info"] = """{"code":200,"data":{"isVip":true,"vipEndTime":"${end.timeInMillis}"}}"""
        return Robolectric.buildActivity(MyActivity::class.java).setup()
    }

    private fun MyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MyActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun vipStatusIsSyncedFromTheUserApi() {
        val activity = loggedIn().get()
        // The status text stays empty until the sync answers.
        waitUntil { activity.text(R.id.tv_vip_status).isNotEmpty() }
        assertEquals("会员有效期至：${day(end)}", activity.text(R.id.tv_vip_status))
        assertEquals("13800000000", activity.text(R.id.tv_phone))
        // A logged-in page shows the user avatar drawable.
        assertEquals(R.drawable.ic_user_avatar, shadowOf(activity.findViewById<android.widget.ImageView>(R.id.iv_avatar).drawable).createdFromResId)
        // The end time from the reply is cached in the user preferences as the same string.
        assertEquals("${end.timeInMillis}", activity.getSharedPreferences("user", 0).getString("vipEndTime", null))
        // The VIP info request sends the stored phone as its token.
        assertEquals("""{"token":"13800000000"}""", requests.last().body.readUtf8())

        // A failed sync, as the server answers no JSON, counts as no VIP.
        routes.remove("/api/user/vip/info")
        // A new activity repeats the sync, now against the missing route, which answers 404 with
        // no JSON.
        Robolectric.buildActivity(MyActivity::class.java).setup().get().let { again ->
            waitUntil { again.text(R.id.tv_vip_status).isNotEmpty() }
            assertEquals("未开通会员", again.text(R.id.tv_vip_status))
        }
    }

    @Test
    fun loggedOutPageSendsToLogin() {
        val activity = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        assertEquals("点击注册/登录", activity.text(R.id.tv_phone))
        // The logout entry is hidden while logged out.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_logout).visibility)
        activity.click(R.id.iv_avatar)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.click(R.id.btn_open_vip)
        // Opening VIP while logged out only shows a toast, and the plan dialog stays hidden.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dialog_container).visibility)
    }

    @Test
    fun logoutAsksFirstAndDeletionShowsTheNotice() {
        val activity = loggedIn().get()
        activity.click(R.id.tv_logout)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dialog_logout).visibility)
        // Cancel hides the dialog and keeps the session.
        activity.click(R.id.btn_logout_cancel)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dialog_logout).visibility)
        assertEquals("13800000000", activity.text(R.id.tv_phone))

        activity.click(R.id.tv_logout)
        activity.click(R.id.btn_logout_confirm)
        assertEquals("点击注册/登录", activity.text(R.id.tv_phone))
        // Confirming logout clears every key in the user preferences, not only loginPhone.
        assertTrue(activity.getSharedPreferences("user", 0).all.isEmpty())

        activity.click(R.id.btn_delete_account)
        // Deletion opens an AlertDialog whose title the test checks.
        assertEquals("账号注销", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun purchaseConfirmsThePlanAndOrdersThenWeChatIsMissing() {
        val activity = loggedIn().get()
        waitUntil { activity.text(R.id.tv_vip_status).isNotEmpty() }
        activity.click(R.id.frame_year)
        // The plan frames are exclusive, so choosing year deselects season.
        assertTrue(activity.findViewById<View>(R.id.frame_year).isSelected)
        assertTrue(!activity.findViewById<View>(R.id.frame_season).isSelected)
        activity.click(R.id.btn_open_vip)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dialog_container).visibility)
        assertEquals("您选择开通：年卡", activity.text(R.id.tv_selected_type))
        // The new end runs on from the current one, counted in whole days.
        val newEnd = (end.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 365) }
        // For example, an end 10 days away plus the year card's 365 days gives a date 375 days
        // from now.
        assertEquals("会员到期时间：${day(newEnd)}", activity.text(R.id.tv_expire_time))

        // A successful unified-order reply with the pay fields. The test then expects the toast
        // the app shows when WeChat cannot be launched.
        routes["/wxpay/unifiedorder"] = """{"code":200,"data":{"prepayid":"wx1","partnerid":"p","noncestr":"n","timestamp":"1","sign":"s"}}"""
        activity.click(R.id.btn_confirm_pay)
        waitUntil { ShadowToast.getTextOfLatestToast() == "调起微信失败，请检查是否安装微信" }
        val order = JSONObject(requests.last().body.readUtf8())
        // The year plan is ordered with totalFee 11900.
        assertEquals(11900, order.getInt("totalFee"))
        assertTrue(order.getString("outTradeNo").startsWith("MXH"))

        // A code 400 reply shows its msg after a fixed prefix.
        routes["/wxpay/unifiedorder"] = """{"code":400,"msg":"参数错误"}"""
        activity.click(R.id.btn_open_vip)
        activity.click(R.id.btn_confirm_pay)
        waitUntil { ShadowToast.getTextOfLatestToast() == "后端返回错误: 参数错误" }
    }

    @Test
    fun paySuccessBuysTheChosenPlanWhileCancelAndFailureOnlySaySo() {
        val my = loggedIn()
        val activity = my.get()
        activity.click(R.id.frame_month)
        // The purchase route is stubbed before the pay result, because success leads to the buy
        // call.
        routes["/api/vip/buy"] = """{"code":200}"""

        val pay = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // onResp is called directly with the success code.
        pay.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertEquals(MyActivity::class.java.name, shadowOf(pay).nextStartedActivity.component?.className)
        assertTrue(pay.isFinishing)

        // The intent reaches the MyActivity already on top, which resumes.
        my.pause().resume()
        waitUntil { ShadowToast.getTextOfLatestToast() == "开通成功" }
        val buy = requests.first { it.path == "/api/vip/buy" }
        // The buy body pairs the token with the plan chosen earlier, the month card here.
        assertEquals("""{"token":"13800000000","type":"月卡"}""", buy.body.readUtf8())
        // need_add_vip is read with a default of true, so the check fails unless the flag was
        // explicitly written as false.
        assertTrue(!activity.getSharedPreferences("pay_flag", 0).getBoolean("need_add_vip", true))

        // User cancel and a generic error each show their own toast.
        for ((code, toast) in listOf(BaseResp.ErrCode.ERR_USER_CANCEL to "取消支付", BaseResp.ErrCode.ERR_COMM to "支付失败")) {
            Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get().onResp(PayResp().apply { errCode = code })
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun agreementLinksOpenTheirPages() {
        val activity = loggedIn().get()
        // Six links, three on the page and three inside the pay dialog, each pass a type extra.
        val links = mapOf(R.id.tv_user_agreement to "user", R.id.tv_vip_agreement to "vip", R.id.tv_privacy to "privacy",
            R.id.tv_user_agreement_dialog to "user", R.id.tv_vip_agreement_dialog to "vip", R.id.tv_privacy_dialog to "privacy")
        for ((id, type) in links) {
            activity.click(id)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(type, intent.getStringExtra("type"))
            // The intent is replayed into AgreementActivity, whose WebView, the first child of the
            // content root, loads a page named after the type.
            val page = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
            val web = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals("http://agreement.example/$type.html", shadowOf(web).lastLoadedUrl)
        }
        val blank = Robolectric.buildActivity(AgreementActivity::class.java).setup().get()
        // Without a type extra, nothing is loaded.
        assertNull(shadowOf(blank.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView).lastLoadedUrl)
    }
}
