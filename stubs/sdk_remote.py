#!/usr/bin/env python3
"""Stand-in for the SDK's remote data server (the host and port given to StormSdkService).

Serves the paths of SdkFunction.GetApiPathDic_Storm over HTTP POST on 127.0.0.1 and checks
every request's Authorization header as SdkFunction.GetAuthorization builds it
("key=<appId>,timestamp=..,nonce=..,signature=<base64 HmacSHA256 of the three values sorted and
joined, keyed with the app's secret>"). Answers come from the data file:
  /api/box/data/deviceInfo          listData = "boxes" (without their "billCodes")
  /api/data/manager/getConfigGlobal listData = "configs"
  /api/box/data/commonData          data = the request with value and interceptValue of
                                    "bills"[billCode][dataType] ("" when there are none)
  /checkState                       data = true
  /api/data/manager/uploadApiStatus the reported status is printed
Replies are {"status": "1", "data": .., "listData": ..} or {"status": "0", "errorCode": ..,
"errorInfo": ..}.
Usage: python3 stubs/sdk_remote.py <port> <datafile>
"""
import base64
import hashlib
import hmac
import json
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def show(text):
    print("%s %s" % (datetime.now().strftime("%H:%M:%S.%f")[:-3], text), flush=True)


def load():
    with open(sys.argv[2], encoding="utf-8") as f:
        return json.load(f)


def signed(header, apps):
    parts = dict(p.split("=", 1) for p in header.split(",") if "=" in p)
    secret = apps.get(parts.get("key"))
    if secret is None or not all(k in parts for k in ("timestamp", "nonce", "signature")):
        return None
    message = "".join(sorted([parts["key"], parts["timestamp"], parts["nonce"]]))
    sign = base64.b64encode(hmac.new(secret.encode(), message.encode(), hashlib.sha256).digest()).decode()
    return parts["key"] if hmac.compare_digest(sign, parts["signature"]) else None


def common_data(request, data):
    found = data["bills"].get(request.get("billCode") or "", {}).get(request.get("dataType") or "", {})
    return dict(request, value=found.get("value", ""), interceptValue=found.get("interceptValue", ""))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        data = load()
        app = signed(self.headers.get("Authorization") or "", data["apps"])
        if app is None:
            show("%s rejected: Authorization missing or signature wrong" % self.path)
            return self.reply(401, {"status": "0", "errorCode": "401", "errorInfo": "invalid signature"})
        if self.path == "/checkState":
            reply = {"data": True}
        elif self.path == "/api/box/data/deviceInfo":
            reply = {"listData": [{k: v for k, v in b.items() if k != "billCodes"} for b in data["boxes"]]}
        elif self.path == "/api/data/manager/getConfigGlobal":
            reply = {"listData": data["configs"]}
        elif self.path in ("/api/box/data/commonData", "/api/data/manager/uploadApiStatus"):
            try:
                request = json.loads(body)
            except ValueError:
                return self.reply(400, {"status": "0", "errorCode": "400", "errorInfo": "body is not JSON"})
            if self.path.endswith("commonData"):
                reply = {"data": common_data(request, data)}
            else:
                reply = {}
                show("status of %s: %s" % (app, body))
        else:
            return self.reply(404, {"status": "0", "errorCode": "404", "errorInfo": "no such path " + self.path})
        show("%s %s -> %s" % (self.path, body, json.dumps(reply, ensure_ascii=False)))
        self.reply(200, dict(reply, status="1"))

    def reply(self, code, obj):
        out = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    load()
    show("remote data server on 127.0.0.1:%s" % sys.argv[1])
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
