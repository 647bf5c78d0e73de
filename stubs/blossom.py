"""Stand-in for a Blossom media server (not a real one), Python standard library only, on
127.0.0.1. PUT /upload checks a signed kind 24242 "Nostr" Authorization event for the upload and
stores the body under its SHA-256; GET /<sha256>[.ext] serves a blob, GET /list/<pubkey> lists
what that key uploaded, PUT /mirror fetches a URL and stores it. Blobs live in memory.
Usage: python3 stubs/blossom.py PORT"""
import base64
import hashlib
import json
import sys
import threading
import time
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from nostr_verify import check_event

BLOBS = {}  # sha256 -> dict(data, type, owners, uploaded)
LOCK = threading.Lock()


def auth_event(header, verb):
    """Returns (event, None) for a valid authorization for verb, else (None, reason)."""
    if not header or not header.startswith("Nostr "):
        return None, "missing Nostr authorization"
    try:
        ev = json.loads(base64.b64decode(header[6:]))
    except ValueError:
        return None, "unreadable authorization"
    problem = check_event(ev)
    if problem:
        return None, problem
    tags = {}
    for tag in ev.get("tags", []):
        if len(tag) > 1:
            tags.setdefault(tag[0], []).append(tag[1])
    if ev.get("kind") != 24242 or verb not in tags.get("t", []):
        return None, "authorization is not a kind 24242 event for " + verb
    if int(tags.get("expiration", ["0"])[0]) <= time.time():
        return None, "authorization expired"
    return (ev, tags), None


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://%s" % self.headers.get("Host", "127.0.0.1:%d" % self.server.server_address[1])

    def answer(self, code, body=b"", ctype="application/json", reason=None):
        self.send_response(code)
        if reason:
            self.send_header("X-Reason", reason)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def descriptor(self, sha):
        blob = BLOBS[sha]
        ext = blob["type"].split("/")[-1] if "/" in blob["type"] else ""
        return {"url": "%s/%s%s" % (self.base(), sha, "." + ext if ext else ""), "sha256": sha,
                "size": len(blob["data"]), "type": blob["type"], "uploaded": blob["uploaded"]}

    def store(self, data, ctype, pubkey, tags):
        sha = hashlib.sha256(data).hexdigest()
        if "x" in tags and sha not in tags["x"]:
            return None
        with LOCK:
            blob = BLOBS.setdefault(sha, {"data": data, "type": ctype or "application/octet-stream",
                                          "owners": set(), "uploaded": int(time.time())})
            blob["owners"].add(pubkey)
        return sha

    def do_PUT(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
        if self.path not in ("/upload", "/mirror"):
            return self.answer(404, reason="not found")
        auth, problem = auth_event(self.headers.get("Authorization"), "upload")
        if problem:
            return self.answer(401, reason=problem)
        ev, tags = auth
        ctype = self.headers.get("Content-Type", "")
        if self.path == "/mirror":
            try:
                url = json.loads(body)["url"]
                with urllib.request.urlopen(url, timeout=10) as resp:
                    body, ctype = resp.read(), resp.headers.get("Content-Type", "")
            except Exception as err:  # noqa: BLE001 - any fetch failure is the client's answer
                return self.answer(502, reason="mirror fetch failed: %s" % err)
        sha = self.store(body, ctype.split(";")[0].strip(), ev["pubkey"], tags)
        if sha is None:
            return self.answer(409, reason="body hash is not the authorized x tag")
        self.answer(200, json.dumps(self.descriptor(sha)).encode())

    def do_GET(self):
        path = self.path.split("?")[0].strip("/")
        if path.startswith("list/"):
            pubkey = path[5:].lower()
            with LOCK:
                found = [self.descriptor(s) for s, b in BLOBS.items() if pubkey in b["owners"]]
            return self.answer(200, json.dumps(found).encode())
        sha = path.split(".")[0].lower()
        blob = BLOBS.get(sha)
        if blob is None:
            return self.answer(404, reason="blob not found")
        self.answer(200, blob["data"], ctype=blob["type"])

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 3000
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("blossom stand-in on http://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
