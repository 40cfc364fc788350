#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: tables, texts, menus, levels and
placeholder media (missing art is a flat colour; sounds are one short note). Run from the project
root: python3 src/main/data-tools/make_data.py"""
import math, os, struct, sys, zlib

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from strings import S, COUNT
import levels

OUT = os.path.join("src", "main", "resources")


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def utf(text):
    # DataOutputStream.writeUTF: u16 length, then modified UTF-8 (no chars outside the BMP here)
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


# /math.raw: asin (2049, 4096 per turn), quarter sine (1025, 4096 = 1.0), sqrt (256, 16*sqrt)
def math_raw():
    asin = [round(math.asin(max(-1.0, min(1.0, (i - 1024) * 4 / 4096))) * 4096 / (2 * math.pi)) for i in range(2049)]
    sin = [round(math.sin(i * 2 * math.pi / 4096) * 4096) for i in range(1025)]
    sqrt = [min(255, int(16 * math.sqrt(i))) for i in range(256)]
    out = struct.pack(">h", len(asin)) + struct.pack(">%dh" % len(asin), *asin)
    out += struct.pack(">h", len(sin)) + struct.pack(">%dh" % len(sin), *sin)
    out += struct.pack(">h", len(sqrt)) + bytes(sqrt)
    write("/math.raw", out)


def languages():
    for lang, name in enumerate(["english", "french", "italian", "german", "spanish"]):
        out = struct.pack(">i", COUNT)
        for i in range(COUNT):
            out += utf(S[i][lang] if i in S else "-")
        write("/%s.raw" % name, out)


# /menu.raw. A menu: (id, mode, return point, left label, right label, key-8 action, param,
# prompt string, item ids). An item: id -> (text, selectable, action, param, level).
NONE = 0xFF
MENUS = [
    (0, 2, 0, NONE, NONE, 3, 0, 2, [0]),                  # about
    (1, 2, 0, NONE, NONE, 0, 0, 2, [1]),                  # after a race: what was unlocked
    (2, 0, 1, NONE, NONE, 3, 0, 31, [2, 4, 6, 8]),        # help pages
    (3, 2, 0, NONE, NONE, 3, 0, 64, [10]),
    (4, 2, 0, NONE, NONE, 3, 0, 65, [12]),
    (5, 2, 0, NONE, NONE, 3, 0, 66, [14]),
    (6, 2, 0, NONE, NONE, 3, 0, 67, [15]),
    (7, 2, 0, NONE, NONE, 3, 0, 2, [16]),                 # unused
    (8, 2, 0, NONE, NONE, 3, 0, 2, [17]),                 # unused
    (9, 0, 0, 1, 0, 3, 0, 37, [5, 24]),                   # exit?
    (10, 0, 0, 1, 0, 3, 0, 38, [11, 25]),                 # more games?
    (11, 0, 0, 1, 0, 3, 0, 46, [7, 26]),                  # reset progress?
    (12, 0, 0, 1, 0, 3, 0, 50, [3, 28]),                  # quit race?
    (13, 0, 0, NONE, NONE, 3, 0, 28, [19, 20, 21, 22, 23, 18]),
    (14, 0, 1, NONE, NONE, 0, 0, 2, [29, 30, 31, 40, 27, 49]),
    (15, 2, 0, NONE, NONE, 3, 0, 2, [65]),                # unused
    (16, 0, 1, NONE, NONE, 3, 0, 55, list(range(32, 40))),
    (17, 0, 1, NONE, NONE, 3, 0, 56, list(range(41, 49))),
    (18, 0, 1, NONE, NONE, 3, 0, 58, list(range(50, 58))),
    (19, 0, 1, NONE, NONE, 3, 0, 30, [62, 63, 60, 59, 61]),
    (20, 0, 1, NONE, NONE, 4, 0, 59, [64, 9, 13, 58, 66]),
    (21, 0, 0, NONE, NONE, 3, 0, 51, [70, 71, 72]),
    (22, 0, 0, NONE, NONE, 0, 0, 41, [75, 76, 77, 78, 74, 73]),
    (23, 0, 0, NONE, NONE, 0, 0, 3, [81, 80]),
    (24, 2, 0, NONE, NONE, 3, 0, 2, [79]),                # storage warning
    (25, 2, 0, NONE, NONE, 3, 0, 2, [67]),                # unused
    (26, 0, 0, NONE, NONE, 3, 0, 53, list(range(100, 105))),
]
ITEMS = {
    0: (54, 1, 0, 0), 1: (10, 1, 1, 14),
    2: (64, 1, 1, 3), 4: (65, 1, 1, 4), 6: (66, 1, 1, 5), 8: (67, 1, 1, 6),
    10: (68, 1, 3, 0), 12: (69, 1, 3, 0), 14: (70, 1, 3, 0), 15: (71, 1, 3, 0),
    5: (35, 1, 0, 0), 24: (36, 1, 3, 0), 11: (35, 1, 0, 0), 25: (36, 1, 3, 0),
    7: (35, 1, 3, 0), 26: (36, 1, 3, 0), 3: (35, 1, 0, 0), 28: (36, 1, 3, 0),
    19: (23, 1, 0, 0), 20: (24, 1, 0, 0), 21: (25, 1, 0, 0), 22: (26, 1, 0, 0), 23: (27, 1, 0, 0),
    18: (20, 1, 3, 0),
    29: (29, 1, 1, 21), 30: (57, 1, 1, 19), 31: (31, 1, 1, 2), 40: (32, 1, 1, 0),
    27: (33, 1, 1, 10), 49: (34, 1, 1, 9),
    62: (8, 1, 0, 0), 63: (9, 1, 0, 0), 60: (19, 1, 1, 13), 59: (2, 1, 0, 0), 61: (45, 1, 1, 11),
    64: (47, 1, 4, 0), 9: (48, 1, 0, 0), 13: (42, 1, 1, 2), 58: (30, 1, 1, 19), 66: (49, 1, 1, 12),
    70: (55, 1, 1, 16), 71: (56, 1, 1, 17), 72: (58, 1, 1, 18),
    75: (3, 0, 0, 0), 76: (4, 0, 0, 0), 77: (5, 0, 0, 0), 78: (6, 0, 0, 0), 74: (2, 0, 0, 0),
    73: (60, 1, 1, 14),
    81: (35, 1, 0, 0), 80: (36, 1, 0, 0), 79: (62, 1, 3, 0),
}


def menu_raw():
    out = bytes([len(MENUS)])
    for (mid, mode, ret, left, right, act, param, prompt, items) in MENUS:
        body = bytes([mode, ret, left, right, act, param]) + struct.pack(">h", prompt) + bytes(items)
        out += bytes([len(body) + 1, mid]) + body
    level_of = {}
    for g, first in enumerate([32, 41, 50]):
        for k in range(8):
            level_of[first + k] = g * 8 + k
    for i in range(106):
        if i in level_of:
            text, sel, act, param = (154 + level_of[i], 1, 1, 26)
        elif 100 <= i <= 104:
            text, sel, act, param = (150, 1, 0, 0)
        else:
            text, sel, act, param = ITEMS.get(i, (2, 0, 0, 0))
        rec = bytes([i]) + struct.pack(">h", text) + bytes([sel, 1, 0, level_of.get(i, NONE), act, param])
        out += bytes([len(rec)]) + rec
    write("/menu.raw", out)


# /data.bin: entries in file order, each (dims, type, rows, cols, values)
def data_bin():
    props = [[15, 25, 25, 15, 24, 15],       # model type 0: crates and barrels
             [22, 23, 22, 23, 17, 18],       # model type 1: hay bales, snow barriers
             [21, 16, 21, 19, 21, 20]]       # model type 2: tyres, logs, barriers
    uv = [[(r % 4) * 64, (r // 4) * 48, 60, 44] for r in range(18)]
    objects = [[0] * 11 for _ in range(31)]
    # radius, bounces before breaking up (0: on the first hit), debris uv row, debris count, -, -,
    # side/up/forward drag (4096 = 1.0), tumble axes (0 x, 1 y, 2 z, 3 all), drawn sunk
    for mesh, radius, bounces, debris, count, tumble in ((15, 600, 1, 12, 6, 3), (24, 600, 2, 12, 6, 3),
                                                          (25, 600, 2, 12, 6, 3), (22, 700, 1, 13, 8, 0),
                                                          (23, 700, 1, 13, 8, 0), (21, 500, 3, 14, 4, 2),
                                                          (16, 700, 0, 13, 6, 1), (17, 800, 3, 12, 5, 1),
                                                          (18, 800, 3, 12, 5, 1), (19, 800, 3, 12, 5, 1),
                                                          (20, 800, 3, 12, 5, 1)):
        objects[mesh] = [radius, bounces, debris, count, 0, 0, 1200, 600, 1600, tumble, 1]
    trees = [[6, 13, 8], [7, 14, 9]]
    # ground tiles (ParticleConfig.draw): 3 types x 15 transitions, 16 x 16 texels each, the u, v
    # of the corners (x, z), (x + 1, z), (x + 1, z + 1), (x, z + 1)
    ground = [[u, v, u + 15, v, u + 15, v + 15, u, v + 15] for u, v in ((t % 15 * 16, 128 + t // 15 * 16) for t in range(45))]
    entries = [(2, "b", props), (2, "h", uv), (2, "i", ground), (2, "h", objects), (1, "b", [[1, 0, 0]]), (2, "h", trees)]
    counts = {"i": 0, "h": 0, "b": 0}
    body = b""
    for dims, kind, rows in entries:
        counts[kind] += 1
        body += struct.pack(">bibb", dims, 0, 0, ord(kind))
        if dims == 2:
            body += struct.pack(">h", len(rows))
        body += struct.pack(">h", len(rows[0]))
        for row in rows:
            body += struct.pack(">%d%s" % (len(row), kind), *row)
    write("/data.bin", struct.pack(">hhh", counts["i"], counts["h"], counts["b"]) + body)


def png(path, w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    write(path, b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# placeholder images: (path, width, height, colour) in ResourcePaths.imagePaths order and /3d/master
IMAGES = [("/gui/arrow_up.png", 11, 6, (255, 255, 255)), ("/gui/arrow_down.png", 11, 6, (255, 255, 255)),
          ("/win/medal_gold.png", 24, 24, (230, 190, 40)), ("/win/medal_silver.png", 24, 24, (190, 190, 200)),
          ("/win/medal_bronze.png", 24, 24, (170, 100, 40)), ("/gui/icon_ok.png", 16, 16, (60, 200, 60)),
          ("/gui/icon_cancel.png", 16, 16, (200, 60, 60)), ("/gui/icon_back.png", 16, 16, (200, 160, 60)),
          ("/hud/hud.png", 90, 90, (40, 40, 40)), ("/gui/font_game_enabled.png", 208, 180, (255, 255, 255)),
          ("/gui/font_game_disabled.png", 208, 180, (120, 120, 120)), ("/iplay.png", 120, 60, (90, 90, 90)),
          ("/sellaza.png", 120, 60, (200, 40, 40)), ("/splash.png", 200, 150, (230, 120, 20)),
          ("/splashLS.png", 150, 200, (230, 120, 20)),
          ("/mudland_front_bg.png", 128, 40, (80, 110, 50)), ("/mudland_back_bg.png", 128, 64, (110, 130, 150)),
          ("/desert_front_bg.png", 128, 40, (200, 150, 80)), ("/desert_back_bg.png", 128, 64, (170, 110, 70)),
          ("/winter_front_bg.png", 128, 40, (220, 230, 240)), ("/winter_back_bg.png", 128, 64, (150, 170, 200)),
          ("/menu_tiles.png", 16, 100, (60, 40, 20)), ("/flatout_logo.png", 120, 36, (240, 160, 30)),
          ("/gui/icon_pause.png", 16, 16, (200, 200, 200)), ("/gui/icon_quest.png", 16, 16, (200, 200, 60)),
          ("/hud/hud_countdown.png", 64, 256, (250, 200, 0)), ("/hud/hud_nitro.png", 90, 270, (40, 120, 220)),
          ("/hud/hud_digits.png", 8, 120, (255, 255, 255)), ("/hud/hud_minimap_frame.png", 63, 64, (30, 30, 30)),
          ("/hud/hud_top_left.png", 60, 20, (30, 30, 30)), ("/hud/hud_top_center.png", 100, 20, (30, 30, 30)),
          ("/hud/hud_top_right.png", 60, 20, (30, 30, 30)), ("/3d/master.png", 256, 256, (128, 128, 128))]

MESHES = ["bullit", "camino", "compact", "sting", "woody", "objGate", "objTree", "objTree2", "objTreeSnow",
          "objTreeSnow2", "objSilo", "objFenceMesh", "objSigns", "objRottenTree", "objRottenTree2", "objCrate",
          "objLog", "objBarrierSnow", "objBarrierSnow2", "objBarrier", "objBarrier2", "objTires", "objHaybale",
          "objHaybale2", "objBarrelSnow", "objBarrel", "objWheelLeft", "objWheelRight", "objArrow", "objGarage",
          "objGarageInterior"]

SOUNDS = [("/level lost v1.mid", 48), ("/level start v2.mid", 60), ("/level won v2.mid", 72),
          ("/menu select v1.mid", 67), ("/menu v1.mid", 64), ("/new lap v2.mid", 69),
          ("/nitro boost v2.mid", 76), ("/silent.mid", None)]


def midi(path, note):
    events = b"\x00\xff\x51\x03\x07\xa1\x20"                      # tempo 500000 us per beat
    if note is not None:
        events += bytes([0, 0x90, note, 100, 0x60, 0x80, note, 0])  # one beat of one note
    else:
        events += bytes([0x60, 0xff, 0x01, 0])                     # silence: an empty text event
    events += b"\x00\xff\x2f\x00"
    write(path, b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(events)) + events)


def main():
    math_raw()
    languages()
    menu_raw()
    data_bin()
    for path, w, h, rgb in IMAGES:
        png(path, w, h, rgb)
    for name in MESHES:
        write("/3d/%s.m3g" % name, b"\xabJSR184\xbb\r\n\x1a\n")  # file identifier only
    for path, note in SOUNDS:
        midi(path, note)
    levels.write_all(write)


if __name__ == "__main__":
    main()
