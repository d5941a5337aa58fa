#!/usr/bin/env python3
"""Stand-in for the maker's servers, run on this machine: the app reaches it through the setting
"server_base_url" (MiteNorSettings). It answers from what each request carries and appends every
request it gets, as one JSON line, to the log file.

  python3 stubs/maker_server.py --port 8780 --log target/maker_server.log --min-version 1.0

Answers:
  POST /upgrade/ezscreen/AppServiceQuery.php  {"isEnable": true} when the app is an Android app
      asking for the screen service ("mitenor-bundle-ezscreen") at --min-version or newer, else false.
  GET /upgrade/adver.php?...&vendor=V  the device's standby image: {"Android": {"adver": 1, "url":
      this server's /images/standby_V.png}} for a device that names its vendor, adver 0 without one.
  GET /images/NAME.png  a picture made for NAME (a solid square, its colour from the name).
  GET /upgrade/notice.php  {"new_notice": 0}: there is no notice.
  GET /upgrade/app.php  {"Android": {"version": --min-version}}: no newer app.
  GET /upgrade/firmware.php?...&vendor=V&srcvers=S  {"version": --firmware, "url": this server's
      /firmware/V-VERSION.bin} when S is older than --firmware, {} (nothing to offer) otherwise
      or when the device tells no version.
  GET /firmware/NAME.bin  a firmware file made for NAME.
  GET /upgrade/dlna.php?...&srcvers=S  the DLNA app catalogue for firmware S: {S: [{"package_name",
      "version", "display_link"}]}, the apps named by --dlna-apps.
  GET /upgrade/aiur.php?...&app_version=A&vendor=V  the web pages' script, whose first line names
      its version (AM_JAVASCRIPT_VERSION: --script-version;) and which says whom it is for.
  GET /upgrade/miracast.php?...&vendor=V  how to mirror through the system's screen cast for V's
      devices: {"text", "image": this server's /images/miracast_V.png, "hdcp": "enable"}.
  GET /cloud/ugc/auth/login, logout, edit  the account pages: sign-in (POST login {user} answers
      {"ugcToken"}; the wizard's login/skip is the same page, posting to login/login), sign-out (POST logout {token}) and the account, each telling the app through
      its web bridge. GET /cloud/ugc/api/auth/profile?token=T  {"data": {"username"}} for a signed-in
      token, 401 for another.
  GET /ez/channel  the channel's page (sign-in, sign-out, the movies added); /ez/auth/login/redirect
      ?login_redirect_url=U  a new token, sent to U?token=T; /ez/api/login, /ez/api/logout and
      /ez/auth/logout ?token=T  (401 for a token it didn't give); /ez/channel/movie/create?token&url
      &name...  {"status": true, "error": 0}, or error -1 for an unknown token, -2 without a url.
  GET /web/NAME.php?...  a page of the web service that the tiles open: its name, what its
      query carries, a link to its video (/media/NAME.mp4), a service link
      (mitenor-service://refresh), mitenor://back and a bridge call (getAppInfo).
  GET /media/NAME.mp4  a video (4096 bytes).
  POST /upgrade/wire_log.php  a wired device's log with the phone's details (JSON naming os_type
      "android" and app_id): {"status": true}, kept in the request log; 400 for another body.
  POST /upgrade/device_info.php  {"url": a scanned QR code}: what device the code is, {"type", "name",
      "vendor", "imgurl"}, from the code's query: no query is "not_supported_url", no vendor
      "no_vendor_dongle", another vendor than MiteNor "other"; an SSID (softap_ssid) that doesn't
      end in "-" and 8 hex digits is "fake_dongle"; else the word before that names the type:
      MiteNor wifi, MiteNorWire wire, MagicEther magicether, Projector projector, MagicLink
      magiclink, any other word "other".
"""
import argparse
import html
import json
import re
import secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlparse

from pictures import png_square


MODELS = {"mitenor": "wifi", "mitenorwire": "wire", "magicether": "magicether",
          "projector": "projector", "magiclink": "magiclink"}


def device_type(query):
    """The type of the device whose QR code has this query."""
    if not query:
        return "not_supported_url"
    if not query.get("vendor"):
        return "no_vendor_dongle"
    if query["vendor"].lower() != "mitenor":
        return "other"
    match = re.fullmatch(r"(.*)-[0-9A-Fa-f]{8}", query.get("softap_ssid", ""))
    if not match:
        return "fake_dongle"
    return MODELS.get(match.group(1).lower(), "other")


def version_tuple(text):
    parts = []
    for part in str(text or "").split("."):
        digits = "".join(c for c in part if c.isdigit())
        parts.append(int(digits) if digits else 0)
    return tuple(parts)


def at_least(version, minimum):
    a, b = version_tuple(version), version_tuple(minimum)
    width = max(len(a), len(b))
    return a + (0,) * (width - len(a)) >= b + (0,) * (width - len(b))


