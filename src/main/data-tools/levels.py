# The 24 levels of /levels.desc (8 a championship: 5 main, 2 bonus, 1 free ride) and the files they
# name. Layout of a record: notes in Game.initializeByData.
import math, struct

HEIGHTMAPS = ["/maps/mud.hm", "/maps/desert.hm", "/maps/winter.hm"]
TILES = ["/maps/mud.tt", "/maps/desert.tt", "/maps/winter.tt"]
OBJECTS = ["/maps/mud.obj", "/maps/desert.obj", "/maps/winter.obj"]
TRACKS = ["/tracks/t%d.trk" % i for i in range(24)]

# (scene, racers, laps, terrain: env index or -1 generated, objects: env index or -1 generated,
#  medal thresholds, AI speed factor /4096)
LEVELS = [
    (0, 4, 2, 0, 0, (0, 0, 0), 3600), (1, 1, 2, 0, 0, (70000, 80000, 95000), 4096),
    (6, 4, 2, 0, 0, (0, 0, 0), 3700), (5, 4, 1, 0, 0, (35000, 40000, 48000), 4096),
    (8, 4, 2, 0, 0, (6, 4, 2), 4096), (7, 1, 3, 0, 0, (30000, 34000, 40000), 4096),
    (2, 1, 2, 0, 0, (70000, 80000, 95000), 4096), (3, 1, 0, -1, -1, (0, 0, 0), 4096),
    (0, 4, 2, 1, 1, (0, 0, 0), 3800), (9, 4, 1, 1, 1, (40000, 46000, 55000), 4096),
    (1, 1, 2, 1, 1, (74000, 84000, 98000), 4096), (6, 4, 2, 1, 1, (0, 0, 0), 3800),
    (0, 4, 3, 1, 1, (0, 0, 0), 3800), (2, 1, 2, 1, 1, (74000, 84000, 98000), 4096),
    (7, 1, 3, 1, 1, (34000, 38000, 45000), 4096), (4, 1, 0, -1, -1, (0, 0, 0), 4096),
    (0, 4, 2, 2, 2, (0, 0, 0), 3800), (5, 4, 1, 2, 2, (48000, 55000, 65000), 4096),
    (1, 1, 2, 2, 2, (84000, 95000, 110000), 4096), (8, 4, 2, 2, 2, (6, 4, 2), 4096),
    (0, 4, 3, 2, 2, (0, 0, 0), 3900), (9, 4, 1, 2, 2, (41000, 47000, 56000), 4096),
    (7, 1, 3, 2, 2, (34000, 38000, 45000), 4096), (3, 1, 0, -1, -1, (0, 0, 0), 4096),
]

# actions: (kind, arg): 0 unlock car arg, 1 unlock level arg, 2 unlock the first locked level
ACTIONS = [(1, i) for i in range(24)] + [(0, 0), (0, 1), (0, 4), (0, 2)]
# the main levels of each championship in the order the menu plays them (GameMenu.stateTable)
ORDER = [[0, 1, 2, 3, 4], [8, 9, 10, 11, 12], [16, 18, 17, 19, 20]]
CAR_AFTER = {1: 24, 4: 25, 9: 26, 12: 27}
# a named heightmap whose tile types come from its slopes, as generated terrain's do
NO_TILES = {14}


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
                           -1 if generated or i in NO_TILES else env, 4096, ai)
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


# the loop each map's roads follow, in cells of the 64-cell map (x, z)
LOOPS = [[(12, 20), (22, 12), (34, 10), (46, 14), (54, 24), (52, 38), (42, 50), (28, 52), (16, 46), (10, 33)],
         [(14, 14), (30, 10), (46, 12), (54, 26), (46, 36), (36, 32), (28, 40), (30, 52), (16, 52), (8, 34)],
         [(10, 12), (26, 8), (40, 14), (52, 10), (56, 28), (48, 42), (52, 54), (34, 56), (22, 46), (10, 40)]]
GENERATED_LOOP = [(32 + round(18 * math.cos(a * math.pi / 5)), 32 + round(18 * math.sin(a * math.pi / 5))) for a in range(10)]
N = 64


