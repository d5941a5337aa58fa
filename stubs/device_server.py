#!/usr/bin/env python3
"""Stand-in for the devices (dongles, projectors) that the app casts to, run on this machine.
Each --device is one device, on its own loopback address, as
"name=Living Room&ip=127.0.0.2&vendor=MiteNor&deviceid=A1B2C3D4&service=1ffff&passcode=1234".

  python3 stubs/device_server.py --log target/devices.log --device "name=Living Room&ip=127.0.0.2" ...

Discovery: it listens for the app's search datagrams on --search-address port 63630 and answers
from each device's address with {"name", "port": 2425, "parameters"}. A device answers the
searches of its "kind" ("mitenor", the app's own devices, by default; "androidrx" for an Android
receiver, "googlecast" for a Google Cast receiver; "airplay" for an AirPlay receiver and "dlna"
for a DLNA media renderer, which answer with their web port); a search with a password only by the device whose passcode it is. The parameters are
every key of the device but name, ip, slots, duration, speed, kind, services and host; "service" is
announced as "mitenor.service.android". The control channel's description names the device's
services as values: each bit of "service", then the values of "services" (hex, comma separated:
services that are more than one bit, such as 3 for Advanced or 90 for Theme).

Sessions: each device takes TCP sessions on port 2425 (wire format: README, "Device sessions").
It grants display while it has free slots ("slots", default 1) and denies past them; it plays a
media URL by advancing its time ("speed" times real time) up to "duration" seconds (default 8),
reporting time, duration and state, then stops; an http URL sent over the session is read
first, as a player would (logged as "fetch" with its status and size). It runs one service at a
time ("ezcast" at first; "service" {name} switches to dlna, miracast or settings, told to every
session as "service_state" {service, state: off} for the old one and {.., state: on} for the new
one; "query_service" is answered with the current one).

Web server: each device serves http://IP:--http-port/ (announced as "webport" unless 80), with
AirPlay's PUT /photo, POST /play, GET and POST /scrub, POST /rate and POST /stop, a DLNA
renderer's AVTransport and RenderingControl actions (announced as "avtransport" and
"renderingcontrol"),
GET /theme/theme.json answers the device's theme (its pictures under /theme/, each a PNG square
coloured after the device and the picture's name; "md5" changes with the device's "theme"
parameter). GET /cgi-bin/get_my_mac.cgi answers a MAC made from the asker's address, POST
/cgi-bin/upload.cgi keeps what it gets as LOG.DEVICEID.upload, GET /setting.html is the
device's Wi-Fi settings page, GET /index.html, /airview.html, /airdisk.html and /rs232ctrl.html
the pages that the tiles open, each naming itself and the device. POST /ble/rpc is the device's end of the Bluetooth set-up: it takes
one JSON-RPC 2.0 message that the phone wrote and answers the JSON array of the messages that the
device notifies back: "query_supported_wifi_type" is answered with the networks that the device
can join ("networks", comma separated, default "Home"), "connect_network" {ssid, password} with
"connection_result" {result: connection_succeeded, then "query_internet_status", or
connection_failed}: it joins a network of its list with the device's "wifi_password", or any
password of 8 characters or more when it has none. Control: POST
http://IP:--http-port/remote/start?width=W&height=H, /remote/stop,
/remote/disconnect and /remote/position?current=C&max=M send that request to the device's
sessions; /remote/request_stream?from=NAME[&fullscreen=1] asks the host session, as another
phone would, to let NAME display, and logs the answer. The devices run host control: the first
open session is the host, which the others ask; a device with "host" (another phone's name) has
that phone, played by the stand-in, as its host first, whose user answers the requests waiting
for it with /remote/answer?answer=allow|deny.

Everything the devices get is appended to --log as JSON lines; the last picture of each device
is kept beside it as LOG.DEVICEID.jpg, and the H.264 of its mirror as LOG.DEVICEID.h264.
"""
import argparse
import html
import json
import re
import socket
import struct
import threading
import time
import hashlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
import urllib.request
from urllib.parse import parse_qsl, urlparse

from pictures import png_square

SEARCH_PORT = 63630
AV_TRANSPORT_PATH = "/upnp/control/AVTransport"
RENDERING_CONTROL_PATH = "/upnp/control/RenderingControl"
SESSION_PORT = 2425
SERVICES = ("ezcast", "dlna", "miracast", "settings")
INTERNAL = {"name", "ip", "slots", "duration", "speed", "kind", "services", "host"}


