#!/usr/bin/env python3
"""Stand-in for the computer's side of USB mirroring: the program on a computer that starts the
phone's mirror over adb (am start -a com.teltetix.ezdisplay.service.initadbmirror --ei port PORT)
and reads the screen from the port that adb forwards. On this machine the phone's port is local:
it connects to 127.0.0.1:PORT (again and again until the phone listens), reads each frame (a
32-byte little-endian header: sequence, length of the rest, kind, flags, codec, width, height,
size; then size bytes of H.264), logs one JSON line per frame and appends the H.264 to LOG.h264.

  python3 stubs/usb_mirror_client.py --port 5000 --log target/usb_mirror.log
"""
import argparse
import json
import socket
import struct
import time


def read_exactly(connection, size):
    data = b""
    while len(data) < size:
        chunk = connection.recv(size - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--log", default="usb_mirror.log")
    options = parser.parse_args()
    print("waiting for the phone on port %d" % options.port, flush=True)
    while True:
        try:
            connection = socket.create_connection(("127.0.0.1", options.port))
            break
        except OSError:
            time.sleep(0.2)
    with open(options.log, "a") as log:
        log.write(json.dumps({"event": "connected", "port": options.port}) + "\n")
        log.flush()
        try:
            while True:
                sequence, rest, kind, flags, codec, width, height, size = struct.unpack("<iiiIiiii", read_exactly(connection, 32))
                frame = read_exactly(connection, size)
                with open(options.log + ".h264", "ab") as stream:
                    stream.write(frame)
                log.write(json.dumps({"event": "frame", "sequence": sequence, "width": width, "height": height,
                                      "size": size, "nal": frame[4] & 0x1f if size > 4 else None}) + "\n")
                log.flush()
        except (EOFError, ConnectionError):
            log.write(json.dumps({"event": "closed"}) + "\n")


if __name__ == "__main__":
    main()
