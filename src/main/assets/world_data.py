#!/usr/bin/env python3
"""Builds world_data.sqlite3 (beside this script), the reverse geocoding data of
de.obberix.calvin.DefaultReverseGeocoder: a small hand-made list of places (city, country,
state, optional region and island) with approximate coordinates. Run: python3 world_data.py"""
import os
import sqlite3

# name, latitude, longitude, country (admin level 2), state (admin level 4), region, island
PLACES = [
    ("Berlin", 52.520, 13.405, "Germany", "Berlin", None, None),
    ("Hamburg", 53.551, 9.994, "Germany", "Hamburg", None, None),
    ("Munich", 48.137, 11.575, "Germany", "Bavaria", None, None),
    ("Garmisch-Partenkirchen", 47.492, 11.096, "Germany", "Bavaria", "Alps", None),
    ("Cologne", 50.938, 6.960, "Germany", "North Rhine-Westphalia", None, None),
    ("Frankfurt am Main", 50.110, 8.682, "Germany", "Hesse", None, None),
    ("Stuttgart", 48.776, 9.183, "Germany", "Baden-Württemberg", None, None),
    ("Dresden", 51.050, 13.738, "Germany", "Saxony", None, None),
    ("Hanover", 52.376, 9.732, "Germany", "Lower Saxony", None, None),
    ("Oldenburg", 53.144, 8.214, "Germany", "Lower Saxony", None, None),
    ("Bremen", 53.079, 8.802, "Germany", "Bremen", None, None),
    ("Westerland", 54.907, 8.303, "Germany", "Schleswig-Holstein", "North Frisia", "Sylt"),
    ("Bergen auf Rügen", 54.417, 13.433, "Germany", "Mecklenburg-Vorpommern", None, "Rügen"),
    ("Vienna", 48.208, 16.373, "Austria", "Vienna", None, None),
    ("Innsbruck", 47.269, 11.404, "Austria", "Tyrol", "Alps", None),
    ("Zurich", 47.377, 8.541, "Switzerland", "Zurich", None, None),
    ("Zermatt", 46.020, 7.749, "Switzerland", "Valais", "Alps", None),
    ("Amsterdam", 52.368, 4.904, "Netherlands", "North Holland", None, None),
    ("Brussels", 50.850, 4.352, "Belgium", "Brussels", None, None),
    ("Paris", 48.857, 2.352, "France", "Île-de-France", None, None),
    ("Nice", 43.710, 7.262, "France", "Provence-Alpes-Côte d'Azur", "Côte d'Azur", None),
    ("Ajaccio", 41.919, 8.739, "France", "Corsica", None, "Corsica"),
    ("London", 51.507, -0.128, "United Kingdom", "England", None, None),
    ("Edinburgh", 55.953, -3.188, "United Kingdom", "Scotland", None, None),
    ("Dublin", 53.350, -6.260, "Ireland", "Leinster", None, None),
    ("Copenhagen", 55.676, 12.568, "Denmark", "Capital Region", None, "Zealand"),
    ("Stockholm", 59.329, 18.069, "Sweden", "Stockholm County", None, None),
    ("Oslo", 59.914, 10.752, "Norway", "Oslo", None, None),
    ("Warsaw", 52.230, 21.012, "Poland", "Masovia", None, None),
    ("Prague", 50.076, 14.438, "Czechia", "Prague", None, None),
    ("Budapest", 47.498, 19.040, "Hungary", "Budapest", None, None),
    ("Rome", 41.903, 12.496, "Italy", "Lazio", None, None),
    ("Florence", 43.770, 11.256, "Italy", "Tuscany", "Tuscany", None),
    ("Venice", 45.441, 12.316, "Italy", "Veneto", None, None),
    ("Milan", 45.464, 9.190, "Italy", "Lombardy", None, None),
    ("Naples", 40.852, 14.268, "Italy", "Campania", None, None),
    ("Palermo", 38.116, 13.361, "Italy", "Sicily", None, "Sicily"),
    ("Madrid", 40.417, -3.704, "Spain", "Community of Madrid", None, None),
    ("Barcelona", 41.385, 2.173, "Spain", "Catalonia", None, None),
    ("Palma", 39.570, 2.650, "Spain", "Balearic Islands", None, "Mallorca"),
    ("Santa Cruz de Tenerife", 28.464, -16.252, "Spain", "Canary Islands", None, "Tenerife"),
    ("Lisbon", 38.722, -9.139, "Portugal", "Lisbon", None, None),
    ("Athens", 37.984, 23.728, "Greece", "Attica", None, None),
    ("Heraklion", 35.339, 25.144, "Greece", "Crete", None, "Crete"),
    ("Istanbul", 41.008, 28.978, "Turkey", "Istanbul", None, None),
    ("Cairo", 30.044, 31.236, "Egypt", "Cairo", None, None),
    ("Cape Town", -33.925, 18.424, "South Africa", "Western Cape", None, None),
    ("Dubai", 25.205, 55.271, "United Arab Emirates", "Dubai", None, None),
    ("New Delhi", 28.614, 77.209, "India", "Delhi", None, None),
    ("Bangkok", 13.756, 100.502, "Thailand", "Bangkok", None, None),
    ("Singapore", 1.352, 103.820, "Singapore", "Singapore", None, "Singapore"),
    ("Tokyo", 35.676, 139.650, "Japan", "Tokyo", None, "Honshu"),
    ("Sydney", -33.869, 151.209, "Australia", "New South Wales", None, None),
    ("New York", 40.713, -74.006, "United States", "New York", None, None),
    ("San Francisco", 37.775, -122.419, "United States", "California", None, None),
    ("Honolulu", 21.307, -157.858, "United States", "Hawaii", None, "Oahu"),
    ("Toronto", 43.653, -79.383, "Canada", "Ontario", None, None),
    ("Mexico City", 19.433, -99.133, "Mexico", "Mexico City", None, None),
    ("Rio de Janeiro", -22.907, -43.173, "Brazil", "Rio de Janeiro", None, None),
    ("Buenos Aires", -34.604, -58.382, "Argentina", "Buenos Aires", None, None),
]