# The account pages: each sends the app, through its web bridge (JsBridgeDispatcher), what the
# server answered: the sign-in's token (ssoOnUserSignIn), or that the user signed out
# (ssoOnUserSignOut); the edit page signs out too.
BRIDGE = ("<script>function tell(name, data) { JsBridgeDispatcher.sendMessageFromJs(name, JSON.stringify(data), ''); }"
          "function post(page, body, then) { fetch(page, {method: 'POST', body: new URLSearchParams(body)})"
          ".then(function (r) { return r.json(); }).then(then); }</script>")
ACCOUNT_PAGES = {
    "/cloud/ugc/auth/login": BRIDGE + "<h1>Sign in</h1><input id='user'><button onclick=\"post('login', "
    "{user: document.getElementById('user').value}, function (a) { a.ugcToken && tell('ssoOnUserSignIn', "
    "{ugcToken: a.ugcToken, closeCurrentTab: true}); })\">Sign in</button>",
    "/cloud/ugc/auth/logout": BRIDGE + "<h1>Signing out</h1><script>post('logout', {}, function () "
    "{ tell('ssoOnUserSignOut', {closeCurrentTab: true}); });</script>",
    "/cloud/ugc/auth/edit": BRIDGE + "<h1>Your account</h1><button onclick=\"post('logout', {}, function () "
    "{ tell('ssoOnUserSignOut', {closeCurrentTab: true}); })\">Sign out</button>",
}
# The set-up wizard's sign-in (with its skip), whose form posts to its relative "login".
ACCOUNT_PAGES["/cloud/ugc/auth/login/skip"] = ACCOUNT_PAGES["/cloud/ugc/auth/login"]


