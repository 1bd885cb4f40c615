#!/usr/bin/env python3
"""Stand-in for the app's servers, for local runs: bootstrap, site and gateways, update manifest and
APK, error-report intake. It serves the files of a folder (GET and HEAD; a folder's index.html), with
http://STUB-SERVER in them written as its own address, and keeps each POST body it receives as a file
in a second folder. Usage: server.py FOLDER RECEIVED_FOLDER [PORT]. It listens on 127.0.0.1 and prints
its address once it is ready."""
import http.server, itertools, mimetypes, os, sys

root, received = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
os.makedirs(received, exist_ok=True)
count = itertools.count(1)


class Handler(http.server.BaseHTTPRequestHandler):
    def file(self):
        path = os.path.normpath(os.path.join(root, self.path.split("?")[0].lstrip("/")))
        if os.path.isdir(path):
            path = os.path.join(path, "index.html")
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            return None, None
        with open(path, "rb") as f:
            return f.read().replace(b"http://STUB-SERVER", base.encode()), mimetypes.guess_type(path)[0]

    def do_HEAD(self, send_body=False):
        data, kind = self.file()
        if data is None:
            return self.send_error(404)
        self.send_response(200)
        self.send_header("Content-Type", kind or "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if send_body:
            self.wfile.write(data)

    def do_GET(self):
        self.do_HEAD(send_body=True)

    def do_POST(self):
        data = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        name = "%03d-%s" % (next(count), self.path.strip("/").replace("/", "_") or "root")
        with open(os.path.join(received, name), "wb") as f:
            f.write(data)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()


server = http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 0), Handler)
base = "http://127.0.0.1:%d" % server.server_address[1]
print(base, flush=True)
server.serve_forever()
