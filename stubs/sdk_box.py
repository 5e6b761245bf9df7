#!/usr/bin/env python3
"""Stand-in for a box, the local data server the SDK asks before the remote one (BoxManage
reaches every box at its internalIp on port 8088).

Plays the first box of the data file's "boxes" whose internalIp is 127.0.0.1, over HTTP POST on
127.0.0.1:8088:
  /api/box/isAlive3    data = the box's departureDataIsRight and arrivalDataIsRight
  /api/box/commonData  data = the request with value and interceptValue of
                       "bills"[billCode][dataType] when billCode is among the box's "billCodes",
                       else with value and interceptValue "" (not synced to this box)
Replies are {"status": "1", "data": ..} or {"status": "0", "errorCode": .., "errorInfo": ..}.
Usage: python3 stubs/sdk_box.py <datafile>
"""
import json
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = 8088


def show(text):
    print("%s %s" % (datetime.now().strftime("%H:%M:%S.%f")[:-3], text), flush=True)


def load():
    with open(sys.argv[1], encoding="utf-8") as f:
        data = json.load(f)
    return data, next(b for b in data["boxes"] if b["internalIp"] == "127.0.0.1")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8", "replace")
        data, box = load()
        if self.path == "/api/box/isAlive3":
            reply = {"data": {"departureDataIsRight": box["departureDataIsRight"],
                              "arrivalDataIsRight": box["arrivalDataIsRight"]}}
        elif self.path == "/api/box/commonData":
            try:
                request = json.loads(body)
            except ValueError:
                return self.reply(400, {"status": "0", "errorCode": "400", "errorInfo": "body is not JSON"})
            bill = request.get("billCode") or ""
            found = data["bills"].get(bill, {}) if bill in box["billCodes"] else {}
            found = found.get(request.get("dataType") or "", {})
            reply = {"data": dict(request, value=found.get("value", ""), interceptValue=found.get("interceptValue", ""))}
        else:
            return self.reply(404, {"status": "0", "errorCode": "404", "errorInfo": "no such path " + self.path})
        show("%s %s %s -> %s" % (box["deviceUid"], self.path, body, json.dumps(reply, ensure_ascii=False)))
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
    if len(sys.argv) != 2:
        sys.exit(__doc__)
    show("box %s on 127.0.0.1:%d" % (load()[1]["deviceUid"], PORT))
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
