#!/usr/bin/env python3
"""Stand-in for the site builder's platform server (a server of another party, not rebuilt here).

Run: python3 stubs/server.py stubs/server-data.json
It listens on localhost at the port of R.string.baseurl, prints each request it takes, keeps what it
is sent (devices, mailing list emails, Facebook tokens, logged-in devices) and answers from that and
from the data file: {"users": {email: password}, "promo": {app id: message}}.
"""
import json, os, re, sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
data = json.load(open(sys.argv[1]))
strings = open(os.path.join(HERE, "../src/main/res/values/strings.xml")).read()
port = int(re.search(r'name="baseurl">http://localhost:(\d+)', strings).group(1))
devices, mailing_list, facebook_tokens, logged_in = [], [], [], set()


class Handler(BaseHTTPRequestHandler):
    def answer(self, body, code=200):
        out = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, format, *args):
        pass

    def do_GET(self):
        print("GET", self.path, flush=True)
        promo = re.fullmatch(r"/promo/(\d+)", self.path)
        if promo:
            self.answer({"message": data["promo"].get(promo.group(1), "")})
        else:
            self.answer({}, 404)

    def do_POST(self):
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        form = {key: values[0] for key, values in form.items()}
        print("POST", self.path, {key: value for key, value in form.items() if key != "password"}, flush=True)
        facebook = re.fullmatch(r"/facebook/(\d+)/register", self.path)
        if self.path == "/device/register":
            devices.append((form.get("app_id"), form.get("device_id")))
            self.answer({"id": str(len(devices))})
        elif self.path == "/mailinglist/register":
            mailing_list.append(form.get("email"))
            self.answer({"result": "ok"})
        elif facebook:
            if form.get("token") not in facebook_tokens:
                facebook_tokens.append(form.get("token"))
            user = facebook_tokens.index(form.get("token")) + 1
            self.answer({"user_profile": {"id": user, "app_id": facebook.group(1), "token": form.get("token")}})
        elif self.path == "/login":
            if form.get("email") in data["users"] and data["users"][form["email"]] == form.get("password"):
                logged_in.add(form.get("id"))
                self.answer({"result": "ok"})
            else:
                self.answer({"result": "refused"}, 401)
        elif self.path == "/logout":
            self.answer({"result": "ok" if form.get("id") in logged_in else "not logged in"})
            logged_in.discard(form.get("id"))
        else:
            self.answer({}, 404)


print("platform server on http://localhost:%d" % port, flush=True)
ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