def theme_json(spec):
    pictures = {"main_background": {"image": {"landscape": "theme/main_landscape.png", "portrait": "theme/main_portrait.png"}},
                "left_background": {"image": {"default": "theme/left.png"}},
                "discovery_icon": {"mitenor": {"device": "theme/discovery_mitenor.png"},
                                   "ezcastpro": {"device": "theme/discovery_pro.png"}},
                "app_functions": {"photo": {"image": "theme/photo.png"}, "video": {"image": "theme/video.png"}}}
    version = spec.get("theme", "1")
    pictures["md5"] = hashlib.md5((spec.get("deviceid", "") + version).encode()).hexdigest()
    return json.dumps(pictures).encode()


def fetch(device, url):
    """A device's player reads the media that it is to play (logged as "fetch" with what it got)."""
    try:
        with urllib.request.urlopen(url, timeout=5) as answer:
            device.log("fetch", url=url, status=answer.status, bytes=len(answer.read()))
    except (OSError, ValueError) as error:
        device.log("fetch", url=url, error=str(error))


def jpeg_size(data):
    """Width and height from a JPEG's start-of-frame marker, or None."""
    i = 2
    while i + 9 < len(data):
        if data[i] != 0xFF:
            return None
        marker = data[i + 1]
        length = struct.unpack(">H", data[i + 2:i + 4])[0]
        if marker in (0xC0, 0xC1, 0xC2):
            height, width = struct.unpack(">HH", data[i + 5:i + 9])
            return width, height
        i += 2 + length
    return None


class Device:
    def __init__(self, spec, server):
        self.spec = dict(parse_qsl(spec, keep_blank_values=True))
        self.server = server
        self.name = self.spec.get("name", "MiteNor")
        self.ip = self.spec.get("ip", "127.0.0.2")
        self.slots = int(self.spec.get("slots", "1"))
        self.granted = []
        self.sessions = []
        self.volume = 50
        self.pending = {}
        self.http_media = None
        self.renderer_uri = None
        self.service = "ezcast"
        self.lock = threading.Lock()
        self.reply_socket = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        self.reply_socket.bind((self.ip, 0))

    def parameters(self):
        parameters = {k: v for k, v in self.spec.items() if k not in INTERNAL and k != "service"}
        if self.spec.get("kind") == "dlna":
            parameters.update(avtransport=AV_TRANSPORT_PATH, renderingcontrol=RENDERING_CONTROL_PATH)
        if self.server.options.http_port != 80:
            parameters["webport"] = str(self.server.options.http_port)
        if "service" in self.spec:
            parameters["mitenor.service.android"] = self.spec["service"]
        return parameters

    def log(self, event, **values):
        self.server.log(dict(device=self.name, event=event, **values))

    def answer_search(self, query, address):
        if query.get("search") != self.spec.get("kind", "mitenor"):
            return
        password = query.get("password")
        if password is not None and password != self.spec.get("passcode"):
            return
        port = self.server.options.http_port if self.spec.get("kind") in ("airplay", "dlna") else SESSION_PORT
        answer = {"name": self.name, "port": port, "parameters": self.parameters()}
        self.reply_socket.sendto(json.dumps(answer).encode(), address)

    def serve_sessions(self):
        listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
        listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        listener.bind((self.ip, SESSION_PORT))
        listener.listen()
        while True:
            connection, _ = listener.accept()
            session = Session(self, connection)
            with self.lock:
                self.sessions.append(session)
            threading.Thread(target=session.run, daemon=True).start()

    def host_session(self):
        """The host: the first open session, or None where the stand-in plays the host ("host",
        another phone's name, which allows every request)."""
        with self.lock:
            return self.sessions[0] if self.sessions and "host" not in self.spec else None

    def ask_host(self, asker, ip, fullscreen):
        """Asks the host session to let a client display; asker None is a client that the stand-in plays."""
        host = self.host_session()
        self.log("request_stream", state="asked", ip=ip, fullscreen=fullscreen)
        if host is None and "host" in self.spec:
            # The played host's user answers (POST /remote/answer).
            self.pending[ip] = asker
            return
        if host is None or host is asker:
            self.answered(ip, "allow", asker)
            return
        self.pending[ip] = asker
        host.send({"type": "ask_request_stream", "hostname": self.name, "ip": ip, "fullscreen": fullscreen})

    def answered(self, ip, answer, asker=None):
        asker = self.pending.pop(ip, asker)
        self.log("request_stream", state="answered", ip=ip, answer=answer)
        if asker is not None:
            asker.send({"type": "request_stream_answered", "answer": answer})

    def tell_sessions(self, message):
        with self.lock:
            sessions = list(self.sessions)
        for session in sessions:
            session.send(message)
        self.log("remote", request=message)
        return len(sessions)


