# The 24 levels of /levels.desc (8 a championship: 5 main, 2 bonus, 1 free ride) and the files they
# name. Layout of a record: notes in Game.initializeByData.
import struct

HEIGHTMAPS = ["/maps/mud.hm", "/maps/desert.hm", "/maps/winter.hm"]
TILES = ["/maps/mud.tt", "/maps/desert.tt", "/maps/winter.tt"]
OBJECTS = ["/maps/mud.obj", "/maps/desert.obj", "/maps/winter.obj"]
TRACKS = ["/tracks/t%d.trk" % i for i in range(24)]

# (scene, racers, laps, terrain: env index or -1 generated, objects: env index or -1 generated,
#  medal thresholds, AI speed factor /4096)
LEVELS = [
    (0, 4, 2, 0, 0, (0, 0, 0), 3700), (1, 1, 2, 0, 0, (70000, 80000, 95000), 4096),
    (6, 4, 2, 0, 0, (0, 0, 0), 3900), (5, 4, 1, 0, 0, (60000, 70000, 85000), 4096),
    (8, 4, 2, 0, 0, (6, 4, 2), 4096), (7, 1, 3, 0, 0, (30000, 34000, 40000), 4096),
    (2, 1, 2, -1, -1, (70000, 80000, 95000), 4096), (3, 1, 0, -1, -1, (0, 0, 0), 4096),
    (0, 4, 2, 1, 1, (0, 0, 0), 4000), (9, 4, 1, 1, 1, (50000, 60000, 75000), 4096),
    (1, 1, 2, 1, 1, (70000, 80000, 95000), 4096), (6, 4, 2, 1, 1, (0, 0, 0), 4100),
    (0, 4, 3, 1, 1, (0, 0, 0), 4200), (2, 1, 2, -1, -1, (70000, 80000, 95000), 4096),
    (7, 1, 3, -1, 1, (30000, 34000, 40000), 4096), (4, 1, 0, -1, -1, (0, 0, 0), 4096),
    (0, 4, 2, 2, 2, (0, 0, 0), 4200), (5, 4, 1, 2, 2, (60000, 70000, 85000), 4096),
    (1, 1, 2, 2, 2, (70000, 80000, 95000), 4096), (8, 4, 2, 2, 2, (6, 4, 2), 4096),
    (0, 4, 3, 2, 2, (0, 0, 0), 4400), (9, 4, 1, -1, 2, (50000, 60000, 75000), 4096),
    (7, 1, 3, -1, -1, (30000, 34000, 40000), 4096), (3, 1, 0, -1, -1, (0, 0, 0), 4096),
]

# actions: (kind, arg): 0 unlock car arg, 1 unlock level arg, 2 unlock the first locked level
ACTIONS = [(1, i) for i in range(24)] + [(0, 0), (0, 1), (0, 4), (0, 2)]
# the main levels of each championship in the order the menu plays them (GameMenu.stateTable)
ORDER = [[0, 1, 2, 3, 4], [8, 9, 10, 11, 12], [16, 18, 17, 19, 20]]
CAR_AFTER = {1: 24, 4: 25, 9: 26, 12: 27}


def actions_of(level):
    acts = []
    for g, order in enumerate(ORDER):
        if level in order:
            k = order.index(level)
            if k + 1 < len(order):
                acts.append(order[k + 1])
            else:
                acts.append(g * 8 + 7)                 # the free ride of this championship
                if g < 2:
                    acts.append(ORDER[g + 1][0])       # and the next championship
    if level in CAR_AFTER:
        acts.append(CAR_AFTER[level])
    return (acts + [-1] * 4)[:4]


def levels_desc():
    out = b""
    for table in (HEIGHTMAPS, TILES, OBJECTS, TRACKS):
        out += bytes([len(table)])
        for name in table:
            data = name.encode("utf-8")
            out += struct.pack(">H", len(data)) + data
    out += struct.pack(">i", len(LEVELS))
    for i, (scene, racers, laps, terrain, objects, medals, ai) in enumerate(LEVELS):
        env = i // 8
        generated = terrain < 0
        out += struct.pack(">bbiibbHH", terrain, 64 if generated else 0, 4096, 1000 + i * 77, env,
                           -1 if generated else env, 4096, ai)
        out += struct.pack(">Bbbb", 0, 0, 0, 0)
        out += struct.pack(">bibbbbbh", objects, 500 + i * 31, -1 if scene in (3, 4) else i, scene, racers,
                           0, laps, 154 + i)
        out += struct.pack(">iii", *medals)
        out += struct.pack(">4b", *actions_of(i))
        out += struct.pack(">bbbhb4bB", 1 if i == 0 else 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    out += struct.pack(">i", len(ACTIONS))
    for kind, arg in ACTIONS:
        out += struct.pack(">bb", kind, arg)
    return out


def write_all(write):
    write("/levels.desc", levels_desc())
