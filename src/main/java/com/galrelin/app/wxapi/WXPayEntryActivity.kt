/*
 * Receives the WeChat payment result. onCreate passes the launching intent to the WeChat SDK,
 * which calls back onReq or onResp. On success, onResp shows a toast, stores a VIP flag in shared
 * preferences and brings MyActivity forward. Cancel or failure only shows a toast. The activity
 * finishes after every response.
 */
package com.galrelin.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private val APP_ID: String = "YOUR_WECHAT_APP_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = WXAPIFactory.createWXAPI(this, APP_ID)
        // handleIntent reads the intent and dispatches the result to this handler's onReq or
        // onResp.
        api.handleIntent(getIntent(), this)
    }

    override fun onReq(req: BaseReq) {}

    @Throws(ClassNotFoundException::class)
    override fun onResp(resp: BaseResp) {
        if (resp is PayResp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                    val sp = getSharedPreferences("pay_flag", MODE_PRIVATE)
                    // The flag persists across restarts in the "pay_flag" preferences until other
                    // code reads or clears it.
                    sp.edit().putBoolean("need_add_vip", true).apply()
                    // The class is loaded by name, so if it is absent Class.forName throws
                    // ClassNotFoundException, as declared on onResp.
                    val clazz = Class.forName("com.galrelin.app.MyActivity")
                    val go = Intent(this, clazz)
                    // With both flags, an existing MyActivity on the back stack is reused rather
                    // than recreated, and the activities above it are removed.
                    go.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    startActivity(go)
                }

                BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(this, "取消支付", Toast.LENGTH_SHORT)
                    .show()

                else -> Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show()
            }
        }
        // This runs for every response, including non-payment ones, so the screen never stays open
        // after a callback.
        finish()
    }
}
