#!/usr/bin/env python3
"""Writes every data file of Sphinx under src/main/resources: data-common.bin, the five
language files, the placeholder art (flat single-colour PNGs sized for their frame grids),
the minimal MIDI files and the stage files tNN.bin, oNN.bin and pNN.bin.
Run from the project root: python3 tools/mkdata.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def short(v):
    return struct.pack('>h', v)


def shorts(*vs):
    return b''.join(short(v) for v in vs)


# ---------------------------------------------------------------- art
def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    row = b'\0' + bytes(rgb) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


# resource index: (width, height, colour, what it is); the width holds all frames of the grid
ART = {
    0: (8, 8, (255, 255, 255), 'font 0'), 1: (8, 8, (200, 200, 200), 'font 1'),
    2: (96, 48, (255, 215, 0), 'first intro page'), 3: (64, 48, (120, 90, 60), 'second intro page; puzzle gate'),
    4: (128, 16, (150, 110, 40), 'banner, 2 frames of 64x16'), 5: (24, 32, (255, 120, 0), 'torch'),
    6: (32, 32, (140, 220, 255), 'ice block and ice stone'), 7: (32, 48, (90, 60, 30), 'door (exit)'),
    10: (64, 16, (200, 200, 0), 'floor switch, 2 frames'), 15: (24, 24, (110, 110, 110), 'defeated guard'),
    16: (16, 16, (70, 70, 90), 'wall decoration'), 17: (288, 32, (0, 160, 0), 'hero A, 12 frames'),
    18: (288, 32, (0, 200, 0), 'hero, 12 frames'), 19: (512, 32, (80, 255, 80), 'hero striking, 16 frames'),
    20: (96, 32, (220, 0, 0), 'guard, 4 frames'), 21: (96, 32, (255, 80, 80), 'guard lunging, 4 frames'),
    27: (24, 24, (160, 82, 45), 'chest / target'), 29: (16, 16, (255, 0, 255), 'key item'),
    30: (96, 48, (230, 190, 80), 'the Sphinx, 2 frames'), 31: (64, 32, (20, 20, 20), 'pit'),
    41: (64, 32, (130, 130, 160), 'moving platform; menu badge'), 43: (48, 16, (255, 255, 0), 'indicator, 3 frames'),
    44: (48, 16, (255, 200, 0), 'bubble, 3 frames; coins'), 45: (4, 9, (160, 160, 160), 'bar left'),
    46: (8, 9, (120, 120, 120), 'bar middle'), 47: (4, 9, (160, 160, 160), 'bar right'),
    49: (64, 16, (255, 0, 64), 'heart, 4 frames'), 50: (48, 16, (0, 128, 255), 'weapons / ammo, 3 frames'),
    52: (48, 16, (255, 255, 255), 'scroll arrows, 3 frames'), 53: (10, 10, (255, 215, 0), 'cursor, coin'),
    55: (192, 16, (255, 255, 160), 'projectile, 12 frames'),
}
SHEETS = {'B.png': (64, 256, (194, 160, 90)), 'B2.png': (64, 256, (120, 110, 130)), 'B3.png': (64, 256, (170, 120, 80))}


def write_art():
    for i in range(57):
        w, h, rgb, _ = ART.get(i, (8, 8, (128, 128, 128), 'unused'))
        put('%02d.png' % i, png(w, h, rgb))
    for name, (w, h, rgb) in SHEETS.items():
        put(name, png(w, h, rgb))


def midi(note):
    track = bytes([0, 0x90, note, 64, 96, 0x80, note, 0, 0, 0xff, 0x2f, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def write_sounds():
    for name, note in (('menu', 60), ('hit', 40), ('kill', 72), ('fall', 30)):
        put(name + '.mid', midi(note))


# ---------------------------------------------------------------- data-common.bin
def diamond(w, h, hh, dx=0):
    """Bounds of a unit: left, top, right and bottom corner of the diamond at its feet."""
    return [dx, h - hh, dx + w // 2, h - 2 * hh, dx + w, h - hh, dx + w // 2, h]


BOUNDS = {
    3: diamond(64, 48, 12), 5: diamond(24, 32, 6), 6: diamond(32, 32, 8), 7: diamond(32, 48, 8),
    10: diamond(32, 16, 8), 15: diamond(24, 16, 6), 18: diamond(24, 32, 6), 19: diamond(24, 32, 6, 4),
    20: diamond(24, 32, 6), 27: diamond(24, 24, 6), 29: diamond(16, 16, 6), 30: diamond(48, 48, 8),
    31: diamond(64, 32, 16), 41: diamond(64, 32, 16),
}
FLOOR, EDGE, WALL = 1, 2, 12          # tiles: terrain type = tile - 1
TERRAIN = [bytes([0, 0]), bytes([1, 0, 64, 64, 0, 2, 0]), bytes([0, 2])]   # floor, diagonal half wall, wall
LANGUAGES = [('English', 'OK', 'Exit'), ('Français', 'OK', 'Quitter'), ('Italiano', 'OK', 'Esci'),
             ('Deutsch', 'OK', 'Ende'), ('Español', 'OK', 'Salir')]
# stage: mode, first exit target, other exit targets (-2: sealed, a chapter start; 100: the ending)
STAGES = [(0, -2, [1]), (1, 0, [2, 0, 2, 0]), (0, 1, [3]), (1, 2, [4, 2, 4, 2]), (0, -2, [5]),
          (1, 4, [6, 4, 6, 4]), (0, 5, [7]), (1, 6, [8, 6, 8, 6]), (0, -2, [9]), (1, 8, [10, 8, 10, 8]),
          (0, 100, [100, 100, 100])]


def write_common():
    c = bytearray(1937)
    names = b''
    for i in range(57):
        c[2 * i:2 * i + 2] = short(len(names))
        names += b'/%02d.png\0' % i
    c[276:276 + len(names)] = names
    terrain = b''
    starts = []
    for t in TERRAIN:
        starts.append(len(terrain))
        terrain += t
    for t in range(17):
        c[184 + 2 * t:186 + 2 * t] = short(starts[{FLOOR - 1: 0, EDGE - 1: 1}.get(t, 2)])
    c[1060:1060 + len(terrain)] = terrain
    stages = b''
    for sid, (mode, first, others) in enumerate(STAGES):
        c[218 + 2 * sid:220 + 2 * sid] = short(len(stages))
        stages += struct.pack('>7b', sid, mode, sid, sid, sid, first, len(others)) + struct.pack('>%db' % len(others), *others)
    c[1176:1176 + len(stages)] = stages
    rows = b''
    for kind in sorted(BOUNDS):
        rows += struct.pack('>9b', *(BOUNDS[kind] + [kind]))
    rows += struct.pack('>9b', *([0] * 8 + [-1])) * (33 - len(BOUNDS))
    c[762:762 + len(rows)] = rows
    c[0x511:0x514] = bytes([64, 1, 0])    # font 0: proportional, bold, medium
    c[0x5B0:0x5B3] = bytes([64, 0, 8])    # font 1: proportional, plain, small
    labels = b''
    for row, texts in enumerate(LANGUAGES):
        for k, text in enumerate(texts):
            c[244 + 2 * (3 * row + k):246 + 2 * (3 * row + k)] = short(len(labels))
            labels += text.encode('latin-1') + b'\0'
    c[1806:1806 + len(labels)] = labels
    assert len(labels) <= 121 and len(c) == 1937
    put('data-common.bin', bytes(c))


def write_language(code, texts, limit):
    assert len(texts) == 119
    body = b''
    table = b''
    for text in texts:
        table += short(len(body))
        body += text.encode('latin-1') + b'\0'
    data = table + body
    assert len(data) <= limit, (code, len(data), limit)
    put('data-%s.bin' % code, data)


# ---------------------------------------------------------------- stages
DIRS = {3: 1, 5: 1, 6: 1, 7: 1, 10: 2, 16: 1, 18: 12, 20: 4, 27: 1, 30: 2, 31: 1, 41: 1}


def tiles(w, h, edges=()):
    rows = []
    for y in range(h):
        rows.append(bytes(WALL if x in (0, w - 1) or y in (0, h - 1) else (EDGE if (x, y) in edges else FLOOR)
                          for x in range(w)))
    return bytes([1, 0, 0]) + short(0) + bytes([w, h]) + b''.join(rows)


def objects(units):
    """units: list of (resource, x, y, path); a path is None or (loop mode, [(x, y), ...])."""
    kinds = sorted(set(u[0] for u in units))
    paths = [(0, [])] + [u[3] for u in units if u[3]]
    header = 12
    name_table = header
    defs_at = name_table + 2 * len(kinds)
    defs = b''
    offsets = []
    for k in kinds:
        offsets.append(defs_at + len(defs))
        defs += shorts(0, DIRS[k], 0, 0) + b'/%02d.png\0' % k
    path_table = defs_at + len(defs)
    records_at = path_table + 2 * len(paths)
    records = b''
    path_offsets = []
    for loop, points in paths:
        path_offsets.append(records_at + len(records))
        records += shorts(len(points), loop) + b''.join(shorts(x, y) for x, y in points)
    object_table = records_at + len(records)
    units_at = object_table + 2 * len(units)
    body = b''
    pointers = b''
    next_path = 1
    for res, x, y, path in units:
        pointers += short(units_at + len(body))
        index = 0
        if path:
            index = next_path
            next_path += 1
        body += shorts(kinds.index(res), x, y, index)
    data = (shorts(len(kinds), 0, len(units), name_table, path_table, object_table)
            + b''.join(short(o) for o in offsets) + defs + b''.join(short(o) for o in path_offsets)
            + records + pointers + body)
    assert len(data) <= 2000
    return data


def switches(entries):
    """entries: (actor, initial state); no targets, effects or tracks."""
    table_at = 8
    body_at = table_at + 2 * len(entries)
    return (shorts(len(entries), 0, table_at, body_at + 8 * len(entries))
            + b''.join(short(body_at + 8 * i) for i in range(len(entries)))
            + b''.join(shorts(actor, state, 0, 0) for actor, state in entries))


HERO, GUARD, CHEST, DOOR, TORCH, ICE, GATE, SWITCH, PLATFORM, PIT, DECO, SPHINX = 18, 20, 27, 7, 5, 6, 3, 10, 41, 31, 16, 30
BACK_DOOR = (DOOR, 72, 66, None)
NEXT_DOOR = (DOOR, 400, 66, None)


def deco(k):
    """A decoration on the top wall: fills an actor index that a stage's code names."""
    return (DECO, 8 + 24 * (k % 20), 8 + 24 * (k // 20), None)


def guard(x, y, x2, y2):
    return (GUARD, x, y, (1, [(x2, y2)]))


def fill(units, upto):
    """Pads with decorations up to the given actor index (exclusive)."""
    while len(units) < upto:
        units.append(deco(len(units)))
    return units


def action_stage(guards, extra=()):
    return [(HERO, 120, 360, None), BACK_DOOR, NEXT_DOOR] + guards + list(extra)


def stage_units():
    s = {}
    s[0] = action_stage([guard(200, 200, 320, 200), guard(320, 300, 200, 300)], [(CHEST, 380, 380, None)])
    s[2] = action_stage([guard(300, 150, 380, 200)], [(CHEST, 250, 260, None), (CHEST, 380, 400, None)])
    s[4] = action_stage([guard(200, 180, 320, 180), guard(320, 280, 200, 280), guard(260, 380, 380, 380)],
                        [(CHEST, 100, 200, None)])
    s[6] = fill([(HERO, 120, 360, None), BACK_DOOR, guard(200, 200, 320, 200), guard(320, 300, 200, 300),
                 (CHEST, 380, 380, None)], 7) + [NEXT_DOOR]                      # actor 7: the portal
    s[8] = action_stage([guard(200, 180, 320, 180), guard(320, 280, 200, 280), guard(260, 380, 380, 380)],
                        [(CHEST, 100, 200, None)])
    boss = fill([(HERO, 100, 480, None), (CHEST, 100, 120, None), (CHEST, 300, 100, None), (CHEST, 470, 300, None)], 19)
    boss.append((SPHINX, 250, 200, (0, [(350, 200), (350, 300), (250, 300)])))   # actor 19: the Sphinx
    fill(boss, 23)
    boss += [(DOOR, 80, 70, None), (DOOR, 460, 70, None), (DOOR, 80, 400, None), (DOOR, 460, 400, None)]  # 23-26
    s[10] = fill(boss, 29)                                                       # actor 28: hidden
    # puzzle stages: the hero is a switch (state 9); 21 and 22 are hidden in odd stages
    s[1] = fill([(HERO, 120, 380, None), (TORCH, 200, 150, None), (TORCH, 330, 250, None), (GATE, 384, 110, None),
                 BACK_DOOR, NEXT_DOOR, (PIT, 80, 250, None), deco(7), deco(8), (TORCH, 150, 320, None)], 23)
    s[3] = fill([(HERO, 120, 380, None), (ICE, 200, 150, None), (ICE, 330, 250, None), (GATE, 384, 110, None)], 8)
    s[3] = fill(s[3] + [(ICE, 150, 320, None)], 17) + [BACK_DOOR, NEXT_DOOR]     # 8: ice stone; 17: entrance
    s[3] = fill(s[3], 23)
    s[5] = fill([(HERO, 120, 380, None), (SWITCH, 180, 200, None), (SWITCH, 300, 200, None),
                 (SWITCH, 240, 300, None), (GATE, 384, 110, None)], 19) + [BACK_DOOR, NEXT_DOOR]
    s[5] = fill(s[5], 23)
    s[7] = fill([(HERO, 120, 380, None), (GATE, 384, 110, None)], 10)
    s[7] += [(SWITCH, 140, 200, None), (SWITCH, 220, 200, None), (SWITCH, 300, 200, None),
             (SWITCH, 180, 300, None), (SWITCH, 260, 300, None)]                 # 10-14
    s[7] = fill(fill(s[7], 19) + [BACK_DOOR, NEXT_DOOR], 23)
    s[9] = fill([(HERO, 120, 380, None), (GATE, 384, 110, None)], 10)
    s[9] += [(PLATFORM, 100, 180, (1, [(200, 180)])), (SWITCH, 300, 180, None),
             (PLATFORM, 100, 300, (1, [(200, 300)])), (SWITCH, 300, 260, None), (SWITCH, 300, 340, None)]  # 10-14
    s[9] = fill(fill(s[9], 19) + [BACK_DOOR, NEXT_DOOR], 23)
    return s


SWITCHES = {
    1: [(0, 9), (1, 2), (2, 2), (9, 2), (3, 6)],
    3: [(0, 9), (1, 0), (2, 0), (8, 0), (3, 6)],
    5: [(0, 9), (1, 1), (2, 1), (3, 1), (4, 6)],
    7: [(0, 9), (10, 1), (11, 1), (12, 1), (13, 1), (14, 1), (1, 6)],
    9: [(0, 9), (10, 5), (11, 1), (12, 5), (13, 1), (14, 1), (1, 6)],
}


def write_stages():
    for sid, units in stage_units().items():
        size = 9 if sid == 10 else 8
        put('t%02d.bin' % sid, tiles(size, size, [(6, 6)] if sid % 2 == 0 else []))
        put('o%02d.bin' % sid, objects(units))
        if sid in SWITCHES:
            put('p%02d.bin' % sid, switches(SWITCHES[sid]))


def write_texts():
    for code, limit in (('en', 0x10B0), ('fr', 0x1258), ('it', 0x11CB), ('de', 0x128C), ('es', 0x11F8)):
        write_language(code, TEXTS[code], limit)


TEXTS = {code: ['%s %d' % (code, i) for i in range(119)] for code in ('en', 'fr', 'it', 'de', 'es')}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_art()
    write_sounds()
    write_common()
    write_texts()
    write_stages()