def road_distance(loop, x, z):
    best = 99.0
    for i in range(len(loop)):
        (ax, az), (bx, bz) = loop[i], loop[(i + 1) % len(loop)]
        for ox in (-N, 0, N):
            for oz in (-N, 0, N):
                px, pz = x + ox - ax, z + oz - az
                dx, dz = bx - ax, bz - az
                t = max(0.0, min(1.0, (px * dx + pz * dz) / float(dx * dx + dz * dz)))
                best = min(best, math.hypot(px - t * dx, pz - t * dz))
    return best


def terrain(env):
    """Heights (64 x 64 bytes, x the fast index) with the road flattened, and tile types."""
    heights, types = [], []
    for z in range(N):
        for x in range(N):
            hills = 25 * math.sin(2 * math.pi * (2 * x / N + env / 3.0)) * math.sin(4 * math.pi * z / N) \
                + 15 * math.sin(2 * math.pi * 3 * (x + z) / N)
            d = road_distance(LOOPS[env], x, z)
            keep = max(0.0, min(1.0, (d - 2) / 5.0))
            h = 70 + hills * (0.25 + 0.75 * keep)
            heights.append(int(round(h)))
            types.append(0 if d < 2 else 2 if h > 95 else 1)
    return heights, types


def map_file(cells):
    return bytes([N - 1, 0]) + bytes(cells)


def objects(env):
    """Trees off the road, fences and breakable fences along it, props beside it."""
    loop = LOOPS[env]
    trees, fences, breakable, props = [], [], [], []
    for z in range(0, N, 2):
        for x in range(0, N, 2):
            if road_distance(loop, x, z) > 4 and (x * 7 + z * 11 + env) % 5 == 0:
                trees.append((0, x, z))
    for i in range(len(loop)):
        (ax, az), (bx, bz) = loop[i], loop[(i + 1) % len(loop)]
        length = math.hypot(bx - ax, bz - az)
        ux, uz = (bx - ax) / length, (bz - az) / length
        # the far end of a fence steps one cell along the road: one of eight directions
        step = (round(ux), round(uz))
        mode = {(0, 1): 0, (1, 0): 1, (1, 1): 2, (1, -1): 3, (0, -1): 4, (-1, 0): 5, (-1, -1): 6, (-1, 1): 7}.get(step, 1)
        for k in (0.3, 0.5):
            fx, fz = ax + (bx - ax) * k, az + (bz - az) * k
            fences.append((mode, round(fx - uz * 3), round(fz + ux * 3)))
        bx_, bz_ = ax + (bx - ax) * 0.7, az + (bz - az) * 0.7
        breakable.append((mode, round(bx_ + uz * 2), round(bz_ - ux * 2)))
        props.append((0, round(ax + (bx - ax) * 0.6 - uz * 1.5), round(az + (bz - az) * 0.6 + ux * 1.5)))
    out = b""
    for block, records in ((0, trees), (1, fences), (9, breakable), (6 + env % 3, props[0::3]),
                           (6 + (env + 1) % 3, props[1::3]), (6 + (env + 2) % 3, props[2::3])):
        out += struct.pack(">bh", block, len(records))
        for sub, x, z in records:
            out += struct.pack(">Bii", sub, x, z)
    return out


def track(level):
    scene, racers, laps, terrain_, objects_, medals, ai = LEVELS[level]
    loop = LOOPS[terrain_] if terrain_ >= 0 else GENERATED_LOOP
    start = (level * 3) % len(loop)
    nodes = loop[start:] + loop[:start]
    if level % 2:
        nodes = nodes[:1] + nodes[1:][::-1]
    out = struct.pack(">bh", 0, len(nodes))
    for x, z in nodes:
        out += struct.pack(">bii", 0, x, z)
    return out


def write_all(write):
    write("/levels.desc", levels_desc())
    for env in range(3):
        heights, types = terrain(env)
        write(HEIGHTMAPS[env], map_file(heights))
        write(TILES[env], map_file(types))
        write(OBJECTS[env], objects(env))
    for level in range(len(LEVELS)):
        if LEVELS[level][0] not in (3, 4):
            write(TRACKS[level], track(level))
