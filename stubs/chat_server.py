#!/usr/bin/env python3
"""Stand-in for the chat server that the app talks to (the real one can't be had here).

Python 3 standard library only. It answers every call of network/ApiService, keeps users (from
users.json beside this file), chats and messages in memory, stores uploaded files and serves them
back at the relative media_url it hands out, and checks each request's signature (HMAC-SHA256 of
"user_id:message_id:timestamp" with the secret of utils/SignatureHelper). A refusal is HTTP 200 with
{"status": "error", "message": "..."}.

Run: python3 stubs/chat_server.py [port]   (listens on localhost, port 8080 by default)
"""
import email.parser
import email.policy
import hashlib
import hmac
import json
import os
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SECRET = b"chat_api_secret"
PAGE_SIZE = 20
TYPING_SECONDS = 4
MEDIA_TYPES = ("image", "video", "file", "audio")

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json"), encoding="utf-8") as f:
    USERS = {u["id"]: u["username"] for u in json.load(f)}
UPLOADS = tempfile.mkdtemp(prefix="chat_uploads_")
lock = threading.Lock()
chats = {}     # chat_id -> set of member ids
messages = []  # dicts, in id order
typing = {}    # (chat_id, user_id) -> time of the last typing report


class Refusal(Exception):
    pass


def signed(fields, message_id=None):
    uid, ts = fields.get("user_id"), fields.get("timestamp")
    data = "%s:%s:%s" % (uid, "" if message_id is None else message_id, ts)
    expected = hmac.new(SECRET, data.encode(), hashlib.sha256).hexdigest()
    if not hmac.compare_digest(expected, str(fields.get("signature", ""))):
        raise Refusal("Неверная подпись")
    if int(uid) not in USERS:
        raise Refusal("Неизвестный пользователь")
    return int(uid)


def member(fields):
    uid = signed(fields)
    chat_id = int(fields.get("chat_id") or 0)
    if uid not in chats.get(chat_id, ()):
        raise Refusal("Нет доступа к чату")
    return uid, chat_id


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def add_message(uid, chat_id, text=None, media_type="text", media_url=None, file_name=None, file_size=0):
    msg = {"id": len(messages) + 1, "chat_id": chat_id, "sender_id": uid, "message_text": text,
           "media_url": media_url, "media_type": media_type, "file_name": file_name,
           "file_size": file_size, "created_at": now(), "sender_name": USERS[uid],
           "sender_avatar": None, "is_deleted": 0, "deleted_at": None, "reactions": [],
           "status": "sent"}
    messages.append(msg)
    return msg


def get_users(f):
    signed(f)
    return {"status": "success", "users": [{"id": i, "username": n} for i, n in USERS.items()]}


def create_chat(f):
    uid, partner = signed(f), int(f.get("partner_id") or 0)
    if partner not in USERS or partner == uid:
        raise Refusal("Неизвестный собеседник")
    pair = {uid, partner}
    chat_id = next((c for c, m in chats.items() if m == pair), None)
    if chat_id is None:
        chat_id = len(chats) + 1
        chats[chat_id] = pair
    return {"status": "success", "chat_id": chat_id}


def get_messages(f):
    uid, chat_id = member(f)
    before = int(f["before_id"]) if f.get("before_id") else None
    found = [m for m in messages if m["chat_id"] == chat_id and (before is None or m["id"] < before)]
    page = found[-PAGE_SIZE:]
    for m in page:
        if m["sender_id"] != uid and m["status"] == "sent":
            m["status"] = "delivered"
    typers = [USERS[u] for (c, u), t in typing.items()
              if c == chat_id and u != uid and time.time() - t < TYPING_SECONDS]
    return {"status": "success", "messages": page, "typing_user": typers[0] if typers else None}


def send_message(f):
    uid, chat_id = member(f)
    text = (f.get("message_text") or "").strip()
    if not text:
        raise Refusal("Сообщение не может быть пустым")
    typing.pop((chat_id, uid), None)
    add_message(uid, chat_id, text)
    return {"status": "success", "message": "Сообщение отправлено"}


def report_typing(f):
    uid, chat_id = member(f)
    typing[(chat_id, uid)] = time.time()
    return {"status": "success"}


def mark_read(f):
    uid, chat_id = member(f)
    updated = 0
    for m in messages:
        if m["chat_id"] == chat_id and m["sender_id"] != uid and m["status"] != "read":
            m["status"] = "read"
            updated += 1
    return {"status": "success", "updated": updated}


def upload_media(f):
    uid, chat_id = member(f)
    media_type, data = f.get("media_type"), f.get("file")
    if media_type not in MEDIA_TYPES or data is None:
        raise Refusal("Неверный файл")
    name = os.path.basename(f.get("file_name") or media_type) or media_type
    stored = "%d_%s" % (len(messages) + 1, name)
    with open(os.path.join(UPLOADS, stored), "wb") as out:
        out.write(data)
    add_message(uid, chat_id, None, media_type, "uploads/" + stored, name, len(data))
    return {"status": "success", "message": "Файл загружен"}


def delete_message(f):
    uid = signed(f, f.get("message_id"))
    msg = next((m for m in messages if m["id"] == int(f.get("message_id") or 0)), None)
    if msg is None or msg["chat_id"] != int(f.get("chat_id") or 0):
        raise Refusal("Сообщение не найдено")
    if msg["sender_id"] != uid:
        raise Refusal("Можно удалить только свои сообщения")
    msg["is_deleted"], msg["deleted_at"] = 1, now()
    return {"status": "success", "message": "Сообщение удалено"}


CALLS = {"/get_users": get_users, "/create_chat": create_chat, "/get_messages": get_messages,
         "/send_message": send_message, "/typing": report_typing, "/mark_read": mark_read,
         "/upload_media": upload_media, "/delete_message": delete_message}


def multipart(content_type, body):
    """The form fields of a multipart body; the file part gives "file" (bytes) and "file_name"."""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    fields = {}
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        payload = part.get_payload(decode=True)
        if part.get_filename() is not None:
            fields["file"], fields["file_name"] = payload, part.get_filename()
        else:
            fields[name] = payload.decode()
    return fields


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, content_type="application/json; charset=utf-8"):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer(self, fields):
        call = CALLS.get(urlparse(self.path).path)
        if call is None:
            return self.reply(404, b'{"status":"error","message":"not found"}')
        try:
            with lock:
                result = call(fields)
        except (Refusal, ValueError) as e:
            result = {"status": "error", "message": str(e)}
        self.reply(200, json.dumps(result, ensure_ascii=False).encode())

    def do_GET(self):
        path = urlparse(self.path).path
        if path.startswith("/uploads/"):
            file = os.path.join(UPLOADS, os.path.basename(path))
            if not os.path.isfile(file):
                return self.reply(404, b"")
            with open(file, "rb") as data:
                return self.reply(200, data.read(), "application/octet-stream")
        self.answer({k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        content_type = self.headers.get("Content-Type", "")
        try:
            fields = multipart(content_type, body) if content_type.startswith("multipart/") else json.loads(body or b"{}")
        except ValueError:
            return self.reply(400, b'{"status":"error","message":"bad request"}')
        self.answer(fields)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("chat server stand-in on http://localhost:%d/ (uploads in %s)" % (port, UPLOADS))
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
