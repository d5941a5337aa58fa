#!/usr/bin/env python3
"""Stand-in for ONVIF network cameras on this machine. Each --camera is one camera, as
"name=Porch&make=Acme&model=C100&user=admin&password=secret&port=8081" (its device service on
http://127.0.0.1:PORT/onvif/device_service).

  python3 stubs/onvif_camera.py --log target/cameras.log --camera "name=Porch&port=8081" ...

Search: it takes WS-Discovery probes (UDP port 3702) on --search-address (the app's setting
"onvif_search_address" names the same address; the app's default is the multicast group
239.255.255.250, which this machine doesn't route), and answers each with one probe match per
camera: its device service as XAddrs, its name and model as scopes.

Device service: it answers GetDeviceInformation (make and model), GetProfiles (one profile,
"main") and GetStreamUri (rtsp://127.0.0.1:554/NAME/main) when the request's WS-Security
UsernameToken carries the camera's user and the digest of its password (SHA-1 of nonce, created
and password, base64); else it answers a SOAP fault, NotAuthorized. Each request is appended to
--log as a JSON line.
"""
import argparse
import base64
import hashlib
import json
import re
import socket
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote

ENVELOPE = ('<?xml version="1.0" encoding="UTF-8"?><s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope" '
            'xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" xmlns:a="http://schemas.xmlsoap.org/ws/2004/08/addressing" '
            'xmlns:tds="http://www.onvif.org/ver10/device/wsdl" xmlns:trt="http://www.onvif.org/ver10/media/wsdl" '
            'xmlns:tt="http://www.onvif.org/ver10/schema">%s<s:Body>%s</s:Body></s:Envelope>')


def value(xml, name):
    """The text of the first element of this local name, or ""."""
    match = re.search(r"<(?:\w+:)?%s(?:\s[^>]*)?>([^<]*)</" % name, xml)
    return match.group(1) if match else ""


def log(options, entry):
    with open(options.log, "a") as out:
        out.write(json.dumps(entry) + "\n")


class Camera:
    def __init__(self, spec):
        self.spec = dict(parse_qsl(spec, keep_blank_values=True))
        self.name = self.spec.get("name", "Camera")
        self.port = int(self.spec.get("port", "8081"))

    def probe_match(self, message_id):
        scopes = "onvif://www.onvif.org/name/%s onvif://www.onvif.org/hardware/%s" % (
            quote(self.name), quote(self.spec.get("model", "C100")))
        return ENVELOPE % ("<s:Header><a:RelatesTo>%s</a:RelatesTo></s:Header>" % message_id,
                           "<d:ProbeMatches><d:ProbeMatch><d:Types>dn:NetworkVideoTransmitter</d:Types>"
                           "<d:Scopes>%s</d:Scopes><d:XAddrs>http://127.0.0.1:%d/onvif/device_service</d:XAddrs>"
                           "</d:ProbeMatch></d:ProbeMatches>" % (scopes, self.port))

    def signed(self, request):
        """Whether the UsernameToken names the camera's user with its password's digest."""
        try:
            nonce = base64.b64decode(value(request, "Nonce"))
        except ValueError:
            return False
        digest = hashlib.sha1(nonce + value(request, "Created").encode() + self.spec.get("password", "").encode()).digest()
        return value(request, "Username") == self.spec.get("user", "admin") and \
            value(request, "Password") == base64.b64encode(digest).decode()

    def answer(self, request):
        """The status and body that the device service answers."""
        if not self.signed(request):
            return 400, "NotAuthorized", ENVELOPE % ("", "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
                                                     "<s:Reason><s:Text>Sender not authorized</s:Text></s:Reason></s:Fault>")
        if "GetDeviceInformation" in request:
            return 200, "GetDeviceInformation", ENVELOPE % ("", "<tds:GetDeviceInformationResponse><tds:Manufacturer>%s</tds:Manufacturer>"
                                                            "<tds:Model>%s</tds:Model></tds:GetDeviceInformationResponse>"
                                                            % (self.spec.get("make", "Acme"), self.spec.get("model", "C100")))
        if "GetProfiles" in request:
            return 200, "GetProfiles", ENVELOPE % ("", '<trt:GetProfilesResponse><trt:Profiles token="main" fixed="true">'
                                                   "<tt:Name>main</tt:Name></trt:Profiles></trt:GetProfilesResponse>")
        if "GetStreamUri" in request:
            uri = "rtsp://127.0.0.1:554/%s/%s" % (quote(self.name), value(request, "ProfileToken"))
            return 200, "GetStreamUri", ENVELOPE % ("", "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>%s</tt:Uri>"
                                                    "</trt:MediaUri></trt:GetStreamUriResponse>" % uri)
        return 400, "unknown", ENVELOPE % ("", "<s:Fault><s:Reason><s:Text>Unknown request</s:Text></s:Reason></s:Fault>")


def serve(camera, options):
    class Handler(BaseHTTPRequestHandler):
        def log_message(self, fmt, *args):
            pass

        def do_POST(self):
            request = self.rfile.read(int(self.headers.get("Content-Length", "0"))).decode("utf-8", "replace")
            status, action, body = camera.answer(request)
            log(options, {"camera": camera.name, "action": action, "user": value(request, "Username"), "status": status})
            data = body.encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/soap+xml; charset=utf-8")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return ThreadingHTTPServer(("127.0.0.1", camera.port), Handler)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--log", default="cameras.log")
    parser.add_argument("--search-address", default="127.0.0.5")
    parser.add_argument("--camera", action="append", default=[])
    options = parser.parse_args()
    cameras = [Camera(spec) for spec in options.camera or ["name=Camera"]]
    for camera in cameras:
        threading.Thread(target=serve(camera, options).serve_forever, daemon=True).start()
    search = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    # The app binds port 3702 on every address with SO_REUSEADDR, so this one shares it too.
    search.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    search.bind((options.search_address, 3702))
    print("cameras %s searched on %s:3702" % (", ".join(c.name for c in cameras), options.search_address), flush=True)
    while True:
        probe, sender = search.recvfrom(16384)
        probe = probe.decode("utf-8", "replace")
        log(options, {"probe": sender[0], "types": value(probe, "Types")})
        if "Probe" in probe:
            for camera in cameras:
                search.sendto(camera.probe_match(value(probe, "MessageID")).encode(), sender)


if __name__ == "__main__":
    main()
