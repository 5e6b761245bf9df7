#!/usr/bin/env python3
"""Stand-in for the courier's upstream sorting system that the sorter server's ClientYunda
connects to (etc/simba-client-config.xml).

Listens on 127.0.0.1 (port 9092, or the first argument), prints every STX (0x02) ... ETX (0x03)
frame the server sends (AUTH, HE, SM, LC, SB, OW, PONG, ACK-...), answers each "SM-<id>:..."
with "ACK-SM-<id>", and sends each line typed on its input framed (it keeps running when its input ends), e.g.
    ST-1001:1,1234567890123,1,5|6,20240101120000
    CP:1234567890123,5,0
    PING
    FB-1:replace
Usage: python3 stubs/upstream.py [port]
"""
import socket
import sys
import threading
from datetime import datetime

STX, ETX = b"\x02", b"\x03"
links = []
lock = threading.Lock()


def show(tag, text):
    print("%s %s %s" % (datetime.now().strftime("%H:%M:%S.%f")[:-3], tag, text), flush=True)


def send(conn, text):
    conn.sendall(STX + text.encode("utf-8") + ETX)
    show(">>", text)


def serve(conn, peer):
    show("==", "server connected from %s:%d" % peer)
    buf = b""
    try:
        while True:
            data = conn.recv(4096)
            if not data:
                break
            buf += data
            while ETX in buf:
                frame, buf = buf.split(ETX, 1)
                text = frame[frame.find(STX) + 1:].decode("utf-8", "replace")
                show("<<", text)
                if text.startswith("SM-"):
                    send(conn, "ACK-" + text.split(":", 1)[0])
    except OSError:
        pass
    with lock:
        links.remove(conn)
    conn.close()
    show("==", "server disconnected")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 9092
    listener = socket.create_server(("127.0.0.1", port))
    show("==", "upstream stand-in listening on 127.0.0.1:%d" % port)

    def accept():
        while True:
            conn, peer = listener.accept()
            with lock:
                links.append(conn)
            threading.Thread(target=serve, args=(conn, peer), daemon=True).start()

    acceptor = threading.Thread(target=accept, daemon=True)
    acceptor.start()
    for line in sys.stdin:
        line = line.strip()
        if not line:
            continue
        with lock:
            targets = list(links)
        if not targets:
            show("!!", "no server connected; not sent: " + line)
        for conn in targets:
            try:
                send(conn, line)
            except OSError as ex:
                show("!!", "send failed: %s" % ex)
    acceptor.join()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
