#!/usr/bin/env python3
"""Stand-in for the program's online services, on this machine (there is no real server here):
the sign-in/subscription service, the language-pack download, the Forge (listing, item zips,
previews, thumbnails, download counter, uploads) and extension repositories. It serves files from
a data folder plus the few routes the program calls.

Start:  python3 stubs/server/server.py [--port 8765] [--data stubs/server/data]

Point the program at it in the workspace prefs file (key=value lines): the keys of Session.URL_BASE
and Session.URL_LANG, and of Session.URL_FORGE and URL_FORGE_STATIC (see Session.java for the key
names), set to http://127.0.0.1:8765/, .../language/, .../forge/ and .../forge/, plus
  prefs.repositories.enabled=true
  extension.repositories=http://127.0.0.1:8765/repo/

Routes (everything else is a file under the data folder, e.g. /forge/resources/12.zip,
/forge/thumbs/12.png, /language/en.properties, /repo/repository.xml,
/repo/toolset/<id>/<version>.zip):
  POST /signin/                  form username, password -> key=value lines. Any non-empty username
                                 is signed in as a plain user with no paid plan (plan=none), so the
                                 program's subscription checks stay in force; no username -> signedin=false.
  GET  /forge/api/list/?type=T   the <items> of data/forge/items.xml, only those of type T if given.
  POST /forge/resources/download/  download counter; answers "ok".
  POST /forge/api/upload/        multipart form with a "file" part: stores the zip as
                                 data/forge/resources/<new id>.zip (its <id>.xml renamed to
                                 <new id>.xml), adds an <item> to items.xml,
                                 answers "id=<new id>".
"""
import argparse
import email.parser
import io
import os
import re
import urllib.parse
import xml.etree.ElementTree as ET
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = None


def items_file():
    return os.path.join(DATA, "forge", "items.xml")


def load_items():
    if not os.path.exists(items_file()):
        return ET.ElementTree(ET.Element("items"))
    return ET.parse(items_file())


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, ctype="text/plain; charset=utf-8"):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path.rstrip("/") == "/forge/api/list":
            kind = urllib.parse.parse_qs(url.query).get("type", [""])[0]
            root = ET.Element("items")
            for item in load_items().getroot().iter("item"):
                if not kind or item.get("type") == kind:
                    root.append(item)
            return self.answer(200, ET.tostring(root, encoding="utf-8"), "text/xml")
        path = os.path.normpath(os.path.join(DATA, urllib.parse.unquote(url.path).lstrip("/")))
        if not path.startswith(os.path.abspath(DATA)) or not os.path.isfile(path):
            return self.answer(404, "not found")
        with open(path, "rb") as f:
            self.answer(200, f.read(), "application/octet-stream")

    def do_POST(self):
        path = urllib.parse.urlsplit(self.path).path.rstrip("/")
        if path == "/signin":
            form = urllib.parse.parse_qs(self.body().decode("utf-8"))
            user = form.get("username", [""])[0].strip()
            if user:
                return self.answer(200, "signedin=true\ngroup=3\nplan=none\nhadplan=false\nmessage=Signed in as %s\n" % user)
            return self.answer(200, "signedin=false\nplan=none\nhadplan=false\nmessage=Not signed in\n")
        if path == "/forge/resources/download":
            self.body()
            return self.answer(200, "ok")
        if path == "/forge/api/upload":
            return self.upload()
        self.answer(404, "not found")

    def upload(self):
        raw = b"Content-Type: " + self.headers.get("Content-Type", "").encode() + b"\r\n\r\n" + self.body()
        fields, data = {}, None
        for part in email.parser.BytesParser().parsebytes(raw).get_payload() or []:
            name = part.get_param("name", header="content-disposition")
            if name == "file":
                data = part.get_payload(decode=True)
            elif name:
                fields[name] = part.get_payload(decode=True).decode("utf-8", "replace")
        if not data:
            return self.answer(400, "no file")
        tree = load_items()
        new_id = max([int(i.get("id")) for i in tree.getroot().iter("item")] + [0]) + 1
        os.makedirs(os.path.join(DATA, "forge", "resources"), exist_ok=True)
        # The Forge keeps a resource under its own ID: the <local id>.xml inside becomes <new id>.xml.
        with zipfile.ZipFile(io.BytesIO(data)) as src, \
                zipfile.ZipFile(os.path.join(DATA, "forge", "resources", "%d.zip" % new_id), "w") as dst:
            for entry in src.infolist():
                name = "%d.xml" % new_id if re.fullmatch(r"\d+\.xml", entry.filename) else entry.filename
                dst.writestr(name, src.read(entry))
        ET.SubElement(tree.getroot(), "item", id=str(new_id), type=fields.get("type", ""),
                      name=fields.get("name", ""), author=fields.get("username", ""),
                      description=fields.get("description", ""),
                      dependencies=fields.get("dependencies", ""), metadata="", playable="false")
        tree.write(items_file(), encoding="utf-8")
        self.answer(200, "id=%d" % new_id)


def main():
    global DATA
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8765)
    p.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data"))
    a = p.parse_args()
    DATA = os.path.abspath(a.data)
    print("Serving %s on http://127.0.0.1:%d/" % (DATA, a.port), flush=True)
    ThreadingHTTPServer(("127.0.0.1", a.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
