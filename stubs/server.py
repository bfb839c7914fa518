#!/usr/bin/env python3
"""Stand-in for the Sngine social-network server's API, for running the app on this machine.

Answers only what NotificationService calls, from stubs/data.json (read again on each request, so
an item added while the app runs shows at its next poll). Usage: python3 stubs/server.py [port]
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))


def error(message):
    return {"api_status": "400", "errors": message}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if not urlsplit(self.path).path.startswith("/avatars/"):
            return self.send_error(404)
        with open(os.path.join(HERE, "avatar.png"), "rb") as f:
            self.send(f.read(), "image/png")

    def do_POST(self):
        with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
            data = json.load(f)
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length", 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        if url.path == "/requests.php" and query.get("f") == "get_user_from_session":
            reply = self.user_from_session(data, form)
        elif url.path == "/app_api.php":
            reply = self.app_api(data, query, form)
        else:
            return self.send_error(404)
        self.send(json.dumps(reply).encode(), "application/json")

    def user_from_session(self, data, form):
        if form.get("server_key") != data["server_key"]:
            return error("Invalid server key")
        user_id = data["sessions"].get(form.get("session_hash"))
        if user_id is None:
            return error("Invalid session")
        return {"api_status": "200", "user_id": user_id}

    def app_api(self, data, query, form):
        user_id = form.get("user_id")
        if form.get("server_key") != data["server_key"] or data["sessions"].get(form.get("s")) != user_id:
            return error("Not logged in")
        kind = query.get("type")
        if kind == "get_notifications":
            notifications = []
            for n in data["notifications"]:
                if n["to"] == user_id:
                    item = {k: n[k] for k in ("id", "seen", "type", "type_text", "url", "node") if k in n}
                    item["notifier"] = self.user(data, n["from"])
                    notifications.append(item)
            return {"api_status": "200", "notifications": notifications}
        if kind == "get_push_notifications":
            messages = [{"id": m["id"], "from_id": m["from"], "text": m["text"], "seen": m["seen"]}
                        for m in data["messages"] if m["to"] == user_id]
            return {"api_status": "200", "messages": messages}
        if kind == "get_user_data":
            if query.get("user_id") not in data["users"]:
                return error("User not found")
            return {"api_status": "200", "user_data": self.user(data, query["user_id"])}
        return error("Unknown type")

    def user(self, data, user_id):
        """A user's name, and avatar as an absolute URL on this server."""
        user = data["users"][user_id]
        return {"name": user["name"], "avatar": "http://%s/avatars/%s.png" % (self.headers["Host"], user_id)}

    def send(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    print("Serving on http://localhost:%d/" % port, flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