class Media:
    """A media URL that a device plays: its time advances ("speed" times real time) up to the
    device's "duration"; report(event), where given, gets each playing, paused and stopped state."""

    def __init__(self, device, url, start, report=None):
        self.device = device
        self.url = url
        self.time = start
        self.duration = float(device.spec.get("duration", "8"))
        self.paused = False
        self.stop_cause = None
        self.report = report
        threading.Thread(target=self.run, daemon=True).start()

    def send(self, state, **values):
        if self.report:
            self.report(dict({"type": "media", "state": state, "time": self.time, "duration": self.duration}, **values))

    def run(self):
        speed = float(self.device.spec.get("speed", "1"))
        tick = 0.25
        was_paused = None
        while self.stop_cause is None and self.time < self.duration:
            time.sleep(tick)
            if not self.paused:
                self.time = min(self.duration, self.time + tick * speed)
            if self.paused != was_paused or not self.paused:
                self.send("paused" if self.paused else "playing")
                was_paused = self.paused
        cause = self.stop_cause or "remote"
        self.stop_cause = cause
        if cause != "closed":
            self.send("stopped", cause=cause)
        self.device.log("stopped", url=self.url, time=self.time, cause=cause)

    @property
    def active(self):
        return self.stop_cause is None


class Session:
    def __init__(self, device, connection):
        self.device = device
        self.connection = connection
        self.peer = "%s:%d" % connection.getpeername()
        self.send_lock = threading.Lock()
        self.media = None

    def send(self, header, payload=b""):
        head = json.dumps(header).encode()
        with self.send_lock:
            try:
                self.connection.sendall(struct.pack(">I", len(head)) + head + struct.pack(">I", len(payload)) + payload)
            except OSError:
                pass

    def close(self):
        try:
            self.connection.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass

    def read_block(self):
        size = b""
        while len(size) < 4:
            chunk = self.connection.recv(4 - len(size))
            if not chunk:
                raise EOFError
            size += chunk
        length = struct.unpack(">I", size)[0]
        data = bytearray()
        while len(data) < length:
            chunk = self.connection.recv(min(65536, length - len(data)))
            if not chunk:
                raise EOFError
            data += chunk
        return bytes(data)

    def run(self):
        device = self.device
        device.log("session", state="open")
        try:
            while True:
                header = json.loads(self.read_block())
                payload = self.read_block()
                self.handle(header, payload)
        except (EOFError, OSError, ValueError):
            pass
        finally:
            with device.lock:
                if self in device.granted:
                    device.granted.remove(self)
                device.sessions.remove(self)
            if self.media:
                self.media.stop_cause = "closed"
            device.log("session", state="closed")

    def handle(self, header, payload):
        device = self.device
        kind = header.get("type")
        if kind == "request_display":
            with device.lock:
                if self not in device.granted and len(device.granted) < device.slots:
                    device.granted.append(self)
                allowed = self in device.granted
                position = device.granted.index(self) + 1 if allowed else 0
            device.log("display", allowed=allowed, width=header.get("width"), height=header.get("height"),
                       reason=None if allowed else "FULLY_OCCUPIED")
            self.send({"type": "display_response", "allow": allowed, "position": position, "max": device.slots})
        elif kind == "jpeg":
            size = jpeg_size(payload)
            device.log("jpeg", bytes=len(payload), width=size and size[0], height=size and size[1])
            with open("%s.%s.jpg" % (device.server.options.log, device.spec.get("deviceid", device.ip)), "wb") as image:
                image.write(payload)
        elif kind == "yuv":
            device.log("yuv", bytes=len(payload), width=header.get("width"), height=header.get("height"))
        elif kind == "h264":
            device.log("h264", bytes=len(payload))
            with open("%s.%s.h264" % (device.server.options.log, device.spec.get("deviceid", device.ip)), "ab") as stream:
                stream.write(payload)
        elif kind in ("aac", "audio"):
            device.log("audio", format=kind, bytes=len(payload), timestamp=header.get("timestamp"))
        elif kind == "play":
            if self.media:
                self.media.stop_cause = "user"
            device.log("play", url=header.get("url"), title=header.get("title"), mime=header.get("mime"))
            if str(header.get("url", "")).startswith("http://"):
                threading.Thread(target=fetch, args=(device, header["url"]), daemon=True).start()
            self.media = Media(device, header.get("url"), float(header.get("start") or 0) / 1000.0, self.send)
        elif kind in ("pause", "resume", "stop") and self.media:
            if kind == "stop":
                self.media.stop_cause = "user"
            else:
                self.media.paused = kind == "pause"
            device.log(kind, url=self.media.url)
        elif kind == "seek" and self.media:
            self.media.time = float(header.get("time", 0))
            device.log("seek", time=self.media.time)
        elif kind == "describe":
            host = device.host_session() is self
            bits = int(device.spec.get("service", "0"), 16)
            values = [1 << bit for bit in range(32) if bits & (1 << bit)]
            values += [int(value, 16) for value in device.spec.get("services", "").split(",") if value]
            description = {"type": "description", "role": "host", "host": host, "services": values}
            if "bt_addr" in device.spec:
                description["bluetooth"] = {"name": device.spec.get("bt_name", ""), "bd_addr": device.spec["bt_addr"]}
            device.log("describe", host=host)
            self.send(description)
        elif kind == "ota_config":
            config = {"vendor": device.spec.get("vendor", ""), "fw_version": device.spec.get("srcvers", ""),
                      "deviceid": device.spec.get("deviceid", "")}
            self.send({"type": "ota_config", "config": config})
        elif kind == "request_stream":
            device.ask_host(self, self.peer, bool(header.get("fullscreen")))
        elif kind == "answer_request_stream":
            device.answered(header.get("ip"), header.get("answer"))
        elif kind == "cancel_request_stream":
            device.pending.pop(self.peer, None)
            device.log("request_stream", state="cancelled", ip=self.peer)
        elif kind == "disconnect_all":
            with device.lock:
                others = [session for session in device.sessions if session is not self]
            for session in others:
                session.close()
            device.log("disconnect_all", dropped=len(others))
        elif kind == "audio_latency":
            device.log("audio_latency", delta=header.get("delta"))
        elif kind == "wifi_ap":
            device.log("wifi_ap", ssid=header.get("ssid"))
        elif kind in ("key", "settings"):
            device.log(kind, value=header.get("value"))
        elif kind == "service" and header.get("name") in SERVICES:
            with device.lock:
                old, device.service = device.service, header["name"]
                sessions = list(device.sessions)
            device.log("service", name=device.service)
            for session in sessions:
                if old != device.service:
                    session.send({"type": "service_state", "service": old, "state": "off"})
                session.send({"type": "service_state", "service": device.service, "state": "on"})
        elif kind == "query_service":
            device.log("query_service", name=device.service)
            self.send({"type": "service_state", "service": device.service, "state": "on"})
        elif kind == "volume":
            device.volume = max(0, min(100, device.volume + 10 * int(header.get("delta", 0))))
            device.log("volume", volume=device.volume)
        else:
            device.log("unknown", message=header)

