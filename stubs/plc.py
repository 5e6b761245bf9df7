#!/usr/bin/env python3
"""Stand-in for the sorter's PLC, the controller that connects to the sorter server's frame
server (etc/simba-server-config.xml, frame-sorter-server).

Connects to 127.0.0.1:9090 (or --port N), each frame preceded by one byte giving the count of the
bytes that follow. Sends the frames of README.md's "PLC protocol" table by name, with the values
in the table's order, given on the command line and/or typed in, one command a line:
    status <status>                      0x01 (1 started, 2 closed, other running)
    packeton <plat> <car> <barcode>      0x03
    packetoff <car> <slot> <barcode> <obr>  0x08
    params                               0x0B
    slotpack <slot>                      0x0F
    echotime                             0x11
    trash                                0x12
    unlock <slot>                        0x25
    packetstatus <car> <barcode> <status>   0x65
Prints every frame the server sends back, decoded. Ends (and disconnects) a second after its
input ends.
Usage: python3 stubs/plc.py [--port N] [command values...]
"""
import socket
import struct
import sys
import threading
import time
from datetime import datetime

# name: (command byte, field sizes: 1 and 2 are numbers, 13 a barcode)
COMMANDS = {
    "status": (0x01, [1]),
    "packeton": (0x03, [1, 2, 13]),
    "packetoff": (0x08, [2, 2, 13, 1]),
    "params": (0x0B, []),
    "slotpack": (0x0F, [2]),
    "echotime": (0x11, []),
    "trash": (0x12, []),
    "unlock": (0x25, [2]),
    "packetstatus": (0x65, [2, 13, 1]),
}


def show(tag, text):
    print("%s %s %s" % (datetime.now().strftime("%H:%M:%S.%f")[:-3], tag, text), flush=True)


def build(words):
    name, values = words[0].lower(), words[1:]
    if name not in COMMANDS:
        raise ValueError("unknown command %s; one of: %s" % (name, ", ".join(COMMANDS)))
    command, sizes = COMMANDS[name]
    if len(values) != len(sizes):
        raise ValueError("%s takes %d value(s)" % (name, len(sizes)))
    frame = bytes([0x01, 0x02, command])
    for size, value in zip(sizes, values):
        if size == 13:
            frame += value.encode("ascii")[:13].ljust(13, b" ")
        else:
            frame += int(value).to_bytes(size, "big")
    return frame


def slots(body, pos):
    count = body[pos]
    return [struct.unpack_from(">H", body, pos + 1 + 2 * i)[0] for i in range(count)], pos + 1 + 2 * count


def decode(frame):
    if frame[:2] != b"\x02\x01" or len(frame) < 6:
        return "text: " + frame.decode("utf-8", "replace")
    command, body = frame[2], frame[3:-3]
    if command == 0x04:
        found, _ = slots(body, 14)
        return "0x04 slots by plat: plat %d, barcode %s, slots %s" % (body[0], body[1:14].decode().strip(), found)
    if command == 0x07:
        found, _ = slots(body, 15)
        return "0x07 slots by car: car %d, barcode %s, slots %s" % (
            struct.unpack_from(">H", body)[0], body[2:15].decode().strip(), found)
    if command == 0x0B:
        slot_number, car_number, turns = struct.unpack_from(">HHB", body)
        return "0x0B sorter params: slots %d, cars %d, turns %d" % (slot_number, car_number, turns)
    if command == 0x11:
        millis = struct.unpack_from(">q", body)[0]
        return "0x11 time: %s" % datetime.fromtimestamp(millis / 1000).isoformat(sep=" ", timespec="milliseconds")
    if command == 0x12:
        no_info, pos = slots(body, 0)
        lock_over_time, _ = slots(body, pos)
        return "0x12 trash slots: no-info %s, lock-overtime %s" % (no_info, lock_over_time)
    return "0x%02X %s" % (command, frame.hex(" "))


def receive(sock):
    buf = b""
    while True:
        data = sock.recv(4096)
        if not data:
            show("==", "server closed the connection")
            return
        buf += data
        while buf and len(buf) > buf[0]:
            frame, buf = buf[1:1 + buf[0]], buf[1 + buf[0]:]
            show("<<", decode(frame))


def send(sock, words):
    try:
        frame = build(words)
    except ValueError as ex:
        show("!!", str(ex))
        return
    sock.sendall(bytes([len(frame)]) + frame)
    show(">>", "%s: %s" % (words[0], frame.hex(" ")))
    time.sleep(0.2)  # the server decodes frames in parallel: keep their order


def main():
    args = sys.argv[1:]
    port = 9090
    if args[:1] == ["--port"]:
        port, args = int(args[1]), args[2:]
    sock = socket.create_connection(("127.0.0.1", port))
    show("==", "connected to 127.0.0.1:%d" % port)
    threading.Thread(target=receive, args=(sock,), daemon=True).start()
    if args:
        send(sock, args)
    for line in sys.stdin:
        if line.split():
            send(sock, line.split())
    time.sleep(1)
    sock.close()


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