def build(path):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript("""
        CREATE TABLE admin_levels (id INTEGER PRIMARY KEY, name_admin_2 TEXT, name_admin_4 TEXT);
        CREATE TABLE regions (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
        CREATE TABLE islands (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
        CREATE TABLE domiciles (id INTEGER PRIMARY KEY, name TEXT NOT NULL,
            latitude REAL NOT NULL, longitude REAL NOT NULL,
            id_admin INTEGER REFERENCES admin_levels(id),
            id_region INTEGER REFERENCES regions(id),
            id_island INTEGER REFERENCES islands(id));
        CREATE INDEX domiciles_lat_lon ON domiciles (latitude, longitude);
    """)

    def key(table, columns, values):
        where = " AND ".join(c + " IS ?" for c in columns)
        row = db.execute("SELECT id FROM %s WHERE %s" % (table, where), values).fetchone()
        if row:
            return row[0]
        cur = db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(columns), ", ".join("?" * len(columns))), values)
        return cur.lastrowid

    for name, lat, lon, country, state, region, island in PLACES:
        id_admin = key("admin_levels", ("name_admin_2", "name_admin_4"), (country, state))
        id_region = key("regions", ("name",), (region,)) if region else None
        id_island = key("islands", ("name",), (island,)) if island else None
        db.execute("INSERT INTO domiciles (name, latitude, longitude, id_admin, id_region, id_island) VALUES (?, ?, ?, ?, ?, ?)",
                   (name, lat, lon, id_admin, id_region, id_island))
    db.commit()
    db.execute("VACUUM")
    db.close()


if __name__ == "__main__":
    build(os.path.join(os.path.dirname(os.path.abspath(__file__)), "world_data.sqlite3"))
