#!/usr/bin/env python3
"""Stand-in for the Melrerel server, which can't be had: a small working replacement, in memory,
for the one app that its JSON file gives (sdkKey, secret, and the configuration the SDK reads).

Each call is a POST of a JSON object to /api/<call> naming the app (sdkKey, secret) and the
device; the answer is {"success": true, "result": ...}, or {"success": false, "error": ...} with
a 4xx status. It prints one line per call. The call "message" is not the client's: it puts an
inbox message in (title, description, link, group, persistent) and answers its id.

    python3 stubs/melrerel_server.py stubs/app.json [port]    (no port or 0: a free one)
"""
import json
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# the registration values that the device sends
REGISTRATION = ("key", "pt", "apv", "apcv", "ht", "onm", "onu", "cl", "tzn", "tzs",
                "platform", "resolution", "density", "country")
# the device attributes that the SDK asks for, each answered by a registration value
ATTRIBUTES = {"osName": "onm", "osNumber": "onu", "hardwareType": "ht", "locale": "cl",
              "countryCode": "country", "platform": "platform", "resolution": "resolution",
              "density": "density"}

APP = None
LOCK = threading.Lock()
DEVICES = {}      # device id -> {"registration", "alias", "tags", "attributes", "time_in_app"}
MESSAGES = []     # {"id", "groupId", "title", "description", "link", "date", "persistent"}
PUSH_OPENS = {}   # message id -> opens
GROUP_OPENS = {}  # group id -> opens


def now_ms():
    return int(time.time() * 1000)


class Refused(Exception):
    pass


def handle(call, request):
    """Does the work of one call and answers its result."""
    if request.get("sdkKey") != APP["sdkKey"] or request.get("secret") != APP["secret"]:
        raise Refused("unknown SDK key or wrong secret")
    if call == "configuration":
        return APP["configuration"]
    if call == "time":
        return now_ms()
    if call == "message":
        message = {"id": len(MESSAGES) + 1, "groupId": int(request["group"]),
                   "title": request["title"], "description": request["description"],
                   "link": request["link"], "date": now_ms(),
                   "persistent": bool(request.get("persistent"))}
        MESSAGES.append(message)
        return message["id"]
    device = DEVICES.setdefault(request["device"], {"registration": {}, "alias": None, "tags": set(),
                                                    "attributes": {}, "time_in_app": 0})
    action = request.get("action")
    if call == "device/register":
        device["registration"] = {name: request[name] for name in REGISTRATION}
        return True
    if call == "device/active":
        device["time_in_app"] += int(request["timeInApp"])
        return device["time_in_app"]
    if call == "device/push/open":
        PUSH_OPENS[request["messageId"]] = PUSH_OPENS.get(request["messageId"], 0) + 1
        return PUSH_OPENS[request["messageId"]]
    if call == "device/message/open":
        GROUP_OPENS[request["groupId"]] = GROUP_OPENS.get(request["groupId"], 0) + 1
        return GROUP_OPENS[request["groupId"]]
    if call == "device/messages":
        if request["queryType"] == "Persistent":
            found = [m for m in MESSAGES if m["persistent"]]
        elif request["queryType"] == "Regular":
            found = [m for m in MESSAGES if m["date"] >= int(request["date"])]
        else:
            raise KeyError("unknown query type")
        return [{k: v for k, v in m.items() if k != "persistent"} for m in found]
    if call == "device/alias" and action in ("set", "remove", "get"):
        if action != "get":
            device["alias"] = request["alias"] if action == "set" else None
            return True
        return device["alias"]
    if call == "device/tag" and action in ("set", "remove", "get", "tagList"):
        if action == "set":
            device["tags"].update(request["tags"])
        elif action == "remove":
            device["tags"].difference_update(request["tags"])
        elif action == "get":
            return sorted(device["tags"])
        else:
            return sorted(set().union(*(d["tags"] for d in DEVICES.values())))
        return True
    if call == "device/attribute" and action == "increase":
        value = float(request["value"]) if request["type"] == "float" else int(request["value"])
        attributes = device["attributes"]
        attributes[request["name"]] = attributes.get(request["name"], 0) + value
        return True
    if call == "device/attribute/get":
        name = request["name"]
        if name in ATTRIBUTES:
            value = device["registration"].get(ATTRIBUTES[name])
            return None if value is None else str(value)
        return device["attributes"].get(name)
    raise KeyError("unknown call " + call + (" " + action if action else ""))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        call = self.path[len("/api/"):] if self.path.startswith("/api/") else self.path
        request = {}
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            with LOCK:
                status, reply = 200, {"success": True, "result": handle(call, request)}
        except Refused as e:
            status, reply = 403, {"success": False, "error": str(e)}
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            status, reply = 400, {"success": False, "error": "bad request: " + repr(e)}
        shown = {k: v for k, v in request.items() if k not in ("sdkKey", "secret")}
        print(call, json.dumps(shown, sort_keys=True), "->", status, json.dumps(reply), flush=True)
        body = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass  # do_POST prints its own line per call


def main():
    global APP
    with open(sys.argv[1]) as f:
        APP = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 0), Handler)
    print("Melrerel stub server on http://127.0.0.1:%d/api/" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
