#!/usr/bin/env python3
"""Stand-in for Dropbox's servers (its API, content and sign-in hosts), run on this machine over a
folder of files: the app reaches it through the setting "dropbox_base_url" (MiteNorSettings),
which makes it every Dropbox host. It appends every request it gets, as one JSON line, to the log.

  python3 stubs/dropbox_server.py --port 8790 --root target/dropbox --log target/dropbox.log

Answers:
  GET /1/connect?k=KEY&state=S  the sign-in page's answer for the app KEY (--app-key): a redirect to
      db-KEY://1/connect with oauth_token "oauth2:", a new token (oauth_token_secret), uid and S.
  POST /2/files/list_folder {"path"}  the folder's files and folders ("" is --root), as entries.
  POST /2/files/download (Dropbox-API-Arg {"path"})  the file, its metadata in Dropbox-API-Result.
  POST /2/files/get_temporary_link {"path"}  {"metadata", "link"}: a link to the file here
      (/link/TOKEN/PATH), which GET answers.
The /2 calls want "Authorization: Bearer T" with a token that it gave (or --token): else 401
invalid_access_token; a path that isn't there is 409 path/not_found.
"""
import argparse
import json
import os
import secrets
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

options = None
tokens = set()


def log(entry):
    with open(options.log, "a") as out:
        out.write(json.dumps(entry) + "\n")


def local_path(path):
    """The file under --root for a Dropbox path ("" or "/a/b"), or None where there is none."""
    full = os.path.realpath(options.root)
    for part in [p for p in path.split("/") if p]:
        # Dropbox's paths are case-insensitive (the app sends path_lower).
        names = [n for n in os.listdir(full) if n.lower() == part.lower()] if os.path.isdir(full) else []
        if not names or part in (".", ".."):
            return None
        full = os.path.join(full, names[0])
    return full


def metadata(full):
    relative = os.path.relpath(full, os.path.realpath(options.root)).replace(os.sep, "/")
    # The kind (".tag") comes first, as Dropbox sends it: the SDK reads it there.
    entry = {".tag": "folder" if os.path.isdir(full) else "file", "name": os.path.basename(full),
             "id": "id:" + relative, "path_lower": "/" + relative.lower(), "path_display": "/" + relative}
    if os.path.isfile(full):
        stat = os.stat(full)
        modified = time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime(stat.st_mtime))
        entry.update({"client_modified": modified, "server_modified": modified,
                      "rev": "%09x" % int(stat.st_mtime), "size": stat.st_size})
    return entry


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, content_type="application/json", headers=None):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(data)

    def error(self, code, tag, detail=None):
        error = {".tag": tag}
        if detail:
            error[tag] = {".tag": detail}
        self.send(code, {"error_summary": tag + "/" + (detail + "/" if detail else ""), "error": error})

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        query = dict(urllib.parse.parse_qsl(url.query))
        log({"method": "GET", "path": url.path, "query": query})
        if url.path == "/1/connect":
            if query.get("k") != options.app_key:
                return self.send(400, b"unknown app key", "text/plain")
            token = secrets.token_hex(16)
            tokens.add(token)
            answer = urllib.parse.urlencode({"oauth_token": "oauth2:", "oauth_token_secret": token,
                                             "uid": "1", "state": query.get("state", "")})
            self.send_response(302)
            self.send_header("Location", "db-%s://1/connect?%s" % (options.app_key, answer))
            self.send_header("Content-Length", "0")
            self.end_headers()
        elif url.path.startswith("/link/"):
            _, _, token, path = url.path.split("/", 3)
            full = local_path(urllib.parse.unquote(path))
            if token not in tokens or full is None or not os.path.isfile(full):
                return self.send(404, b"no such link", "text/plain")
            with open(full, "rb") as data:
                self.send(200, data.read(), "application/octet-stream")
        else:
            self.send(404, b"not found", "text/plain")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        path = urllib.parse.urlparse(self.path).path
        argument = self.headers.get("Dropbox-API-Arg") or body.decode() or "{}"
        token = (self.headers.get("Authorization") or "").replace("Bearer ", "", 1)
        log({"method": "POST", "path": path, "argument": argument, "token": token})
        if token not in tokens:
            return self.error(401, "invalid_access_token")
        full = local_path(json.loads(argument).get("path", ""))
        if full is None:
            return self.error(409, "path", "not_found")
        if path == "/2/files/list_folder":
            names = sorted(os.listdir(full)) if os.path.isdir(full) else []
            entries = [metadata(os.path.join(full, name)) for name in names if not name.startswith(".")]
            self.send(200, {"entries": entries, "cursor": "end", "has_more": False})
        elif path == "/2/files/download" and os.path.isfile(full):
            with open(full, "rb") as data:
                self.send(200, data.read(), "application/octet-stream",
                          {"Dropbox-API-Result": json.dumps(metadata(full))})
        elif path == "/2/files/get_temporary_link" and os.path.isfile(full):
            entry = metadata(full)
            link = "http://%s:%d/link/%s%s" % (self.server.server_address[0], self.server.server_address[1],
                                               token, urllib.parse.quote(entry["path_display"]))
            self.send(200, {"metadata": entry, "link": link})
        else:
            self.error(409, "path", "not_file")

    def log_message(self, *args):
        pass


def main():
    global options
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8790)
    parser.add_argument("--root", required=True, help="the folder that the account holds")
    parser.add_argument("--log", default="dropbox.log")
    parser.add_argument("--app-key", default="dropbox-app-key", help="the app's key, as its manifest names it")
    parser.add_argument("--token", action="append", default=[], help="a token that it takes without a sign-in")
    options = parser.parse_args()
    tokens.update(options.token)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print("Dropbox stand-in on http://127.0.0.1:%d" % options.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
