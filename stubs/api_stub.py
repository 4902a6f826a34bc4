#!/usr/bin/env python3
"""Stand-in for the Lantavo API, for local runs and tests only (not the real service).

Serves, over plain HTTP on 127.0.0.1, just the calls the app makes, with the reply shapes its
parsers read. State is seeded from data.json, kept in memory, and writes change it for real.
"Today" is the Asia/Tehran date. Sign-in is not rebuilt: only data.json's access token (or one
issued by POST /auth/refresh from data.json's refresh token) is accepted.

Start: python3 stubs/api_stub.py [--port N] [--data FILE] [--expired]
Prints one line `listening on http://127.0.0.1:PORT` on stdout; logs each request on stderr.
Stub control (not part of the API, no Authorization): POST /_stub/expire makes every access token issued so far
invalid, so the next call gets 401 and the app's refresh -> retry path runs.
"""
import argparse
import json
import os
import secrets
import sys
import threading
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from zoneinfo import ZoneInfo

MOODS = ("sad", "normal", "happy", "excited")
lock = threading.Lock()
S = {}  # the whole in-memory state


def today():
    return datetime.now(ZoneInfo("Asia/Tehran")).date()


def ago(n):
    return (today() - timedelta(days=n)).isoformat()


def jalali(d):
    """(year, month, day) of the Jalali date for the Gregorian date d."""
    gy, gm, gd = d.year, d.month, d.day
    gy2 = gy + 1 if gm > 2 else gy
    days = (355666 + 365 * gy + (gy2 + 3) // 4 - (gy2 + 99) // 100 + (gy2 + 399) // 400 + gd
            + (0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[gm - 1])
    jy = -1595 + 33 * (days // 12053)
    days %= 12053
    jy += 4 * (days // 1461)
    days %= 1461
    if days > 365:
        jy += (days - 1) // 365
        days = (days - 1) % 365
    if days < 186:
        return jy, 1 + days // 31, 1 + days % 31
    return jy, 7 + (days - 186) // 30, 1 + (days - 186) % 30


def load(path):
    seed = json.load(open(path, encoding="utf-8"))
    S["access"], S["refresh"] = {seed["accessToken"]}, seed["refreshToken"]  # valid until POST /_stub/expire
    S["habits"] = []
    for h in seed["habits"]:
        h = dict(h)
        h["days"] = {ago(i): v for i, v in enumerate(h.pop("values", [])) if v is not None}
        S["habits"].append(h)
    S["todos"] = [dict(t, date=ago(t.pop("daysAgo", 0))) for t in map(dict, seed["todos"])]
    S["moods"] = {ago(m["daysAgo"]): m["mood"] for m in seed["moods"]}
    events = {}
    for key, rows in seed["events"].items():
        events[key] = []
        for row in map(dict, rows):
            if "inDays" in row:  # an event relative to today, in its own calendar
                d = today() + timedelta(days=row.pop("inDays"))
                row["month"], row["day"] = jalali(d)[1:] if key == "shamsiEvents" else (d.month, d.day)
            events[key].append(row)
    S["events"] = events
    S["currencies"] = seed["currencies"]


def done(h, value):
    target, cmp = h.get("target", 1), h.get("comparison", "AT_LEAST")
    return value <= target if cmp == "AT_MOST" else value == target if cmp == "EXACT" else value >= target


def day(h, iso):
    value = h["days"].get(iso)
    return {"date": iso, "value": value or 0, "isDone": value is not None and done(h, value)}


def habit_json(h):
    t = today()
    freq = h.get("frequency", "DAILY")
    if freq == "WEEKLY":  # Persian weeks start on Saturday
        start = t - timedelta(days=(t.weekday() - 5) % 7)
    elif freq == "MONTHLY":  # Jalali month
        start = t - timedelta(days=jalali(t)[2] - 1)
    else:
        start = t
    period = [(start + timedelta(days=i)).isoformat() for i in range((t - start).days + 1)]
    reply = {k: v for k, v in h.items() if k != "days"}
    reply.update(
        today=day(h, t.isoformat()),
        history=[day(h, iso) for iso in sorted(h["days"], reverse=True) if iso < t.isoformat()][:30],
        progressThisPeriod={"done": sum(day(h, iso)["isDone"] for iso in period),
                            "required": h.get("frequencyCount", 1) if freq != "DAILY" else 1},
    )
    return reply


def find(items, key):
    return next((i for i in items if str(i["id"]) == key), None)


def route(method, path, q, body, token):
    """(status, reply) for one call; state is locked by the caller."""
    if path == "/_stub/expire" and method == "POST":
        S["access"] = set()  # every token held so far is expired
        return 200, {"ok": True}
    if path == "/auth/refresh" and method == "POST":
        if not isinstance(body, dict) or "refresh_token" not in body:
            return 400, {"message": "refresh_token required"}
        if body["refresh_token"] != S["refresh"]:
            return 401, {"message": "invalid refresh token"}
        token = "stub-access-" + secrets.token_hex(8)
        S["access"].add(token)
        return 200, {"data": token}
    if method == "GET" and path == "/date/events":  # the calendar is public: the app syncs it signed out too
        return 200, S["events"]
    if token not in S["access"]:
        return 401, {"message": "unauthorized"}
    parts = path.strip("/").split("/")

    if method == "GET" and path == "/extension/@me":
        return 200, {"data": {"isVip": False}}  # billing stand-in: never paid
    if path == "/users/@me/moods":
        if method == "GET":
            start, end = q.get("start", ["0000"])[0], q.get("end", ["9999"])[0]
            return 200, {"data": [{"date": d, "mood": m} for d, m in sorted(S["moods"].items()) if start <= d <= end]}
        if method == "PUT":
            mood, iso = body.get("mood"), str(body.get("date", ""))[:10]
            if mood not in MOODS or len(iso) != 10:
                return 400, {"message": "mood and date required"}
            if S["moods"].get(iso) == mood:  # the same mood again clears the day
                del S["moods"][iso]
                return 200, {"data": {"action": "removed", "date": iso}}
            action = "updated" if iso in S["moods"] else "created"
            S["moods"][iso] = mood
            return 200, {"data": {"action": action, "date": iso, "mood": mood}}
    if parts[:2] == ["widgets", "habits"]:
        if method == "GET" and len(parts) == 2:
            archived = q.get("archived", [None])[0]
            items = [h for h in S["habits"] if archived is None or str(bool(h.get("archived"))).lower() == archived]
            items = items[:int(q.get("limit", [len(items)])[0])]
            return 200, {"data": {"items": [habit_json(h) for h in items]}}
        h = find(S["habits"], parts[2]) if len(parts) > 2 else None
        if h is None:
            return 404, {"message": "habit not found"}
        if method == "GET" and len(parts) == 3:
            months = {}
            for iso in sorted(h["days"]):
                months.setdefault(iso[:7], {})[iso] = {k: v for k, v in day(h, iso).items() if k != "date"}
            return 200, {"data": dict(habit_json(h), calendarData=months)}
        if method == "PUT" and parts[3:] == ["progress"]:
            iso, amount = str(body.get("date", ""))[:10], body.get("amount")
            if len(iso) != 10 or not isinstance(amount, int):
                return 400, {"message": "date and amount required"}
            h["days"][iso] = h["days"].get(iso, 0) + amount
            return 200, {"data": day(h, iso)}
    if method == "GET" and path == "/todos/v2/@me":
        items = sorted(S["todos"], key=lambda t: (t["date"], t.get("order", 0)))
        if q.get("dateFilter", [None])[0] == "today":
            items = [t for t in items if t["date"] == today().isoformat()]
        page, limit = int(q.get("page", ["1"])[0]), max(1, int(q.get("limit", ["50"])[0]))
        pages = max(1, -(-len(items) // limit))
        return 200, {"data": {"todos": items[(page - 1) * limit:page * limit], "page": page,
                              "totalPages": pages, "total": len(items)}}
    if method == "PATCH" and parts[0] == "todos" and len(parts) == 2:
        t = find(S["todos"], parts[1])
        if t is None:
            return 404, {"message": "todo not found"}
        if not isinstance(body.get("completed"), bool):
            return 400, {"message": "completed required"}
        t["completed"] = body["completed"]
        return 200, {"data": t}
    if method == "GET" and path == "/currencies/supported-list":
        return 200, {"data": [{"key": k, "type": c["type"], "label": c["name"]} for k, c in S["currencies"].items()]}
    if method == "GET" and parts[0] == "currencies" and len(parts) == 2:
        c = S["currencies"].get(unquote(parts[1]))
        if c is None:
            return 404, {"message": "currency not found"}
        return 200, {"data": {k: v for k, v in c.items() if k != "type"}}
    return 404, {"message": "not found"}


class Handler(BaseHTTPRequestHandler):
    def call(self):
        url = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        auth = self.headers.get("Authorization", "")
        try:
            body = json.loads(raw) if raw else {}
            if not isinstance(body, dict):
                raise ValueError
            with lock:
                status, reply = route(self.command, url.path, parse_qs(url.query), body,
                                      auth[7:] if auth.startswith("Bearer ") else None)
        except ValueError:  # bad JSON body or bad number in the query
            status, reply = 400, {"message": "bad request"}
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = call

    def log_request(self, code="-", size="-"):
        sys.stderr.write(f"{self.command} {self.path} -> {code}\n")
        sys.stderr.flush()


def main():
    p = argparse.ArgumentParser(description="Stand-in for the Lantavo API (local runs and tests).")
    p.add_argument("--port", type=int, default=0, help="0 picks a free port")
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    p.add_argument("--expired", action="store_true", help="start with data.json's access token already expired")
    args = p.parse_args()
    load(args.data)
    if args.expired:
        route("POST", "/_stub/expire", {}, {}, None)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
