#!/usr/bin/env python3
"""Stand-in for a Zoetrope frame (a device), for runs and tests of the Remote app.

It serves the frame's local API at http://<address>/api/mobile/v1/ as the app calls it (identity,
snapshot, action, requests, upload, media, admin) and keeps state, so a command changes the next
snapshot, an upload becomes the current media and an admin save changes its page. It draws, plays
and generates nothing: pictures are whatever was uploaded, or a plain PNG tile at start.
POST /reset puts it back to its start state (for tests).
"""
import argparse, copy, json, secrets, struct, threading, zlib
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

API = "/api/mobile/v1/"
PLAYLISTS = [{"id": "infos_default", "name": "Today"}, {"id": "list_" + "a" * 32, "name": "Weather"}]
MODES = {"current": "Current", "favorites": "Favorites", "random": "Random", "infos": "Information"}
PROMPTED = {"create", "portrait", "dream", "modify", "animate", "update_description"}
CATEGORIES = [
    {"id": "network", "title": "Network", "description": "Name and discovery on the local network.", "impact": "Applies at once."},
    {"id": "maintenance", "title": "Maintenance", "description": "Restart the frame.", "impact": "The frame is briefly offline."},
]


def tile(rgb):
    """A 64x64 PNG of one colour: the frame's picture until something is uploaded."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    rows = b"".join(b"\0" + bytes(rgb) * 64 for _ in range(64))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 64, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Frame:
    def __init__(self, args):
        self.args = args
        self.lock = threading.Lock()
        self.reset()

    def reset(self):
        zoe = self.args.profile == "zoe"
        self.status = {
            "sleeping": False, "playing": False, "paused": True, "locked": False, "busy": False, "can_redo": True,
            "description_visible": False, "display_screen": "", "current_media_basename": "artwork-1.png",
            "current_media_type": "image", "current_media_is_favorite": False, "playback_mode": "current",
            "playback_label": "Current", "information_playlist_id": "", "media_info": {"revision": 1, "title": "Artwork 1"},
        }
        self.settings = {"sound": "on", "voice": "zoe" if zoe else "off", "animation": "on" if zoe else "off", "theme": "light",
                         "slideshow_interval_minutes": 5, "playback_modes": list(MODES), "information_playlists": PLAYLISTS}
        self.media = tile((0x72, 0x57, 0x35) if zoe else (0x35, 0x57, 0x72))
        self.requests, self.jobs, self.operations, self.sessions = {}, {}, {}, set()
        self.people = ["Ada", "Grace"]
        self.csrf = secrets.token_hex(16)
        self.pages = {
            "network": {"id": "network", "revision": 1, "title": "Network", "cards": [{
                "id": "naming", "title": "Name on the network", "help": "How the frame announces itself.",
                "information": [{"label": "Address", "value": self.args.bind}],
                "fields": [
                    {"id": "HOSTNAME", "label": "Hostname", "kind": "text", "value": "zoetrope"},
                    {"id": "MDNS", "label": "Announce nearby", "kind": "toggle", "value": "on"},
                ],
                "actions": [{"id": "save", "label": "Submit"}],
            }]},
            "maintenance": {"id": "maintenance", "revision": 1, "title": "Maintenance", "cards": [{
                "id": "restart", "title": "Restart", "fields": [],
                "actions": [{"id": "restart", "label": "Restart frame", "confirmation": "Restart the frame now?"}],
            }]},
        }

    def snapshot(self):
        actions = ["ask_zoe", "create", "portrait", "dream", "redo", "delete", "favorite", "lock_toggle", "show_description",
                   "exit_description", "sleep_now", "sleep_wake", "slideshow_start", "slideshow_pause", "set_play_mode"]
        if self.args.profile == "zoe":
            actions += ["modify", "animate"]
        return {"api_version": 1, "device": {"name": self.args.name, "profile": self.args.profile, "serial": self.args.serial},
                "status": self.status, "settings": self.settings, "actions": actions, "people": list(self.people)}

    def new_media(self, basename, kind, data, title):
        self.status.update(current_media_basename=basename, current_media_type=kind, current_media_is_favorite=False)
        self.status["media_info"] = {"revision": self.status["media_info"]["revision"] + 1, "title": title}
        self.media = data

    def action(self, name, form):
        s = self.status
        reply = {"ok": True, "message": "Done."}
        if name == "sleep_now":
            s.update(sleeping=True, playing=False)
        elif name == "sleep_wake":
            s["sleeping"] = False
        elif name == "lock_toggle":
            s["locked"] = not s["locked"]
        elif name == "favorite":
            s["current_media_is_favorite"] = not s["current_media_is_favorite"]
        elif name == "slideshow_start":
            s.update(playing=True, paused=False)
        elif name == "slideshow_pause":
            s.update(playing=False, paused=True)
        elif name == "set_play_mode":
            mode = form.get("play_mode", "")
            playlist = form.get("information_playlist_id", "")
            if mode not in MODES or (playlist and not any(p["id"] == playlist for p in PLAYLISTS)):
                return 400, {"ok": False, "message": "Unknown play mode."}
            s.update(playback_mode=mode, playback_label=MODES[mode], information_playlist_id=playlist)
            reply["message"] = "Playing " + (next(p["name"] for p in PLAYLISTS if p["id"] == playlist) if playlist else MODES[mode]) + "."
        elif name in ("show_description", "exit_description"):
            s["description_visible"] = name == "show_description"
        elif name == "redo":
            s["can_redo"] = False
            s["media_info"]["revision"] += 1
        elif name == "delete":
            s.update(current_media_basename="menu", current_media_type="image")
        elif name == "ask_zoe":
            if form.get("mic") != "on" and not form.get("prompt_text", "").strip():
                return 400, {"ok": False, "message": "Say or type a request."}
            request_id = secrets.token_hex(16)
            self.requests[request_id] = 0
            reply.update(message="Request sent to Zoe.", request_id=request_id)
        elif name in PROMPTED:
            reply["message"] = "Working on it."
        else:
            return 400, {"ok": False, "message": "Unknown command."}
        return 200, reply

    def request_state(self, request_id):
        steps = ["accepted", "routing", "dispatched"]
        step = self.requests[request_id] = min(self.requests[request_id] + 1, len(steps) - 1)
        return {"state": steps[step], "terminal": step == len(steps) - 1, "error": ""}

    def upload(self, headers, body):
        if headers.get("X-Upload-CSRF") != self.csrf:
            return 403, {"error": "Upload session expired."}
        message = BytesParser(policy=policy.default).parsebytes(
            b"Content-Type: " + headers.get("Content-Type", "").encode() + b"\r\n\r\n" + body)
        parts = {part.get_param("name", header="content-disposition"): part for part in message.iter_parts()}
        name = parts["name"].get_content().strip()
        upload_id = parts["upload_id"].get_content().strip()
        if "video" in parts:
            data = parts["video"].get_payload(decode=True)
            if self.args.profile != "zoe":
                return 400, {"error": "This frame shows no video."}
            if len(data) > 50_000_000:
                return 413, {"error": "Video too large."}
            self.new_media(name + ".mp4", "video", data, name)
            kind = "video"
        else:
            data = parts["photo"].get_payload(decode=True)
            if not data or len(data) > 8 * 1024 * 1024:
                return 413, {"error": "Photo too large."}
            self.new_media(name + ".jpg", "image", data, name)
            if "people" in parts and parts["people"].get_content().strip() == "on" and name not in self.people:
                self.people.append(name)
            kind = "photo"
        self.jobs[upload_id] = {"id": upload_id, "status": "pending", "media_kind": kind}
        return 200, {"job": self.jobs[upload_id]}

    def job(self, upload_id):
        job = self.jobs[upload_id]
        job["status"] = {"pending": "processing", "processing": "ready"}.get(job["status"], job["status"])
        return {"job": job}

    def page(self, page_id):
        page = copy.deepcopy(self.pages[page_id])
        page["revision"] = str(page["revision"])
        return page

    def submit(self, page_id, card_id, body):
        page = self.pages[page_id]
        card = next(c for c in page["cards"] if c["id"] == card_id)
        action = next((a for a in card["actions"] if a["id"] == body.get("action")), None)
        if action is None:
            return 400, {"code": "unknown_action", "error": "Unknown action."}
        if action.get("confirmation") and not body.get("confirmed"):
            return 400, {"code": "confirmation_required", "error": "Confirm this action first."}
        if body.get("revision") != str(page["revision"]):
            return 409, {"code": "stale", "error": "These settings changed on the frame. Refresh and try again."}
        for field in card["fields"]:
            if field["id"] in body.get("fields", {}):
                field["value"] = body["fields"][field["id"]]
        page["revision"] += 1
        operation = {"id": body["operation_id"], "state": "queued", "message": "Saving on the frame…",
                     "page": page_id, "card": card_id, "action": action["id"]}
        self.operations[operation["id"]] = operation
        return 200, operation

    def operation(self, operation_id):
        op = self.operations[operation_id]
        op["state"] = {"queued": "running", "running": "completed"}.get(op["state"], op["state"])
        op["message"] = "Saved." if op["state"] == "completed" else "Saving on the frame…"
        return op


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        print(self.address_string(), fmt % args, flush=True)

    def reply(self, code, payload, content_type="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(data)
        self.close_connection = True

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        frame = self.server.frame
        url = urlsplit(self.path)
        if method == "POST" and url.path == "/reset":
            self.body()
            with frame.lock:
                frame.reset()
            return self.reply(200, {"ok": True})
        if not url.path.startswith(API):
            return self.reply(404, {"error": "Not found."})
        path = url.path[len(API):]
        body = self.body() if method == "POST" else b""
        with frame.lock:
            if path == "identity":
                return self.reply(200, {"product": "zoetrope", "api_version": 1, "profile": frame.args.profile,
                                        "name": frame.args.name, "requires_token": bool(frame.args.token)})
            if frame.args.token and self.headers.get("X-Zoetrope-Token") != frame.args.token:
                return self.reply(401, {"error": "Wrong Remote token."})
            try:
                return self.reply(*self.answer(frame, method, path, url, body))
            except (KeyError, StopIteration, ValueError):
                return self.reply(404, {"error": "Not found."})

    def answer(self, frame, method, path, url, body):
        parts = path.split("/")
        if (method, path) == ("GET", "snapshot"):
            return 200, frame.snapshot()
        if (method, path) == ("POST", "action"):
            form = {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
            return frame.action(form.pop("remote_action", ""), form)
        if method == "GET" and parts[0] == "requests" and len(parts) == 2:
            return 200, frame.request_state(parts[1])
        if (method, path) == ("GET", "upload/config"):
            size = [1024, 1024] if frame.args.profile == "zoe" else [600, 800]
            return 200, {"size": size, "max_bytes": 4 * 1024 * 1024, "csrf": frame.csrf,
                         "video_enabled": frame.args.profile == "zoe", "video_max_bytes": 50_000_000}
        if (method, path) == ("POST", "upload"):
            return frame.upload(self.headers, body)
        if method == "GET" and parts[0] == "upload" and len(parts) == 2:
            return 200, frame.job(parts[1])
        if (method, path) == ("GET", "media"):
            if parse_qs(url.query).get("basename", [""])[0] != frame.status["current_media_basename"]:
                return 404, {"error": "Not the current media."}
            video = frame.status["current_media_type"] == "video"
            return 200, frame.media, "video/mp4" if video else "image/png"
        if parts[0] == "admin":
            return self.admin(frame, method, parts[1:], body)
        return 404, {"error": "Not found."}

    def admin(self, frame, method, parts, body):
        if (method, parts) == ("POST", ["session"]):
            if json.loads(body or b"{}").get("password") != frame.args.admin_password:
                return 403, {"code": "invalid_password", "error": "That Advanced Admin password is not correct."}
            token = secrets.token_hex(16)
            frame.sessions.add(token)
            return 200, {"token": token, "expires_in": 600, "api_version": 1, "profile": frame.args.profile,
                         "categories": CATEGORIES}
        if self.headers.get("X-Zoetrope-Admin") not in frame.sessions:
            return 401, {"code": "admin_auth_required", "error": "Unlock Advanced Settings again to continue."}
        if method == "GET" and parts[0] == "pages" and len(parts) == 2:
            return 200, frame.page(parts[1])
        if method == "POST" and parts[0] == "pages" and len(parts) == 4 and parts[2] == "cards":
            return frame.submit(parts[1], parts[3], json.loads(body))
        if method == "GET" and parts[0] == "operations" and len(parts) == 2:
            return 200, frame.operation(parts[1])
        return 404, {"error": "Not found."}


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--bind", required=True)
    parser.add_argument("--port", type=int, default=80)
    parser.add_argument("--name", required=True)
    parser.add_argument("--profile", choices=["zoe", "ink"], default="zoe")
    parser.add_argument("--serial", required=True)
    parser.add_argument("--token", default="")
    parser.add_argument("--admin-password", default="")
    args = parser.parse_args()
    server = ThreadingHTTPServer((args.bind, args.port), Handler)
    server.frame = Frame(args)
    server.serve_forever()


if __name__ == "__main__":
    main()
