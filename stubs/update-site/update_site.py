#!/usr/bin/env python3
"""Stands in for the Orknux Shell update site (ORKNUX_SHELL_UPDATE_URL), which can't be had here.

It answers GET /api/clients/shell/latest?platform=P&current=V from the files in the folder it is given,
each named orknux-shell-<version>-<platform>.<ext> (an `orknux update` run from the jar asks for
platform "any"): the newest version for the platform, with the file's size and SHA-256 computed from
its bytes and its Ed25519 signature (base64) read from <file>.sig when there is one - otherwise none,
which the shell refuses. GET /files/<name> serves the file itself.

    python3 stubs/update-site/update_site.py --dir FOLDER [--port 8095]
"""
import argparse, datetime, hashlib, http.server, json, os, re, urllib.parse

NAME = re.compile(r"^orknux-shell-(\d+(?:\.\d+)*(?:-[0-9A-Za-z.]+)?)-([a-z0-9]+(?:-[a-z0-9]+)?)\.[A-Za-z0-9]+$")


def key(version):
    core, _, pre = version.partition("-")
    return [int(n) for n in core.split(".")], pre == "", pre


def releases(folder):
    for name in sorted(os.listdir(folder)):
        m = NAME.match(name)
        if m and os.path.isfile(os.path.join(folder, name)):
            yield m.group(1), m.group(2), name


class Site(http.server.BaseHTTPRequestHandler):
    folder = "."

    def answer(self, status, body, kind="application/json"):
        data = json.dumps(body).encode() if kind == "application/json" else body
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        if url.path == "/api/clients/shell/latest":
            platform = urllib.parse.parse_qs(url.query).get("platform", [""])[0]
            found = list(releases(self.folder))
            if not found:
                return self.answer(404, {"error": "no-release"})
            newest = max(key(v) for v, _, _ in found)
            files = [(v, p, n) for v, p, n in found if key(v) == newest and p == platform]
            if not files:
                return self.answer(404, {"error": "no-platform"})
            version, platform, name = files[0]
            path = os.path.join(self.folder, name)
            with open(path, "rb") as f:
                data = f.read()
            signature = ""
            if os.path.isfile(path + ".sig"):
                with open(path + ".sig") as f:
                    signature = f.read().strip()
            host = self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port)
            published = datetime.datetime.fromtimestamp(os.path.getmtime(path), datetime.timezone.utc)
            return self.answer(200, {
                "version": version,
                "publishedAt": published.isoformat(timespec="seconds"),
                "file": {
                    "platform": platform,
                    "fileName": name,
                    "downloadUrl": "http://%s/files/%s" % (host, urllib.parse.quote(name)),
                    "sha256": hashlib.sha256(data).hexdigest(),
                    "size": len(data),
                    "signature": signature,
                },
            })
        if url.path.startswith("/files/"):
            name = os.path.basename(urllib.parse.unquote(url.path[len("/files/"):]))
            path = os.path.join(self.folder, name)
            if NAME.match(name) and os.path.isfile(path):
                with open(path, "rb") as f:
                    return self.answer(200, f.read(), "application/octet-stream")
        self.answer(404, {"error": "not-found"})


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Stand-in for the Orknux Shell update site.")
    parser.add_argument("--dir", required=True, help="the folder holding the published files")
    parser.add_argument("--port", type=int, default=8095)
    args = parser.parse_args()
    Site.folder = args.dir
    print("Update site stand-in on http://127.0.0.1:%d serving %s" % (args.port, args.dir), flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Site).serve_forever()
