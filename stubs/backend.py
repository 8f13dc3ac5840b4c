#!/usr/bin/env python3
"""Stand-in for the app's backend (its PHP scripts) and for Google's geocoder, neither of which can
be had here. It is not the real service: a small working replacement for tests and local runs.

    python3 stubs/backend.py PORT

It serves the paths the app posts to (get_user_log_in.php, forget_my_password.php, create_user.php,
create_user_event.php, get_all_user_events.php, get_ads.php), /maps/api/geocode/json (address= or
latlng=, from the small table of places below) and the images under stubs/images. Users, incidents
and ads live in an in-memory SQLite database, seeded at start; answers are computed from it.
"""
import json
import math
import sqlite3
import sys
import urllib.parse
from datetime import datetime
from http.server import BaseHTTPRequestHandler, HTTPServer
from pathlib import Path

IMAGES = Path(__file__).resolve().parent / "images"
EVENT_FIELDS = ["id_user", "id_category", "locality_user_event", "sublocality_user_event",
                "neighborhood_user_event", "country_user_event", "city_user_event", "comment_user_event",
                "has_picture_user_event", "url_picture_user_event", "location_type_user_event",
                "longitude_user_event", "latitude_user_event"]

db = sqlite3.connect(":memory:")
db.row_factory = sqlite3.Row
db.executescript("""
CREATE TABLE user (id_user INTEGER PRIMARY KEY, name_user TEXT, phone_user TEXT, city_user TEXT,
                   email_user TEXT UNIQUE, password_user TEXT, created_at TEXT);
CREATE TABLE ads (id_ads INTEGER PRIMARY KEY, link_ads TEXT, image_ads TEXT, interval_ads INTEGER,
                  start_ads TEXT, end_ads TEXT);
CREATE TABLE user_event (id_user_event INTEGER PRIMARY KEY, id_user TEXT, id_category TEXT,
                         locality_user_event TEXT, sublocality_user_event TEXT, neighborhood_user_event TEXT,
                         country_user_event TEXT, city_user_event TEXT, comment_user_event TEXT,
                         has_picture_user_event TEXT, url_picture_user_event TEXT,
                         location_type_user_event TEXT, longitude_user_event TEXT, latitude_user_event TEXT,
                         time_user_event TEXT);
INSERT INTO user VALUES (1, 'Ana Pérez', '3001234567', 'Bogotá', 'ana@example.com', 'clave1234', '2014-03-01 10:00:00');
INSERT INTO ads VALUES (1, 'https://www.example.com/seguros', 'ad1.png', 5, '2014-01-01 00:00:00', '2099-12-31 23:59:59');
INSERT INTO ads VALUES (2, 'https://www.example.org/alarmas', 'ad2.png', 3, '2014-01-01 00:00:00', '2099-12-31 23:59:59');
INSERT INTO user_event VALUES (1, '1', '6', 'Bogotá', 'Chapinero', 'Chapinero Alto', 'Colombia', 'Bogotá D.C.',
    'Se llevaron un carro parqueado', '0', NULL, 'APPROXIMATE', '-74.0590', '4.6480', '2014-05-02 21:15:00');
INSERT INTO user_event VALUES (2, '1', '2', 'Bogotá', 'Usaquén', 'Santa Bárbara', 'Colombia', 'Bogotá D.C.',
    'Robo en una tienda', '1', '/images/incident1.png', 'APPROXIMATE', '-74.0330', '4.6960', '2014-05-03 09:40:00');
""")

# Places the geocoder knows: (neighborhood, sublocality, latitude, longitude); all in one city.
CITY = {"locality": "Bogotá", "administrative_area_level_1": "Bogotá D.C.", "country": "Colombia",
        "lat": 4.6097, "lng": -74.0817}
PLACES = [("Chapinero Alto", "Chapinero", 4.6480, -74.0590),
          ("Santa Bárbara", "Usaquén", 4.6960, -74.0330),
          ("La Soledad", "Teusaquillo", 4.6340, -74.0720),
          ("La Candelaria", "La Candelaria", 4.5970, -74.0720)]
NEAR_KM = 3.0


def now():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def component(name, *types):
    return {"long_name": name, "short_name": name, "types": list(types) + ["political"]}


def box(lat, lng, d):
    return {"northeast": {"lat": lat + d, "lng": lng + d}, "southwest": {"lat": lat - d, "lng": lng - d}}


def geocode_result(place):
    """A result in Google's shape: the city itself for None, else one of PLACES."""
    city = [component(CITY["locality"], "locality"),
            component(CITY["administrative_area_level_1"], "administrative_area_level_1"),
            component(CITY["country"], "country")]
    if place is None:
        parts, lat, lng, types = city, CITY["lat"], CITY["lng"], ["locality", "political"]
        geometry = {"location_type": "APPROXIMATE", "viewport": box(lat, lng, 0.2), "bounds": box(lat, lng, 0.2)}
    else:
        neighborhood, sublocality, lat, lng = place
        parts = [component(neighborhood, "neighborhood"), component(sublocality, "sublocality")] + city
        types = ["neighborhood", "political"]
        geometry = {"location_type": "APPROXIMATE", "viewport": box(lat, lng, 0.01)}
    geometry["location"] = {"lat": lat, "lng": lng}
    return {"address_components": parts, "geometry": geometry, "types": types,
            "formatted_address": ", ".join(p["long_name"] for p in parts)}


