#!/usr/bin/env python3
"""Stand-ins on this machine for the servers the app talks to, with their state in memory while they run:
- home data, port 8000: serves home_data.json and the posters and banners beside it from a folder
  (stubs/home unless one is given), in place of the CDN and video hosts;
- user API, port 3001: VIP info and purchase, and a sign-in stand-in for LoginActivity that prints each
  SMS code on this console instead of sending it;
- pay server, port 3008: a billing stand-in that creates unpaid WeChat Pay orders and never marks one paid.
Usage: python3 stubs/servers.py [home folder]
"""
import functools, hashlib, json, os, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, SimpleHTTPRequestHandler, ThreadingHTTPServer

DAY_MS = 86_400_000
PLAN_DAYS = {"月卡": 30, "季卡": 90, "年卡": 365}
PAY_KEY = secrets.token_hex(16)  # the merchant key the pay stand-in signs with
users = {}   # phone -> VIP end in ms, 0 for none
codes = {}   # phone -> SMS code not used yet
orders = {}  # outTradeNo -> order, never paid
lock = threading.Lock()


def now_ms():
    return int(time.time() * 1000)


def send_code(body):
    phone = str(body.get("phone", ""))
    if not phone:
        return {"code": 400, "msg": "请输入手机号"}
    codes[phone] = "%06d" % secrets.randbelow(1_000_000)
    print("SMS code for %s: %s" % (phone, codes[phone]), flush=True)
    return {"code": 200}


def login(body):
    phone, code = str(body.get("phone", "")), str(body.get("code", ""))
    if not phone or codes.get(phone) != code:
        return {"code": 400, "msg": "验证码错误"}
    del codes[phone]
    users.setdefault(phone, 0)
    return {"code": 200, "data": {"token": phone}}


def vip_info(body):
    end = users.get(str(body.get("token", "")))
    if end is None:
        return {"code": 401, "msg": "未登录"}
    return {"code": 200, "data": {"isVip": end > now_ms(), "vipEndTime": str(end)}}


def vip_buy(body):
    token, days = str(body.get("token", "")), PLAN_DAYS.get(body.get("type"))
    if token not in users:
        return {"code": 401, "msg": "未登录"}
    if days is None:
        return {"code": 400, "msg": "未知会员类型"}
    users[token] = max(users[token], now_ms()) + days * DAY_MS
    return vip_info(body)


def unified_order(body):
    try:
        trade_no, fee, desc = str(body["outTradeNo"]), int(body["totalFee"]), str(body["body"])
    except (KeyError, TypeError, ValueError):
        return {"code": 400, "msg": "需要 outTradeNo、totalFee 和 body"}
    if trade_no in orders:
        return {"code": 409, "msg": "订单号重复"}
    data = {"prepayid": "wx" + secrets.token_hex(14), "partnerid": "1900000000",
            "noncestr": secrets.token_hex(16), "timestamp": str(int(time.time()))}
    # WeChat Pay's MD5 signature: sorted key=value pairs, then the merchant key.
    signed = dict(data, package="Sign=WXPay")
    text = "&".join("%s=%s" % kv for kv in sorted(signed.items())) + "&key=" + PAY_KEY
    data["sign"] = hashlib.md5(text.encode()).hexdigest().upper()
    orders[trade_no] = {"totalFee": fee, "body": desc, "prepayid": data["prepayid"], "paid": False}
    return {"code": 200, "data": data}


class JsonApi(BaseHTTPRequestHandler):
    routes = {}

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        except ValueError:
            body = {}
        route = self.routes.get(self.path)
        with lock:
            answer = route(body if isinstance(body, dict) else {}) if route else {"code": 404, "msg": "no such path"}
        data = json.dumps(answer, ensure_ascii=False).encode()
        self.send_response(200 if route else 404)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def serve(port, handler):
    threading.Thread(target=ThreadingHTTPServer(("127.0.0.1", port), handler).serve_forever, daemon=True).start()


if __name__ == "__main__":
    home = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "home")
    serve(8000, functools.partial(SimpleHTTPRequestHandler, directory=home))
    serve(3001, type("UserApi", (JsonApi,), {"routes": {"/api/user/sms/send": send_code, "/api/user/login": login,
                                                        "/api/user/vip/info": vip_info, "/api/vip/buy": vip_buy}}))
    serve(3008, type("PayServer", (JsonApi,), {"routes": {"/wxpay/unifiedorder": unified_order}}))
    print("home data on 8000 from %s, user API on 3001, pay server on 3008" % home, flush=True)
    threading.Event().wait()
