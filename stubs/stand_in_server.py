#!/usr/bin/env python3
"""Stand-in server for the Obvidex, Google (YouTube) and Facebook Graph services.

It is not any of those services: it is a small local replacement, written from the requests that
co.obvidex.uploader sends, so that every sign-in, listing and upload path can run on a machine that
reaches none of them. Its clients, tokens, content creators, channels, categories and Pages come from
stand_in_data.json; everything it receives (video bytes, titles, descriptions, tags, visibility,
thumbnails) is kept under --store, one folder a video, for a run or a test to compare.

    python3 stubs/stand_in_server.py [--port 8095] [--store DIR] [--data FILE] [--facebook-chunk BYTES]

Paths: Obvidex under /server33 (its sign-in page at /oauth_authorize.jsp), Google under /google,
Facebook Graph under /facebook and its video host under /facebook-video. It prints one line,
"Stand-in listening on http://127.0.0.1:PORT", once it answers.
"""
import argparse
import base64
import hashlib
import json
import os
import re
import secrets
import shutil
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlencode, urlsplit

LOCK = threading.Lock()


class Store:
    def __init__(self, root, data):
        self.root, self.data = root, data
        os.makedirs(os.path.join(root, "partial"), exist_ok=True)
        self.tokens_file = os.path.join(root, "tokens.json")
        self.tokens = json.load(open(self.tokens_file)) if os.path.exists(self.tokens_file) else {}
        for service, tokens in data["refreshTokens"].items():
            for token in tokens:
                self.tokens.setdefault(token, {"service": service + "-refresh", "expires": None})
        for token in data["facebookUserTokens"]:
            self.tokens.setdefault(token, {"service": "facebook", "expires": None})
        for page in data["facebookPages"]:
            self.tokens.setdefault(page["access_token"], {"service": "facebook-page:" + page["id"], "expires": None})
        self.codes, self.uploads, self.sessions, self.files = {}, {}, {}, {}

    def issue(self, service, lifetime):
        token = secrets.token_urlsafe(24)
        self.tokens[token] = {"service": service, "expires": None if lifetime is None else int(time.time()) + lifetime}
        with open(self.tokens_file, "w") as out:
            json.dump(self.tokens, out)
        return token

    def service_of(self, token):
        entry = self.tokens.get(token)
        if entry is None or (entry["expires"] is not None and entry["expires"] < time.time()):
            return None
        return entry["service"]

    def video_dir(self, platform, video_id):
        path = os.path.join(self.root, platform, str(video_id))
        os.makedirs(path, exist_ok=True)
        return path

    def next_id(self, platform):
        folder = os.path.join(self.root, platform)
        os.makedirs(folder, exist_ok=True)
        return 1000 + len(os.listdir(folder))

    def write_metadata(self, folder, values):
        path = os.path.join(folder, "metadata.json")
        current = json.load(open(path)) if os.path.exists(path) else {}
        current.update(values)
        with open(path, "w") as out:
            json.dump(current, out, indent=2)