def distance_km(lat1, lng1, lat2, lng2):
    x = math.radians(lng2 - lng1) * math.cos(math.radians((lat1 + lat2) / 2))
    return 6371 * math.hypot(x, math.radians(lat2 - lat1))


def geocode(query):
    if "latlng" in query:
        lat, lng = (float(v) for v in query["latlng"].split(","))
        near = sorted((distance_km(lat, lng, p[2], p[3]), p) for p in PLACES)
        results = [geocode_result(p) for d, p in near[:1] if d <= NEAR_KM]
    else:
        wanted = query.get("address", "").strip().lower()
        results = [r for r in map(geocode_result, [None] + PLACES)
                   if wanted and wanted in r["formatted_address"].lower()]
    return {"status": "OK" if results else "ZERO_RESULTS", "results": results}


def create_user(form):
    fields = ["name_user", "phone_user", "city_user", "email_user", "password_user"]
    if not all(form.get(f) for f in fields):
        return {"success": 0, "message": "Faltan campos"}
    if db.execute("SELECT 1 FROM user WHERE email_user = ?", (form["email_user"],)).fetchone():
        return {"success": 2, "message": "El correo ya está registrado"}
    db.execute("INSERT INTO user (name_user, phone_user, city_user, email_user, password_user, created_at)"
               " VALUES (?, ?, ?, ?, ?, ?)", [form[f] for f in fields] + [now()])
    return {"success": 1, "message": "Usuario creado"}


def log_in(form):
    row = db.execute("SELECT id_user, name_user, phone_user, email_user, city_user, created_at FROM user"
                     " WHERE email_user = ? AND password_user = ?",
                     (form.get("email_user"), form.get("password_user"))).fetchone()
    if row is None:
        return {"success": 0, "message": "Usuario o contraseña incorrectos"}
    return {"success": 1, "user": [{k: str(row[k]) for k in row.keys()}]}


def forget_my_password(form):
    row = db.execute("SELECT name_user, password_user FROM user WHERE email_user = ?",
                     (form.get("email_user"),)).fetchone()
    if row is None:
        return {"success": 0}
    print(f"Correo para {form['email_user']}: Hola {row['name_user']}, tu contraseña es {row['password_user']}",
          flush=True)
    return {"success": 1}


def get_ads(form, host):
    rows = db.execute("SELECT link_ads, image_ads, interval_ads FROM ads WHERE start_ads <= ? AND end_ads >= ?"
                      " ORDER BY id_ads", (form.get("current_time"), form.get("current_time"))).fetchall()
    if not rows:
        return {"success": 0}
    return {"success": 1, "ads": [{"link_ads": r["link_ads"], "image_link_ads": f"http://{host}/images/{r['image_ads']}",
                                   "interval_ads": str(r["interval_ads"])} for r in rows]}


def create_user_event(form):
    if not form.get("id_user") or not form.get("id_category"):
        return {"success": 0, "message": "Faltan campos"}
    db.execute(f"INSERT INTO user_event ({', '.join(EVENT_FIELDS)}, time_user_event)"
               f" VALUES ({', '.join('?' * (len(EVENT_FIELDS) + 1))})",
               [form.get(f) or None for f in EVENT_FIELDS] + [now()])
    return {"success": 1, "message": "Incidente creado"}


def get_all_user_events(form, host):
    # The app sends SQL clauses, under the names GetAllUserEvents gives them.
    sql = "SELECT * FROM user_event"
    for key, clause in [("where_clause", " WHERE "), ("group_by_clause", " GROUP BY "),
                        ("order_by_clause_clause", " ORDER BY "), ("limit_clause", " LIMIT ")]:
        if form.get(key):
            sql += clause + form[key]
    try:
        rows = [dict(r) for r in db.execute(sql)]
    except sqlite3.Error as e:
        return {"success": 0, "message": str(e)}
    for r in rows:
        if (r["url_picture_user_event"] or "").startswith("/"):
            r["url_picture_user_event"] = f"http://{host}{r['url_picture_user_event']}"
    return {"success": 1, "user_events": rows} if rows else {"success": 0, "message": "No hay incidentes"}


SCRIPTS = {"/get_user_log_in.php": log_in, "/forget_my_password.php": forget_my_password,
           "/create_user.php": create_user, "/create_user_event.php": create_user_event,
           "/get_ads.php": get_ads, "/get_all_user_events.php": get_all_user_events}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body, kind="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_request(self, form):
        url = urllib.parse.urlsplit(self.path)
        form.update({k: v[-1] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()})
        if url.path == "/maps/api/geocode/json":
            return self.answer(200, json.dumps(geocode(form)).encode())
        if url.path.startswith("/images/"):
            image = IMAGES / Path(url.path).name
            if image.is_file():
                return self.answer(200, image.read_bytes(), "image/png")
        script = SCRIPTS.get(url.path)
        if script is None:
            return self.answer(404, b"not found", "text/plain")
        host = self.headers.get("Host", f"127.0.0.1:{self.server.server_port}")
        result = script(form, host) if script in (get_ads, get_all_user_events) else script(form)
        db.commit()
        self.answer(200, json.dumps(result).encode())

    def do_GET(self):
        self.handle_request({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        self.handle_request({k: v[-1] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()})


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
