#!/usr/bin/env python3
"""Stand-in for a USB accessory host (a car unit or dongle that shows the phone's screen over USB
in accessory mode). Its end of the USB link is a pseudo-terminal in raw mode, whose path it logs
first ({"event": "port", "path"}); the phone's accessory file is opened at that path. It answers
the phone's 16-byte little-endian packets (magic 0xf0, sequence, type in the low byte of the
third field, payload length): a ping (type 1) with 0xF1, the resolution (type 5; width and
height) with 0xF5, and reads each picture (type 6: its H.264), logging one JSON line per packet
and appending the H.264 to LOG.h264.

  python3 stubs/usb_accessory.py --log target/usb_accessory.log
"""
import argparse
import json
import os
import struct
import tty


def read_exactly(fd, size):
    data = b""
    while len(data) < size:
        chunk = os.read(fd, size - len(data))
        if not chunk:
            raise EOFError
        data += chunk
    return data


def reply(fd, sequence, kind):
    os.write(fd, struct.pack("<iiBBBBi", 0xf0, sequence, kind, 0, 0, 0, 0))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--log", default="usb_accessory.log")
    options = parser.parse_args()
    master, slave = os.openpty()
    tty.setraw(slave)
    path = os.ttyname(slave)
    with open(options.log, "a") as log:
        def record(**entry):
            log.write(json.dumps(entry) + "\n")
            log.flush()

        record(event="port", path=path)
        print("accessory port %s" % path, flush=True)
        while True:
            magic, sequence, kind, _, _, _, length = struct.unpack("<iiBBBBi", read_exactly(master, 16))
            payload = read_exactly(master, length) if length > 0 else b""
            if kind == 0x01:
                record(event="ping", sequence=sequence)
                reply(master, sequence, 0xF1)
            elif kind == 0x05:
                width, height = struct.unpack("<ii", payload)
                record(event="resolution", width=width, height=height)
                reply(master, sequence, 0xF5)
            elif kind == 0x06:
                with open(options.log + ".h264", "ab") as stream:
                    stream.write(payload)
                record(event="frame", sequence=sequence, size=length, nal=payload[4] & 0x1f if length > 4 else None)
            else:
                record(event="unknown", kind=kind, magic=magic)


if __name__ == "__main__":
    main()
