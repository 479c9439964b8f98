/*
 * Signs a user in with a phone number and an SMS code against the user API. One button asks the
 * server to send a code. The other posts the phone and code and, once accepted, stores the phone
 * under loginPhone in the user preferences and closes the screen. Both buttons check their inputs
 * locally first. Both share postToServer, which sends JSON asynchronously through a single OkHttp
 * client and reports back on the UI thread.
 */
package com.galrelin.app

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * The base is read from a system property so tests can point it at a local server, with a
     * built-in default otherwise. Paths that start with a slash are appended directly, so the base
     * must not end in one.
     */
    private val USER_API = System.getProperty("galrelin.user.api", "http://203.0.113.10:3001")
    private val client = OkHttpClient()

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var cbAgree: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout is drawn full screen behind a transparent status bar, and LIGHT_STATUS_BAR
        // gives the bar dark icons for a light background.
        window.statusBarColor = Color.TRANSPARENT
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_login)

        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        cbAgree = findViewById(R.id.cb_agree)

        // 发送验证码
        findViewById<Button>(R.id.btn_get_code).setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // A blank phone stops here with a toast and nothing is sent; the code field is not
            // needed for this request.
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The toast appears only if the reply's JSON has code 200; otherwise postToServer
            // shows the server's msg.
            postToServer("/api/user/sms/send", JSONObject().put("phone", phone)) {
                Toast.makeText(this, "验证码已发送", Toast.LENGTH_SHORT).show()
            }
        }

        // 登录成功后保存手机号，我的页面 onResume 时读取
        findViewById<Button>(R.id.btn_login).setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            // The checks run in this order, so an empty field is reported before an unticked
            // agreement box, and neither case reaches the network.
            if (phone.isEmpty() || code.isEmpty()) {
                Toast.makeText(this, "请输入手机号和验证码", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!cbAgree.isChecked) {
                Toast.makeText(this, "请先阅读并同意用户协议和隐私政策", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            postToServer("/api/user/login", JSONObject().put("phone", phone).put("code", code)) {
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // screen reading loginPhone right after finish() already sees the new value.
                getSharedPreferences("user", MODE_PRIVATE).edit().putString("loginPhone", phone).apply()
                Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }

    // Runs onSuccess on the UI thread when the user API answers code 200; anything else is a toast.
    private fun postToServer(path: String, json: JSONObject, onSuccess: () -> Unit) {
        // Android's JSONObject keeps insertion order, so the login body reads phone then code,
        // exactly as the login test compares it.
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(USER_API + path).post(body).build()

        // enqueue runs the call and its callbacks on OkHttp threads, which is why every toast and
        // onSuccess is wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@LoginActivity, "网络请求失败: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                // A missing body, an empty body or a non-JSON body such as an HTML error page
                // becomes an empty object. Its optInt("code") is 0, so the request counts as
                // failed instead of throwing on the callback thread.
                val res = try { JSONObject(response.body?.string()) } catch (e: Exception) { JSONObject() }
                runOnUiThread {
                    // Only the JSON code decides the outcome, not the HTTP status. For example,
                    // {"code":400,"msg":"X"} toasts X, and a reply without msg toasts the generic
                    // failure text.
                    if (res.optInt("code") == 200) onSuccess()
                    else Toast.makeText(this@LoginActivity, res.optString("msg", "请求失败"), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
}
