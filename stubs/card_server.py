#!/usr/bin/env python3
"""Stand-in for the membership-card server that the app talks to (API.ROOT_URL).

The real card server can't be had here. This one answers every path of API.java over
HTTP on 127.0.0.1, from in-memory state loaded at start from seed.json beside it. It is
also the SMS gateway (each code it sends is printed on its console as
"SMS <phone> <purpose> <code>") and keeps the log of what staff did, from which the
report and the activity log are computed.

    python3 stubs/card_server.py [--port PORT]   (default: $CARD_STUB_PORT or 18080)
"""
import json
import math
import os
import random
import re
import struct
import sys
import zlib
from datetime import date, datetime, time, timedelta
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, urlsplit

KINDS = {"acquire": "发卡", "check": "核销", "charge": "充值", "spend": "消费",
         "group": "设置会员组", "validate": "会员验证"}


class ApiError(Exception):
    pass


def png(width, height, rgb):
    """A plain picture of one colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * width for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class CardServer:
    def __init__(self, seed):
        self.lock = Lock()
        self.client = seed["client"]
        self.staff = {s["phone"]: s for s in seed["staff"]}
        self.shops = seed["shops"]
        self.groups = seed["groups"]
        self.settings = seed["settings"]
        self.members = {m["phone"]: m for m in seed["members"]}
        self.tpls = {t["id"]: t for t in seed["card_tpls"]}
        self.cards = seed["cards"]
        self.tokens = {}
        self.codes = {}
        self.images = {}
        self.log = []
        for i, a in enumerate(seed["activities"]):
            at = datetime.combine(date.today() - timedelta(days=a["days_ago"]), time(0, i))
            for _ in range(a.get("repeat", 1)):
                self.record(a["kind"], a["phone"], a["by_phone"], at=at, tpl_id=a.get("tpl_id"),
                            count=a.get("count", 0), money=a.get("money", 0), group_id=a.get("group_id"))

    # ---- helpers ----
    def record(self, kind, phone, by_phone, at=None, tpl_id=None, count=0, money=0, group_id=None):
        if kind in ("acquire", "check"):
            msg = "%s %d张" % (self.tpls[tpl_id]["title"], count)
        elif kind in ("charge", "spend"):
            msg = "%d元" % money
        elif kind == "group":
            msg = self.group(group_id)["title"]
        else:
            msg = "短信验证通过"
        self.log.append({"at": at or datetime.now(), "kind": kind, "phone": phone, "msg": msg,
                         "by_phone": by_phone, "tpl_id": tpl_id, "count": count, "money": money})

    def group(self, group_id):
        for g in self.groups:
            if g["id"] == group_id:
                return g
        raise ApiError("会员组不存在")

    def tpl(self, tpl_id):
        if int(tpl_id) not in self.tpls:
            raise ApiError("卡券不存在")
        return self.tpls[int(tpl_id)]

    def tpl_view(self, t):
        issued = [c for c in self.cards if c["tpl_id"] == t["id"]]
        remain = t["total"] - len(issued)
        return {"id": t["id"], "title": t["title"], "cover_url": "covers/%d.png" % t["id"],
                "detail": t["detail"], "remain": remain,
                "acquired_count": len(issued), "checked_count": len([c for c in issued if c["checked"]]),
                "badge_code": 10 if remain > 0 else 20, "badge_text": "可发放" if remain > 0 else "已发完"}

    def unchecked(self, tpl_id, phone):
        return [c for c in self.cards if c["tpl_id"] == tpl_id and c["phone"] == phone and not c["checked"]]

    def new_code(self, phone, purpose):
        code = "%06d" % random.randint(0, 999999)
        self.codes[(phone, purpose)] = code
        print("SMS %s %s %s" % (phone, purpose, code), flush=True)
        return "true"

    def use_code(self, phone, purpose, code):
        if code and self.codes.get((phone, purpose)) == code:
            del self.codes[(phone, purpose)]
            return True
        return False

    def staff_of(self, q):
        staff = self.tokens.get(q.get("token", ""))
        if staff is None:
            raise ApiError("登录已失效，请重新登录")
        if q.get("client_id", self.client["id"]) != self.client["id"]:
            raise ApiError("公司编号不正确")
        if "shop_id" in q and not staff["shops"].get(q["shop_id"]):
            raise ApiError("您没有该门店的权限")
        return staff

    # ---- requests ----
    def handle(self, method, path, q, files):
        """Returns (status, result, extra fields of the body)."""
        m = re.fullmatch(r"api/(.*)", path)
        if not m:
            raise ApiError("请求无效")
        p = m.group(1)
        if method == "POST" and p == "members/login":
            s = self.staff.get(q.get("phone"))
            if s is None or s["password"] != q.get("password") or q.get("client_id") != self.client["id"]:
                raise ApiError("手机号、密码或公司编号错误")
            token = "%032x" % random.getrandbits(128)
            self.tokens[token] = s
            return 201, {"remember_token": token, "checker": s["checker"], "sender": s["sender"]}, {}
        if method == "POST" and p == "images/create":
            if "file" not in files:
                raise ApiError("没有图片")
            name = "uploads/%d.jpg" % (len(self.images) + 1)
            self.images[name] = files["file"]
            return 201, {"file_url": name}, {}
        m = re.fullmatch(r"members/(\d+)/send_capcha_recover_password", p)
        if m:
            return 200, self.new_code(m.group(1), "recover_password") if m.group(1) in self.staff else "false", {}
        m = re.fullmatch(r"members/(\d+)/change_password", p)
        if m:
            if not self.use_code(m.group(1), "recover_password", q.get("code")) or len(q.get("password", "")) < 8:
                return 200, "false", {}
            self.staff[m.group(1)]["password"] = q["password"]
            return 200, "true", {}

        staff = self.staff_of(q)
        by = staff["phone"]
        phone = q.get("phone", "")
        member = self.members.get(phone)

        m = re.fullmatch(r"clients/(\w+)/(shops|setting)", p)
        if m and m.group(1) != self.client["id"]:
            raise ApiError("公司编号不正确")
        if m and m.group(2) == "shops":
            return 200, [dict(shop, **{r: int(r in staff["shops"].get(str(shop["id"]), []))
                                       for r in ("admin", "checker", "sender")}) for shop in self.shops], {}
        if m:
            return 200, self.settings.get(q.get("shop_id", ""), []), {}
        if p == "groups/all":
            return 200, self.groups, {}
        m = re.fullmatch(r"groups/(\d+)/member_info", p)
        if m:
            keys = [s["key"] for s in self.settings.get(q.get("shop_id", ""), [])]
            info = member["info"] if member else {}
            return 200, {k: info[k] for k in keys if k in info}, {}
        m = re.fullmatch(r"groups/(\d+)/update_member_info", p)
        if m and method == "POST":
            group = self.group(int(m.group(1)))
            if len(phone) != 11:
                raise ApiError("手机号不正确")
            if member is None:
                member = self.members[phone] = {"id": max(x["id"] for x in self.members.values()) + 1,
                                                "phone": phone, "money": 0, "info": {}}
            member.update(group_id=group["id"], started_at=q.get("started_at", ""), ended_at=q.get("ended_at", ""))
            for s in self.settings.get(q.get("shop_id", ""), []):
                if s["key"] in q:
                    member["info"][s["key"]] = q[s["key"]]
            self.record("group", phone, by, group_id=group["id"])
            return 201, "true", {}
        m = re.fullmatch(r"members/(\d+)/info", p)
        if m:
            x = self.members.get(m.group(1))
            if x is None:
                return 200, [], {}
            return 200, [{"id": x["id"], "phone": x["phone"], "group_title": self.group(x["group_id"])["title"],
                          "started_at": x["started_at"], "ended_at": x["ended_at"], "money": x["money"]}], {}
        if p == "card_tpls/sendable_by":
            return 200, [self.tpl_view(t) for t in self.tpls.values()], {}
        if p == "card_tpls/member_info":
            held = []
            for t in self.tpls.values():
                n = len(self.unchecked(t["id"], phone))
                if n > 0:
                    held.append(dict(self.tpl_view(t), member_cards_count=n))
            return 200, held, {}
        m = re.fullmatch(r"card_tpls/(\d+)/(can_acquire|acquire|can_check|check)", p)
        if m:
            t = self.tpl(m.group(1))
            if m.group(2) in ("can_acquire", "acquire"):
                got = len([c for c in self.cards if c["tpl_id"] == t["id"] and c["phone"] == phone])
                number = max(0, min(t["per_member"] - got, self.tpl_view(t)["remain"]))
                if member is None:
                    reason = "该手机号还不是会员"
                elif number == 0:
                    reason = "该会员已达到领取上限或卡券已发完"
                else:
                    reason = "true"
                if m.group(2) == "can_acquire":
                    return 200, reason, {"number": number if member else 0}
                n = min(int(q.get("number", "0")), number) if member else 0
                for _ in range(n):
                    code = "%012d" % random.randint(10 ** 11, 10 ** 12 - 1)
                    while any(c["code"] == code for c in self.cards):
                        code = "%012d" % random.randint(10 ** 11, 10 ** 12 - 1)
                    self.cards.append({"code": code, "tpl_id": t["id"], "phone": phone, "checked": False})
                if n > 0:
                    self.record("acquire", phone, by, tpl_id=t["id"], count=n)
                return 200, n, {}
            cards = self.unchecked(t["id"], phone)
            if m.group(2) == "can_check":
                return 200, "true" if cards else "该会员没有可核销的卡", {"number": len(cards)}
            cards = cards[:max(0, int(q.get("number", "0")))]
            for c in cards:
                c["checked"] = True
            if cards:
                self.record("check", phone, by, tpl_id=t["id"], count=len(cards))
            return 200, len(cards), {}
        m = re.fullmatch(r"cards/(\d+)/(card_info|can_check|check)", p)
        if m:
            card = next((c for c in self.cards if c["code"] == m.group(1)), None)
            if m.group(2) == "card_info":
                return 200, dict(self.tpl_view(self.tpls[card["tpl_id"]]), code=card["code"]) if card else {}, {}
            reason = "卡券不存在" if card is None else "该卡已核销" if card["checked"] else "true"
            if m.group(2) == "can_check":
                return 200, reason, {}
            if reason != "true":
                return 200, "false", {}
            card["checked"] = True
            self.record("check", card["phone"], by, tpl_id=card["tpl_id"], count=1)
            return 200, "true", {}
        if p in ("money/charge", "money/spend"):
            money = int(q.get("money", "0"))
            if member is None or money <= 0 or (p == "money/spend" and money > member["money"]):
                return 200, "false", {}
            member["money"] += money if p == "money/charge" else -money
            self.record("charge" if p == "money/charge" else "spend", phone, by, money=money)
            return 200, "true", {}
        if p in ("capchas/validate_group", "capchas/validate_spend_money", "capchas/validate_check_cards"):
            return 200, self.new_code(phone, p.split("/")[1]) if member else "false", {}
        if p == "capchas/valid_code":
            ok = self.use_code(phone, q.get("type"), q.get("code"))
            if ok and q.get("type") == "validate_group":
                self.record("validate", phone, by)
            return 200, "true" if ok else "false", {}
        if p == "clients/report":
            start = datetime.strptime(q["from"], "%Y-%m-%d")
            end = datetime.strptime(q["to"], "%Y-%m-%d")
            entries = [e for e in self.log if start <= e["at"] < end]

            def total(kind, field):
                return sum(e[field] for e in entries if e["kind"] == kind)
            per_tpl = [dict(self.tpl_view(t),
                            acquired_count=sum(e["count"] for e in entries if e["kind"] == "acquire" and e["tpl_id"] == t["id"]),
                            checked_count=sum(e["count"] for e in entries if e["kind"] == "check" and e["tpl_id"] == t["id"]))
                       for t in self.tpls.values()]
            return 200, per_tpl, {"member_joined_count": len([e for e in entries if e["kind"] == "group"]),
                                  "valided_joined_count": len([e for e in entries if e["kind"] == "validate"]),
                                  "charge_money": total("charge", "money"), "spend_money": total("spend", "money")}
        if p == "activities/client_info":
            per_page = max(1, int(q.get("per_page", "50")))
            page = max(1, int(q.get("page", "1")))
            entries = sorted(self.log, key=lambda e: e["at"], reverse=True)
            rows = [{"created_at": e["at"].strftime("%Y-%m-%d %H:%M:%S"),
                     "parameters": {"type": KINDS[e["kind"]], "phone": e["phone"], "msg": e["msg"], "by_phone": e["by_phone"]}}
                    for e in entries[(page - 1) * per_page:page * per_page]]
            return 200, rows, {"total_pages": math.ceil(len(entries) / per_page)}
        raise ApiError("请求无效")

    def image(self, path):
        m = re.fullmatch(r"covers/(\d+)\.png", path)
        if m and int(m.group(1)) in self.tpls:
            color = self.tpls[int(m.group(1))]["color"]
            return "image/png", png(120, 80, bytes.fromhex(color[1:]))
        if path in self.images:
            return "image/jpeg", self.images[path]
        return None


class Handler(BaseHTTPRequestHandler):
    server_version = "CardServerStandIn/1.0"

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def answer(self, method):
        url = urlsplit(self.path)
        path = url.path.lstrip("/")
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        files = {}
        if method == "POST":
            body = self.rfile.read(int(self.headers.get("Content-Length", "0")))
            ctype = self.headers.get("Content-Type", "")
            if ctype.startswith("multipart/form-data"):
                msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
                for part in msg.iter_parts():
                    name = part.get_param("name", header="content-disposition")
                    if part.get_filename():
                        files[name] = part.get_payload(decode=True)
                    else:
                        q[name] = part.get_content().strip()
            else:
                q.update({k: v[0] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()})
        app = self.server.app
        with app.lock:
            if method == "GET" and not path.startswith("api/"):
                found = app.image(path)
                if found is None:
                    return self.send(404, "text/plain", b"not found")
                return self.send(200, *found)
            try:
                status, result, extra = app.handle(method, path, q, files)
                body = dict({"status": "success", "result": result}, **extra)
            except (ApiError, KeyError, ValueError) as e:
                status = 201 if method == "POST" else 200
                body = {"status": "error", "error": str(e) if isinstance(e, ApiError) else "参数错误"}
        self.send(status, "application/json; charset=utf-8", json.dumps(body).encode())

    def send(self, status, ctype, data):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


def main():
    port = int(os.environ.get("CARD_STUB_PORT", "18080"))
    if "--port" in sys.argv:
        port = int(sys.argv[sys.argv.index("--port") + 1])
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"), encoding="utf-8") as f:
        seed = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.app = CardServer(seed)
    print("card server stand-in on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
