"""Stand-in for a Nostr relay (not a real relay): a NIP-01 relay over WebSocket on 127.0.0.1,
Python standard library only. It checks each EVENT's id and BIP-340 signature, answers OK,
keeps accepted events in memory and answers REQ with the matching ones and EOSE.
Usage: python3 stubs/relay.py PORT"""
import base64
import hashlib
import json
import socketserver
import struct
import sys
import threading

from nostr_verify import check_event

EVENTS = []
LOCK = threading.Lock()
GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


def matches(ev, flt):
    for key, field in (("ids", "id"), ("authors", "pubkey"), ("kinds", "kind")):
        if key in flt and ev[field] not in flt[key]:
            return False
    return True


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        headers = {}
        self.rfile.readline()
        while True:
            line = self.rfile.readline().decode("latin-1").strip()
            if not line:
                break
            name, _, value = line.partition(":")
            headers[name.strip().lower()] = value.strip()
        key = headers.get("sec-websocket-key")
        if not key:
            self.wfile.write(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
            return
        accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
        self.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                          "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
        while True:
            frame = self.read_frame()
            if frame is None:
                return
            opcode, payload = frame
            if opcode == 8:
                self.send(8, payload[:2])
                return
            if opcode == 9:
                self.send(10, payload)
            elif opcode == 1:
                self.on_message(payload.decode("utf-8"))

    def read_frame(self):
        head = self.rfile.read(2)
        if len(head) < 2:
            return None
        opcode, length = head[0] & 0x0F, head[1] & 0x7F
        if length == 126:
            length = struct.unpack(">H", self.rfile.read(2))[0]
        elif length == 127:
            length = struct.unpack(">Q", self.rfile.read(8))[0]
        mask = self.rfile.read(4) if head[1] & 0x80 else b"\0\0\0\0"
        data = self.rfile.read(length)
        return opcode, bytes(b ^ mask[i % 4] for i, b in enumerate(data))

    def send(self, opcode, payload):
        n = len(payload)
        head = bytes([0x80 | opcode]) + (bytes([n]) if n < 126 else
                                         bytes([126]) + struct.pack(">H", n) if n < 65536 else
                                         bytes([127]) + struct.pack(">Q", n))
        self.wfile.write(head + payload)

    def reply(self, message):
        self.send(1, json.dumps(message).encode("utf-8"))

    def on_message(self, text):
        try:
            msg = json.loads(text)
        except ValueError:
            return self.reply(["NOTICE", "invalid: not JSON"])
        if msg and msg[0] == "EVENT" and len(msg) > 1 and isinstance(msg[1], dict):
            ev = msg[1]
            problem = check_event(ev)
            if problem:
                return self.reply(["OK", ev.get("id", ""), False, "invalid: " + problem])
            with LOCK:
                if all(e["id"] != ev["id"] for e in EVENTS):
                    EVENTS.append(ev)
            return self.reply(["OK", ev["id"], True, ""])
        if msg and msg[0] == "REQ" and len(msg) > 1:
            with LOCK:
                found = [e for e in EVENTS if any(matches(e, f) for f in msg[2:])] if len(msg) > 2 else list(EVENTS)
            for ev in found:
                self.reply(["EVENT", msg[1], ev])
            return self.reply(["EOSE", msg[1]])
        if msg and msg[0] == "CLOSE":
            return None
        return self.reply(["NOTICE", "unsupported message"])


class Server(socketserver.ThreadingMixIn, socketserver.TCPServer):
    daemon_threads = True
    allow_reuse_address = True


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 7447
    with Server(("127.0.0.1", port), Handler) as server:
        print("relay stand-in on ws://127.0.0.1:%d" % port, flush=True)
        server.serve_forever()
