#!/usr/bin/env python3
"""Stand-in for the SDK's log server (LogClientService.ServerUrl; point the SDK at it with the
system property stormSdkLog.serverUrl=http://127.0.0.1:<port>/logserver/log.ashx).

Takes UploadFileHelper's multipart/form-data POST on 127.0.0.1 (any path): a gzipped log in the
file field "data" and the text fields of EntityUploadInfo. Answers "ok" when the apiKey field is
the data file's "logApiKey" and the file is a readable gzip, printing the file's name, size and
line count; otherwise answers the reason, which the SDK takes as a failed upload.
Usage: python3 stubs/sdk_logserver.py <port> <datafile>
"""
import gzip
import json
import re
import sys
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def show(text):
    print("%s %s" % (datetime.now().strftime("%H:%M:%S.%f")[:-3], text), flush=True)


def parts(content_type, body):
    """Yields (name, filename or None, bytes) for each part of a multipart/form-data body."""
    boundary = re.search(r"boundary=(\S+)", content_type or "")
    if not boundary:
        return
    for part in body.split(b"--" + boundary.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, value = part.partition(b"\r\n\r\n")
        disposition = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', disposition)
        filename = re.search(r'filename="([^"]*)"', disposition)
        if name:
            yield name.group(1), filename and filename.group(1), value[:-2] if value.endswith(b"\r\n") else value


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with open(sys.argv[2], encoding="utf-8") as f:
            api_key = json.load(f)["logApiKey"]
        fields, files = {}, {}
        for name, filename, value in parts(self.headers.get("Content-Type"), body):
            if filename is None:
                fields[name] = value.decode("utf-8", "replace")
            else:
                files[name] = (filename, value)
        if fields.get("apiKey") != api_key:
            answer = "invalid apiKey"
        elif "data" not in files:
            answer = "no file in field data"
        else:
            filename, value = files["data"]
            try:
                text = gzip.decompress(value)
                text = text.decode("utf-16" if text[:2] in (b"\xfe\xff", b"\xff\xfe") else "utf-8", "replace")
                lines = len(text.splitlines())
                answer = "ok"
                show("upload %s, %d bytes, %d lines, from %s (%s, %s)" % (filename, len(value), lines,
                     fields.get("deviceId"), fields.get("appName"), fields.get("logType")))
            except (OSError, EOFError, UnicodeError):
                answer = "file is not gzip"
        if answer != "ok":
            show("upload refused: " + answer)
        out = answer.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    show("log server on 127.0.0.1:%s" % sys.argv[1])
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