# What each web service page offers the app: a video (played on the device), a service link (the
# app refreshes what the page's cookies say and calls the page back), the app's back link, and a
# bridge call for the app's details.
WEB_LINKS = ("<p><a href=\"/media/%s.mp4\">Video</a> <a href=\"mitenor-service://refresh?type=all&amp;callback=onRefreshed\">"
             "Refresh</a> <a href=\"mitenor://back\">Back</a></p><script>function onRefreshed(link) {}"
             " JsBridgeDispatcher.sendMessageFromJs('getAppInfo', '', 'appInfo');</script>")


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def record(self, body):
        with open(self.server.options.log, "a") as log:
            log.write(json.dumps({"method": self.command, "path": self.path, "body": body}) + "\n")

    def answer(self, status, payload):
        self.send(json.dumps(payload).encode(), "application/json", status)

    def send(self, data, content_type, status=200):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def picture(self, name):
        self.send(png_square(name, 64), "image/png")

    def channel(self, path, params):
        """The channel server: its page, its sign-in (a token handed to the app's link), and the
        movies that the app adds for a signed-in token."""
        tokens, token = self.server.channel_tokens, params.get("token", "")
        if path == "/ez/channel":
            movies = "".join("<li><a href='%s'>%s</a></li>" % (html.escape(m["url"]), html.escape(m["name"]))
                             for ms in tokens.values() for m in ms)
            page = ("<h1>Channel</h1><a href='/ez/auth/login/redirect?login_redirect_url=ezchannel%%3A%%2F%%2Fapp.example%%2Flogin'>"
                    "Sign in</a> <a href='ezchannel://app.example/logout'>Sign out</a><ul>%s</ul>" % movies)
            return self.send(page.encode(), "text/html")
        if path == "/ez/auth/login/redirect":
            token = secrets.token_hex(8)
            tokens[token] = []
            self.send_response(302)
            self.send_header("Location", "%s?token=%s" % (params.get("login_redirect_url", ""), token))
            self.send_header("Content-Length", "0")
            return self.end_headers()
        if path in ("/ez/api/login", "/ez/api/logout", "/ez/auth/logout"):
            if token not in tokens:
                return self.answer(401, {"error": "unknown token"})
            if not path.endswith("login"):
                del tokens[token]
            return self.answer(200, {})
        if path == "/ez/channel/movie/create":
            if token not in tokens:
                return self.answer(200, {"status": False, "error": -1})
            if not params.get("url"):
                return self.answer(200, {"status": False, "error": -2})
            tokens[token].append({"name": params.get("name", ""), "url": params["url"]})
            return self.answer(200, {"status": True, "error": 0})
        self.answer(404, {"error": "no such page"})

    def do_GET(self):
        self.record("")
        path, _, query = self.path.partition("?")
        params = dict(parse_qsl(query))
        if path == "/upgrade/adver.php":
            vendor = params.get("vendor", "")
            if not vendor:
                return self.answer(200, {"Android": {"adver": 0}})
            url = "http://127.0.0.1:%d/images/standby_%s.png" % (self.server.options.port, vendor)
            return self.answer(200, {"Android": {"adver": 1, "url": url}})
        if path.startswith("/images/") and path.endswith(".png"):
            return self.picture(path[len("/images/"):-len(".png")])
        if path == "/upgrade/firmware.php":
            newest = self.server.options.firmware
            if not params.get("srcvers") or at_least(params.get("srcvers"), newest):
                return self.answer(200, {})
            url = "http://127.0.0.1:%d/firmware/%s-%s.bin" % (self.server.options.port, params.get("vendor", ""), newest)
            return self.answer(200, {"version": newest, "url": url})
        if path.startswith("/firmware/") and path.endswith(".bin"):
            data = ("firmware %s\n" % path[len("/firmware/"):-len(".bin")]).encode() * 64
            return self.send(data, "application/octet-stream")
        if path == "/upgrade/dlna.php":
            apps = []
            for package in filter(None, self.server.options.dlna_apps.split(",")):
                link = "http://127.0.0.1:%d/images/dlna_%s.png" % (self.server.options.port, package)
                apps.append({"package_name": package, "version": "v1.0", "display_link": link})
            return self.answer(200, {params.get("srcvers", ""): apps})
        if path == "/upgrade/aiur.php":
            script = "// AM_JAVASCRIPT_VERSION: %s;\n// for %s %s, devices of %s\n" % (
                self.server.options.script_version, params.get("app_id", ""), params.get("app_version", ""), params.get("vendor", ""))
            return self.send(script.encode(), "application/javascript")
        if path == "/upgrade/miracast.php":
            vendor = params.get("vendor", "")
            image = "http://127.0.0.1:%d/images/miracast_%s.png" % (self.server.options.port, vendor)
            return self.answer(200, {"text": "Open the cast settings and pick the %s device." % (vendor or "display"),
                                     "image": image, "hdcp": "enable"})
        if path == "/upgrade/notice.php":
            return self.answer(200, {"new_notice": 0})
        if path == "/upgrade/app.php":
            return self.answer(200, {"Android": {"version": self.server.options.min_version}})
        if path.startswith("/ez/"):
            return self.channel(path, params)
        if path in ACCOUNT_PAGES:
            return self.send(ACCOUNT_PAGES[path].encode(), "text/html")
        if path == "/cloud/ugc/api/auth/profile":
            user = self.server.users.get(params.get("token", ""))
            if user is None:
                return self.answer(401, {"error": "not signed in"})
            return self.answer(200, {"data": {"username": user}})
        if path.startswith("/web/") and path.endswith(".php"):
            page = path[len("/web/"):-len(".php")]
            rows = "".join("<li>%s: %s</li>" % (html.escape(k), html.escape(v)) for k, v in sorted(params.items()))
            body = "<html><body><h1>%s</h1><ul>%s</ul>%s</body></html>" % (html.escape(page), rows, WEB_LINKS % page)
            return self.send(body.encode(), "text/html")
        if path.startswith("/media/") and path.endswith(".mp4"):
            return self.send(bytes(4096), "video/mp4")
        self.answer(404, {"error": "no such page"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8", "replace")
        self.record(body)
        if self.path.split("?")[0] == "/upgrade/ezscreen/AppServiceQuery.php":
            try:
                query = json.loads(body)
            except ValueError:
                return self.answer(400, {"error": "body is not JSON"})
            enabled = (query.get("app_os") == "android"
                       and query.get("app_service") == "mitenor-bundle-ezscreen"
                       and at_least(query.get("app_version"), self.server.options.min_version))
            return self.answer(200, {"isEnable": enabled})
        if self.path.split("?")[0] in ("/cloud/ugc/auth/login", "/cloud/ugc/auth/login/login", "/cloud/ugc/auth/logout"):
            token = dict(parse_qsl(body)).get("token") or secrets.token_hex(8)
            if self.path.startswith("/cloud/ugc/auth/logout"):
                self.server.users.pop(token, None)
                return self.answer(200, {})
            user = dict(parse_qsl(body)).get("user", "")
            if not user:
                return self.answer(400, {"error": "no user"})
            self.server.users[token] = user
            return self.answer(200, {"ugcToken": token})
        if self.path.split("?")[0] == "/upgrade/wire_log.php":
            try:
                report = json.loads(body)
            except ValueError:
                return self.answer(400, {"error": "body is not JSON"})
            if not report.get("app_id") or report.get("os_type") != "android":
                return self.answer(400, {"error": "no Android app named"})
            return self.answer(200, {"status": True})
        if self.path.split("?")[0] == "/upgrade/device_info.php":
            try:
                code = json.loads(body).get("url", "")
            except ValueError:
                return self.answer(400, {"error": "body is not JSON"})
            query = dict(parse_qsl(urlparse(code).query))
            kind = device_type(query)
            return self.answer(200, {"type": kind, "name": query.get("softap_ssid", ""), "vendor": query.get("vendor", ""),
                                     "imgurl": "http://127.0.0.1:%d/images/%s.png" % (self.server.options.port, kind)})
        self.answer(404, {"error": "no such page"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8780)
    parser.add_argument("--log", default="maker_server.log")
    parser.add_argument("--min-version", default="1.0")
    parser.add_argument("--firmware", default="2.4.0", help="the newest firmware that the server offers")
    parser.add_argument("--script-version", default="1.0.0", help="the version of the web pages' script")
    parser.add_argument("--dlna-apps", default="com.example.dlnaplayer", help="the DLNA apps of the catalogue, comma separated")
    options = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    server.options = options
    server.users = {}
    server.channel_tokens = {}
    print("maker server on http://127.0.0.1:%d" % options.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
