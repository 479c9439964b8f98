/*
 * Drives LoginActivity against stubbed user API routes. The happy path goes from the My page's
 * phone label through the code request and login to the phone shown on resume. The failure cases
 * cover the local checks and a server rejection, none of which may store a phone.
 */
package com.galrelin.app

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {

    /**
     * Sets all three inputs at once, so each step states the whole form.
     */
    private fun LoginActivity.fill(phone: String, code: String, agree: Boolean) {
        findViewById<EditText>(R.id.et_phone).setText(phone)
        findViewById<EditText>(R.id.et_code).setText(code)
        findViewById<CheckBox>(R.id.cb_agree).isChecked = agree
    }

    @Test
    fun smsLoginStoresThePhoneForTheMyPage() {
        routes["/api/user/sms/send"] = """{"code":200}"""
        routes["/api/user/login"] = """{"code":200}"""
        val my = Robolectric.buildActivity(MyActivity::class.java).setup()
        // While logged out, tapping the phone label starts the login screen.
        my.get().findViewById<View>(R.id.tv_phone).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(my.get()).nextStartedActivity.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Requesting a code needs only the phone; an empty code and an unticked box do not block
        // it.
        login.fill("13800000000", "", false)
        login.findViewById<View>(R.id.btn_get_code).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码已发送" }
        // The body is exactly the phone as JSON.
        assertEquals("""{"phone":"13800000000"}""", requests.last().body.readUtf8())

        login.fill("13800000000", "123456", true)
        login.findViewById<View>(R.id.btn_login).performClick()
        // finish() runs only after a code 200 reply, so it shows that onSuccess ran.
        waitUntil { login.isFinishing }
        assertEquals("""{"phone":"13800000000","code":"123456"}""", requests.last().body.readUtf8())

        // Pausing and resuming reruns onResume, which rereads loginPhone.
        my.pause().resume()
        assertEquals("13800000000", my.get().findViewById<TextView>(R.id.tv_phone).text)
    }

    @Test
    fun missingFieldsUncheckedAgreementAndWrongCodeStoreNothing() {
        // The server answers code 400 with a msg, and the toast must show that msg.
        routes["/api/user/login"] = """{"code":400,"msg":"验证码错误"}"""
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btn_get_code).performClick()
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login.fill("13800000000", "", true)
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals("请输入手机号和验证码", ShadowToast.getTextOfLatestToast())
        login.fill("13800000000", "000000", false)
        login.findViewById<View>(R.id.btn_login).performClick()
        assertEquals("请先阅读并同意用户协议和隐私政策", ShadowToast.getTextOfLatestToast())
        // None of the three local refusals reached the server.
        assertTrue(requests.isEmpty())

        login.fill("13800000000", "000000", true)
        login.findViewById<View>(R.id.btn_login).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(login.isFinishing)
        // A rejected login leaves the activity open and writes nothing to the preferences.
        assertFalse(login.getSharedPreferences("user", 0).contains("loginPhone"))
    }
}