def parse_multipart(body, content_type):
    match = re.search(r'boundary="?([^";]+)"?', content_type)
    if not match:
        raise ValueError("multipart body without boundary")
    fields, files = {}, {}
    for chunk in body.split(b"--" + match.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, content = chunk[2:].partition(b"\r\n\r\n")
        content = content[:-2] if content.endswith(b"\r\n") else content
        head = head.decode("utf-8", "replace")
        name = re.search(r'[; ]name="([^"]*)"', head).group(1)
        if 'filename="' in head:
            files[name] = content
        else:
            fields[name] = content.decode("utf-8")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None
    facebook_chunk = 1024 * 1024

    def log_message(self, fmt, *args):
        pass

    # ---- plumbing ---------------------------------------------------------------------------
    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            data = b""
            while True:
                size = int(self.rfile.readline().strip().split(b";")[0], 16)
                if size == 0:
                    self.rfile.readline()
                    return data
                data += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def form(self):
        content_type = self.headers.get("Content-Type", "")
        raw = self.body()
        if content_type.startswith("multipart/form-data"):
            return parse_multipart(raw, content_type)
        return dict(parse_qsl(raw.decode("utf-8"), keep_blank_values=True)), {}

    def send(self, status, payload=None, headers=None):
        data = b"" if payload is None else (payload if isinstance(payload, bytes) else json.dumps(payload).encode())
        self.send_response(status)
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        if payload is not None and not isinstance(payload, bytes):
            self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def fail(self, status, message):
        self.send(status, {"error": {"message": message, "code": status}})

    def bearer(self, service):
        auth = self.headers.get("Authorization", "")
        token = auth[len("Bearer "):] if auth.startswith("Bearer ") else ""
        found = self.store.service_of(token)
        if found is None or found != service:
            self.fail(401, "Invalid or expired access token")
            return None
        return found

    def client_ok(self, service, client_id, secret):
        client = self.store.data["clients"][service]
        return client_id == client["id"] and (secret is None or secret == client["secret"])

    def route(self, method):
        url = urlsplit(self.path)
        self.query = dict(parse_qsl(url.query, keep_blank_values=True))
        for pattern, verb, handler in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if match and verb == method:
                with LOCK:
                    return handler(self, *match.groups())
        self.fail(404, "No such path: " + method + " " + url.path)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_PATCH(self):
        self.route("PATCH")

    # ---- sign-in ----------------------------------------------------------------------------
    def authorize_page(self):
        """A sign-in stand-in: the user is taken as consenting and sent straight back."""
        client_id, redirect = self.query.get("client_id", ""), self.query.get("redirect_uri", "")
        service = next((s for s, c in self.store.data["clients"].items() if c["id"] == client_id), None)
        if service is None or not redirect:
            return self.fail(400, "Unknown client_id or missing redirect_uri")
        code = secrets.token_urlsafe(16)
        self.store.codes[code] = {"service": service, "redirect_uri": redirect,
                                  "challenge": self.query.get("code_challenge")}
        target = redirect + ("&" if "?" in redirect else "?") + urlencode({"code": code, "state": self.query.get("state", "")})
        self.send(302, b"", {"Location": target})

    def take_code(self, service, code, redirect_uri, verifier=None):
        entry = self.store.codes.pop(code, None)
        if entry is None or entry["service"] != service or entry["redirect_uri"] != redirect_uri:
            return False
        if entry["challenge"]:
            digest = hashlib.sha256((verifier or "").encode()).digest()
            return base64.urlsafe_b64encode(digest).rstrip(b"=").decode() == entry["challenge"]
        return True

    def token_grant(self, service):
        form, _ = self.form()
        if not self.client_ok(service, form.get("client_id"), form.get("client_secret")):
            return None, "invalid_client"
        grant = form.get("grant_type")
        if grant == "refresh_token" and self.store.service_of(form.get("refresh_token", "")) == service + "-refresh":
            return form["refresh_token"], None
        if grant == "authorization_code" and self.take_code(service, form.get("code", ""), form.get("redirect_uri"), form.get("code_verifier")):
            return self.store.issue(service + "-refresh", None), None
        return None, "invalid_grant"

    def obvidex_token(self):
        refresh, error = self.token_grant("obvidex")
        if error:
            return self.send(401 if error == "invalid_client" else 400, {"error": error})
        self.send(200, {"accessToken": self.store.issue("obvidex", 3600), "refreshToken": refresh, "expiresIn": 3600})

    def google_token(self):
        refresh, error = self.token_grant("google")
        if error:
            return self.send(401 if error == "invalid_client" else 400, {"error": error})
        self.send(200, {"access_token": self.store.issue("google", 3599), "refresh_token": refresh,
                        "expires_in": 3599, "token_type": "Bearer"})

    def facebook_secret(self):
        self.send(200, {"clientSecret": self.store.data["clients"]["facebook"]["secret"]})

    def facebook_token(self):
        q = self.query
        if not self.client_ok("facebook", q.get("client_id"), q.get("client_secret")):
            return self.fail(401, "Error validating client secret")
        if q.get("grant_type") == "fb_exchange_token":
            if self.store.service_of(q.get("fb_exchange_token", "")) != "facebook":
                return self.fail(400, "Invalid OAuth access token")
            return self.send(200, {"access_token": self.store.issue("facebook", 5184000), "token_type": "bearer", "expires_in": 5184000})
        if self.take_code("facebook", q.get("code", ""), q.get("redirect_uri")):
            return self.send(200, {"access_token": self.store.issue("facebook", 7200), "token_type": "bearer", "expires_in": 7200})
        self.fail(400, "Invalid verification code")

    # ---- listings ---------------------------------------------------------------------------
    def creators(self):
        if self.bearer("obvidex"):
            self.send(200, self.store.data["contentCreators"])

    def channels(self, creator_id):
        if self.bearer("obvidex"):
            if not any(str(c["id"]) == creator_id for c in self.store.data["contentCreators"]):
                return self.fail(404, "Unknown content creator " + creator_id)
            self.send(200, self.store.data["channels"].get(creator_id, []))

    def categories(self):
        self.send(200, self.store.data["categories"])

    def facebook_pages(self):
        if self.bearer("facebook"):
            self.send(200, {"data": self.store.data["facebookPages"], "paging": {"cursors": {"before": "", "after": ""}}})

    # ---- Obvidex uploads --------------------------------------------------------------------
    def tus_create(self):
        if not self.bearer("obvidex"):
            return
        length = int(self.headers.get("Upload-Length", "-1"))
        if length < 0:
            return self.fail(400, "Upload-Length is required")
        key = secrets.token_hex(8)
        metadata = dict(pair.split(" ", 1) for pair in self.headers.get("Upload-Metadata", "").split(",") if " " in pair)
        self.store.uploads[key] = {"length": length, "offset": 0,
                                   "filename": base64.b64decode(metadata.get("filename", "")).decode()}
        open(os.path.join(self.store.root, "partial", key), "wb").close()
        host = self.headers.get("Host")
        self.send(201, b"", {"Location": f"http://{host}/server33/files/{key}", "Tus-Resumable": "1.0.0"})

    def tus_patch(self, key):
        if not self.bearer("obvidex"):
            return
        upload = self.store.uploads.get(key)
        if upload is None:
            return self.fail(404, "Unknown upload " + key)
        data = self.body()
        if int(self.headers.get("Upload-Offset", "-1")) != upload["offset"]:
            return self.send(409, {"error": "Upload-Offset mismatch", "expected": upload["offset"]},
                             {"Upload-Offset": str(upload["offset"])})
        if upload["offset"] + len(data) > upload["length"]:
            return self.fail(413, "Chunk goes past Upload-Length")
        with open(os.path.join(self.store.root, "partial", key), "ab") as out:
            out.write(data)
        upload["offset"] += len(data)
        if upload["offset"] == upload["length"]:
            upload["fileId"] = 500 + len(self.store.files)
            self.store.files[upload["fileId"]] = key
        self.send(204, b"", {"Upload-Offset": str(upload["offset"]), "Tus-Resumable": "1.0.0"})

    def file_by_key(self, key):
        if self.bearer("obvidex"):
            upload = self.store.uploads.get(key)
            if upload is None or "fileId" not in upload:
                return self.fail(404, "No file for upload key " + key)
            self.send(200, {"id": upload["fileId"], "filename": upload["filename"]})

    def create_video(self):
        if not self.bearer("obvidex"):
            return
        form, _ = self.form()
        key = self.store.files.get(int(form.get("fileId", "0") or 0))
        if key is None:
            return self.fail(400, "Unknown fileId " + form.get("fileId", ""))
        creator = form.get("contentCreatorId", "")
        if not any(str(c["id"]) == creator for c in self.store.data["contentCreators"]):
            return self.fail(400, "contentCreatorId is missing or unknown")
        video_id = self.store.next_id("obvidex")
        folder = self.store.video_dir("obvidex", video_id)
        shutil.copyfile(os.path.join(self.store.root, "partial", key), os.path.join(folder, "video.bin"))
        self.store.write_metadata(folder, form)
        self.send(201, {"id": video_id})

    def obvidex_thumbnail(self, video_id):
        if not self.bearer("obvidex"):
            return
        folder = os.path.join(self.store.root, "obvidex", video_id)
        _, files = self.form()
        if not os.path.isdir(folder) or "thumbnail" not in files:
            return self.fail(400, "Unknown video or no thumbnail part")
        open(os.path.join(folder, "thumbnail.bin"), "wb").write(files["thumbnail"])
        self.send(200, {"id": int(video_id), "thumbnail": True})

    # ---- YouTube uploads --------------------------------------------------------------------
    def youtube_upload(self):
        if not self.bearer("google"):
            return
        if "upload_id" in self.query:
            return self.youtube_chunk(self.query["upload_id"])
        if self.query.get("uploadType") != "resumable":
            return self.fail(400, "Only resumable uploads are served")
        metadata = json.loads(self.body() or b"{}")
        upload_id = secrets.token_hex(8)
        self.store.sessions[upload_id] = {"length": int(self.headers.get("X-Upload-Content-Length", "0")),
                                          "received": 0, "metadata": metadata}
        open(os.path.join(self.store.root, "partial", upload_id), "wb").close()
        location = f"http://{self.headers.get('Host')}/google/upload/youtube/v3/videos?uploadType=resumable&upload_id={upload_id}"
        self.send(200, b"", {"Location": location})

    def youtube_chunk(self, upload_id):
        session = self.store.sessions.get(upload_id)
        data = self.body()
        match = re.fullmatch(r"bytes (\d+)-(\d+)/(\d+)", self.headers.get("Content-Range", ""))
        if session is None or match is None:
            return self.fail(404 if session is None else 400, "Unknown upload session or bad Content-Range")
        start, end, total = map(int, match.groups())
        if total != session["length"] or end - start + 1 != len(data) or end >= total:
            return self.fail(400, "Content-Range does not match the session or the body")
        if start != session["received"]:
            kept = {"Range": f"bytes=0-{session['received'] - 1}"} if session["received"] else {}
            return self.send(308, b"", kept)
        with open(os.path.join(self.store.root, "partial", upload_id), "ab") as out:
            out.write(data)
        session["received"] = end + 1
        if session["received"] < total:
            return self.send(308, b"", {"Range": f"bytes=0-{end}"})
        video_id = "yt" + secrets.token_hex(5)
        folder = self.store.video_dir("youtube", video_id)
        shutil.move(os.path.join(self.store.root, "partial", upload_id), os.path.join(folder, "video.bin"))
        self.store.write_metadata(folder, session["metadata"])
        self.send(200, {"kind": "youtube#video", "id": video_id, **session["metadata"]})

    def youtube_thumbnail(self):
        if not self.bearer("google"):
            return
        folder = os.path.join(self.store.root, "youtube", self.query.get("videoId", "-"))
        data = self.body()
        if not os.path.isdir(folder) or not data:
            return self.fail(404, "Unknown videoId or empty image")
        open(os.path.join(folder, "thumbnail.bin"), "wb").write(data)
        self.send(200, {"kind": "youtube#thumbnailSetResponse", "items": [{"default": {"url": "stored"}}]})

    # ---- Facebook uploads -------------------------------------------------------------------
    def facebook_videos(self, page_id):
        if not self.bearer("facebook-page:" + page_id):
            return
        form, files = self.form()
        phase = form.get("upload_phase")
        if phase == "start":
            size = int(form.get("file_size", "0"))
            video_id, session_id = str(self.store.next_id("facebook")), secrets.token_hex(8)
            folder = self.store.video_dir("facebook", video_id)
            open(os.path.join(folder, "video.bin"), "wb").close()
            self.store.sessions[session_id] = {"video": video_id, "page": page_id, "length": size, "received": 0}
            return self.send(200, {"video_id": video_id, "upload_session_id": session_id, "start_offset": "0",
                                   "end_offset": str(min(self.facebook_chunk, size))})
        session = self.store.sessions.get(form.get("upload_session_id", ""))
        if session is None or session["page"] != page_id:
            return self.fail(400, "Unknown upload_session_id")
        folder = os.path.join(self.store.root, "facebook", session["video"])
        if phase == "transfer":
            chunk = files.get("video_file_chunk", b"")
            if int(form.get("start_offset", "-1")) != session["received"] or session["received"] + len(chunk) > session["length"]:
                return self.fail(400, "start_offset does not match the bytes received")
            with open(os.path.join(folder, "video.bin"), "ab") as out:
                out.write(chunk)
            session["received"] += len(chunk)
            received = session["received"]
            return self.send(200, {"start_offset": str(received),
                                   "end_offset": str(min(received + self.facebook_chunk, session["length"]))})
        if phase == "finish":
            if session["received"] != session["length"]:
                return self.fail(400, "The upload is not complete")
            self.store.write_metadata(folder, {k: form.get(k, "") for k in ("title", "description", "published")})
            if "thumb" in files:
                open(os.path.join(folder, "thumbnail.bin"), "wb").write(files["thumb"])
            return self.send(200, {"success": True})
        self.fail(400, "Unknown upload_phase")

    def facebook_update(self, video_id):
        session = next((s for s in self.store.sessions.values() if s.get("video") == video_id), None)
        if session is None:
            return self.fail(404, "Unknown video " + video_id)
        if self.bearer("facebook-page:" + session["page"]):
            form, _ = self.form()
            self.store.write_metadata(os.path.join(self.store.root, "facebook", video_id), form)
            self.send(200, {"success": True})


ROUTES = [
    (r"/oauth_authorize\.jsp", "GET", Handler.authorize_page),
    (r"/server33/oauth/token", "POST", Handler.obvidex_token),
    (r"/server33/oauth/apps/client/facebook/secret", "GET", Handler.facebook_secret),
    (r"/server33/api/v1/content-creators", "GET", Handler.creators),
    (r"/server33/api/v1/content-creators/([^/]+)/channels", "GET", Handler.channels),
    (r"/server33/categories", "GET", Handler.categories),
    (r"/server33/files/", "POST", Handler.tus_create),
    (r"/server33/files/([^/]+)", "PATCH", Handler.tus_patch),
    (r"/server33/api/v1/files/by-upload-key/([^/]+)", "GET", Handler.file_by_key),
    (r"/server33/api/v1/videos", "POST", Handler.create_video),
    (r"/server33/api/v1/videos/([^/]+)/thumbnail", "POST", Handler.obvidex_thumbnail),
    (r"/google/token", "POST", Handler.google_token),
    (r"/google/upload/youtube/v3/videos", "POST", Handler.youtube_upload),
    (r"/google/upload/youtube/v3/videos", "PUT", Handler.youtube_upload),
    (r"/google/upload/youtube/v3/thumbnails/set", "POST", Handler.youtube_thumbnail),
    (r"/facebook/v24\.0/oauth/access_token", "GET", Handler.facebook_token),
    (r"/facebook/v24\.0/me/accounts", "GET", Handler.facebook_pages),
    (r"/facebook-video/v24\.0/([^/]+)/videos", "POST", Handler.facebook_videos),
    (r"/facebook/v24\.0/([^/]+)", "POST", Handler.facebook_update),
]


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for the Obvidex, Google and Facebook servers")
    parser.add_argument("--port", type=int, default=8095)
    parser.add_argument("--store", default="stand-in-store")
    parser.add_argument("--data", default=os.path.join(here, "stand_in_data.json"))
    parser.add_argument("--facebook-chunk", type=int, default=1024 * 1024)
    args = parser.parse_args()
    Handler.store = Store(args.store, json.load(open(args.data)))
    Handler.facebook_chunk = args.facebook_chunk
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Stand-in listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