class Control(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def reply(self, status, body, content_type="application/json"):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_PUT(self):
        device = self.server.device
        if urlparse(self.path).path == "/photo":
            photo = self.body()
            size = jpeg_size(photo)
            device.log("jpeg", protocol="airplay", bytes=len(photo), width=size and size[0], height=size and size[1])
            with open("%s.%s.jpg" % (device.server.options.log, device.spec.get("deviceid", device.ip)), "wb") as image:
                image.write(photo)
            return self.reply(200, b"")
        self.reply(404, b"")

    def airplay_post(self, url, query):
        """AirPlay's media requests; False where the path is none of them."""
        device = self.server.device
        media = device.http_media
        if url.path == "/play":
            fields = dict(line.split(":", 1) for line in self.body().decode().splitlines() if ":" in line)
            location = fields.get("Content-Location", "").strip()
            if media:
                media.stop_cause = "user"
            device.log("play", protocol="airplay", url=location)
            device.http_media = Media(device, location, float(fields.get("Start-Position", "0")))
        elif url.path == "/rate" and media:
            media.paused = float(query.get("value", "1")) == 0
            device.log("pause" if media.paused else "resume", protocol="airplay", url=media.url)
        elif url.path == "/scrub" and media:
            media.time = float(query.get("position", "0"))
            device.log("seek", protocol="airplay", time=media.time)
        elif url.path == "/stop":
            if media:
                media.stop_cause = "user"
            device.log("stop", protocol="airplay")
        else:
            return False
        self.reply(200, b"")
        return True

    def upnp(self, path):
        """A SOAP action of the DLNA renderer's AVTransport or RenderingControl; False for other paths."""
        if path not in (AV_TRANSPORT_PATH, RENDERING_CONTROL_PATH):
            return False
        device = self.server.device
        service, _, action = self.headers.get("SOAPAction", "").strip('"').partition("#")
        body = self.body().decode("utf-8", "replace")

        def arg(name):
            match = re.search(r"<%s>([^<]*)</%s>" % (name, name), body)
            return html.unescape(match.group(1)) if match else ""

        def clock(seconds):
            seconds = int(seconds)
            return "%d:%02d:%02d" % (seconds // 3600, seconds // 60 % 60, seconds % 60)

        media = device.http_media
        values = {}
        if action == "SetAVTransportURI":
            device.renderer_uri = arg("CurrentURI")
            device.log("set_uri", protocol="dlna", url=device.renderer_uri)
        elif action == "Play":
            if media and media.active and media.paused:
                media.paused = False
            else:
                device.log("play", protocol="dlna", url=device.renderer_uri)
                device.http_media = Media(device, device.renderer_uri, 0)
        elif action == "Pause" and media:
            media.paused = True
            device.log("pause", protocol="dlna", url=media.url)
        elif action == "Stop":
            if media:
                media.stop_cause = "user"
            device.log("stop", protocol="dlna")
        elif action == "Seek" and media:
            hours, minutes, seconds = (arg("Target").split(":") + ["0", "0"])[:3]
            media.time = int(hours) * 3600 + int(minutes) * 60 + float(seconds)
            device.log("seek", protocol="dlna", time=media.time)
        elif action == "GetPositionInfo":
            playing = media and media.active
            values = {"RelTime": clock(media.time if playing else 0), "TrackDuration": clock(media.duration if playing else 0)}
        elif action == "GetTransportInfo":
            state = "NO_MEDIA_PRESENT" if not media else "STOPPED" if not media.active else "PAUSED_PLAYBACK" if media.paused else "PLAYING"
            values = {"CurrentTransportState": state, "CurrentTransportStatus": "OK"}
        elif action == "GetVolume":
            values = {"CurrentVolume": str(device.volume)}
        elif action == "SetVolume":
            device.volume = max(0, min(100, int(arg("DesiredVolume") or device.volume)))
            device.log("volume", protocol="dlna", volume=device.volume)
        else:
            self.reply(401, b"", "text/xml")
            return True
        inner = "".join("<%s>%s</%s>" % (k, html.escape(v), k) for k, v in values.items())
        envelope = ('<?xml version="1.0"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" '
                    's:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/"><s:Body><u:%sResponse xmlns:u="%s">%s'
                    '</u:%sResponse></s:Body></s:Envelope>') % (action, service, inner, action)
        self.reply(200, envelope.encode(), 'text/xml; charset="utf-8"')
        return True

    def do_GET(self):
        if urlparse(self.path).path == "/scrub":
            media = self.server.device.http_media
            duration, position = (media.duration, media.time) if media and media.active else (0.0, 0.0)
            return self.reply(200, ("duration: %f\nposition: %f\n" % (duration, position)).encode(), "text/parameters")
        path = urlparse(self.path).path
        if path == "/theme/theme.json":
            self.server.device.log("theme", part="theme.json")
            return self.reply(200, theme_json(self.server.device.spec), "application/json")
        if path.startswith("/theme/") and path.endswith(".png"):
            self.server.device.log("theme", part=path[len("/theme/"):])
            return self.reply(200, png_square(self.server.device.spec.get("deviceid", "") + path), "image/png")
        if path == "/setting.html":
            self.server.device.log("setting_page")
            page = "<html><body><h1>%s</h1><p>Wi-Fi: not connected</p></body></html>" % self.server.device.name
            return self.reply(200, page.encode(), "text/html")
        if path in ("/index.html", "/airview.html", "/airdisk.html", "/rs232ctrl.html"):
            page = path[1:-len(".html")]
            self.server.device.log("page", page=page)
            body = "<html><body><h1>%s</h1><p>%s page of %s (%s)</p></body></html>" % (
                page, page, html.escape(self.server.device.name), self.server.device.spec.get("deviceid", ""))
            return self.reply(200, body.encode(), "text/html")
        if urlparse(self.path).path == "/cgi-bin/get_my_mac.cgi":
            # The asker's MAC is not seen on this machine: a locally administered one is made
            # from its address.
            octets = [int(part) for part in self.client_address[0].split(".")]
            mac = ":".join("%02x" % b for b in [0x02, 0x00] + octets)
            self.server.device.log("get_my_mac", ip=self.client_address[0], mac=mac)
            return self.reply(200, mac.encode(), "text/plain")
        self.reply(404, b"{}")

    def ble_rpc(self, message):
        """What the device sends back over Bluetooth for one JSON-RPC message of the phone."""
        device = self.server.device
        method, ident, params = message.get("method"), message.get("id"), message.get("params") or {}
        networks = [n for n in device.spec.get("networks", "Home").split(",") if n]
        device.log("ble", method=method, params=params)
        if method is None:
            return []
        if method == "query_supported_wifi_type":
            return [{"jsonrpc": "2.0", "id": ident, "result": 0},
                    {"jsonrpc": "2.0", "method": "query_supported_wifi_type", "params": networks}]
        if method == "connect_network":
            password = params.get("password", "")
            wanted = device.spec.get("wifi_password")
            joined = params.get("ssid") in networks and (password == wanted if wanted else len(password) >= 8)
            device.log("ble_connect_network", ssid=params.get("ssid"), password=password, joined=joined)
            result = "connection_succeeded" if joined else "connection_failed"
            answer = [{"jsonrpc": "2.0", "id": ident, "result": 0},
                      {"jsonrpc": "2.0", "method": "connection_result", "params": {"result": result}}]
            if joined:
                answer.append({"jsonrpc": "2.0", "method": "query_internet_status", "params": {"result": "connected"}})
            return answer
        return [{"jsonrpc": "2.0", "id": ident, "error": {"code": -32601, "message": "Method not found"}}]

    def do_POST(self):
        device = self.server.device
        url = urlparse(self.path)
        if url.path == "/ble/rpc":
            return self.reply(200, json.dumps(self.ble_rpc(json.loads(self.body()))).encode())
        if url.path == "/cgi-bin/upload.cgi":
            body = self.body()
            name = "%s.%s.upload" % (device.server.options.log, device.spec.get("deviceid", device.ip))
            with open(name, "wb") as upload:
                upload.write(body)
            device.log("upload", bytes=len(body), file=name)
            return self.reply(200, b'{"result": "ok"}')
        query = dict(parse_qsl(url.query))
        messages = {
            "/remote/start": {"type": "remote_start", "width": int(query.get("width", 0)), "height": int(query.get("height", 0))},
            "/remote/stop": {"type": "remote_stop"},
            "/remote/disconnect": {"type": "remote_disconnect"},
            "/remote/position": {"type": "position", "current": int(query.get("current", 0)), "max": int(query.get("max", 0))},
        }
        if self.airplay_post(url, query) or self.upnp(url.path):
            return
        if url.path == "/remote/answer":
            for ip in list(device.pending):
                device.answered(ip, query.get("answer", "allow"))
            return self.reply(200, b"{}")
        if url.path == "/remote/request_stream":
            device.ask_host(None, query.get("from", "stand-in client"), query.get("fullscreen") == "1")
            return self.reply(200, b"{}")
        if url.path not in messages:
            self.send_response(404)
            self.end_headers()
            return
        body = json.dumps({"sessions": device.tell_sessions(messages[url.path])}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


class Server:
    def __init__(self, options):
        self.options = options
        self.log_lock = threading.Lock()
        self.devices = [Device(spec, self) for spec in options.device]

    def log(self, entry):
        with self.log_lock, open(self.options.log, "a") as log:
            log.write(json.dumps(entry) + "\n")

    def run(self):
        for device in self.devices:
            threading.Thread(target=device.serve_sessions, daemon=True).start()
            control = ThreadingHTTPServer((device.ip, self.options.http_port), Control)
            control.device = device
            threading.Thread(target=control.serve_forever, daemon=True).start()
        search = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        search.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
        search.bind((self.options.search_address, SEARCH_PORT))
        print("devices %s; search on %s:%d" % (", ".join(d.ip for d in self.devices), self.options.search_address, SEARCH_PORT), flush=True)
        while True:
            data, address = search.recvfrom(4096)
            try:
                query = json.loads(data)
            except ValueError:
                continue
            for device in self.devices:
                device.answer_search(query, address)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--device", action="append", required=True)
    parser.add_argument("--search-address", default="127.0.0.1")
    parser.add_argument("--http-port", type=int, default=8800)
    parser.add_argument("--log", default="devices.log")
    Server(parser.parse_args()).run()


if __name__ == "__main__":
    main()
