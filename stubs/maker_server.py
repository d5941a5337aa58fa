#!/usr/bin/env python3
"""Stand-in for the maker's servers, run on this machine: the app reaches it through the setting
"server_base_url" (MiteNorSettings). It answers from what each request carries and appends every
request it gets, as one JSON line, to the log file.

  python3 stubs/maker_server.py --port 8780 --log target/maker_server.log --min-version 1.0

Answers:
  POST /upgrade/ezscreen/AppServiceQuery.php  {"isEnable": true} when the app is an Android app
      asking for the screen service ("mitenor-bundle-ezscreen") at --min-version or newer, else false.
"""
import argparse
import json
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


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


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def record(self, body):
        with open(self.server.options.log, "a") as log:
            log.write(json.dumps({"method": self.command, "path": self.path, "body": body}) + "\n")

    def answer(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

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
        self.answer(404, {"error": "no such page"})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8780)
    parser.add_argument("--log", default="maker_server.log")
    parser.add_argument("--min-version", default="1.0")
    options = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    server.options = options
    print("maker server on http://127.0.0.1:%d" % options.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
