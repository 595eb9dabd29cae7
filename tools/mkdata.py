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
    44: (48, 16, (255, 200, 0), 'bubble, 3 frames; coins'), 45: (4, 2, (160, 160, 160), 'bar left (a rim above the meter)'),
    46: (8, 2, (120, 120, 120), 'bar middle'), 47: (4, 2, (160, 160, 160), 'bar right'),
    49: (64, 16, (255, 0, 64), 'heart, 4 frames'), 50: (48, 16, (0, 128, 255), 'weapons / ammo, 3 frames'),
    52: (48, 16, (255, 255, 255), 'scroll arrows, 3 frames'), 53: (10, 18, (255, 215, 0), 'menu cursor; coin icon'),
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
    s[0] = action_stage([guard(200, 200, 320, 200), guard(320, 300, 200, 300)],
                        [(CHEST, 380, 380, None), (CHEST, 100, 220, None)])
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


# the texts of each language, entry i at index i (read by GameScreen2 and GameCanvas2)
TEXTS = {
  'en': [
    'Long ago, the Sphinx sealed this tomb and its treasure. Now you step inside. Guards still walk the halls. Clear each hall, find the way down and face the Sphinx.',
    'The deeper halls are darker, and the guards here are stronger. Stay alert and keep your weapons ready.',
    'The air grows hot. The lair of the Sphinx is near. Gather your strength for the last fight.',
    'The Sphinx falls and the tomb trembles. You run into the daylight with all three rewards in your bag. You return home rich, and your name is honoured in every village along the Nile. Well done!',
    'The Sphinx falls and the tomb trembles. You escape into the daylight, alive but empty-handed. The treasure of the tomb stays buried. Perhaps one day you will return to claim it.',
    'You found coins! Collect them: every 25 coins earn you a reward.',
    'First reward! A golden scarab is yours.',
    'Second reward! A jewelled ring is yours.',
    "Third and last reward! The pharaoh's crown is yours.",
    '',
    'Defeat every guard in this hall, then the door opens. Press 1 to strike and 3 to shoot.',
    'Take fire from the burning torch and light every torch to open the gate. Fire burns out, so take more.',
    'Break the chests. One of them hides the key that opens the door.',
    'Take frost from the ice stone and freeze every ice block to open the gate.',
    'Turn on every floor switch to open the gate.',
    'Guards roam these halls. Find the portal that leads on.',
    'Step on the switches in the right order. One wrong step resets them all.',
    'The last guard hall. Defeat all the guards.',
    'Some switches flip others. Turn them all on.',
    'Destroy the three targets, then beat the Sphinx. Beware of its beam and the falling fire. Then an exit opens.',
    '',
    'New game',
    'Continue',
    'Sound on',
    'More',
    'Exit',
    '',
    'Pause',
    'Quit',
    'Help',
    'Guide',
    'About',
    '',
    'Sound off',
    'Select',
    'Menu',
    'Back',
    'Exit',
    'Options',
    'Sound',
    'Exit',
    'Pause',
    'Next',
    'Continue',
    'Quit',
    'Do you really want to quit?',
    'A saved game exists. Start a new game anyway?',
    'Yes',
    'No',
    'Mission',
    'Game over',
    '# continues left',
    '# continue left',
    'No continues left',
    'Loading',
    'Help',
    'Arrows or 2/4/6/8:',
    'move along the diagonals',
    '1: strike',
    'Enter or 3: shoot the',
    'nearest enemy',
    'ahead of you',
    '5: change weapon',
    '3 weapons, each with',
    'its own ammo',
    '5 also selects in menus',
    '# (right soft key):',
    'pause menu, next page',
    '* (left soft key):',
    'quit or go back',
    'Hearts: your health',
    'Number at top right:',
    'your coins',
    '',
    '',
    '',
    '',
    'Guide',
    'Guards patrol and lunge',
    'at you. Struck guards',
    'are pushed back.',
    'Defeated guards leave',
    'coins. Chests leave',
    'ammo or a heart.',
    'Walk over items to take',
    'them.',
    'Every 25 coins bring a',
    'reward, three in all.',
    'Doors open when the',
    "hall's task is done.",
    'Touch the burning torch',
    'to carry fire and light',
    'the other torches.',
    'Touch the ice stone to',
    'carry frost and freeze',
    'the ice blocks.',
    'The meter shows how long',
    'it lasts.',
    'Step on floor switches',
    'to turn them on.',
    'Moving platforms carry',
    'you. Pits make you fall.',
    'Game over costs a',
    'continue.',
    'The game saves at each',
    'new hall.',
    'The Sphinx: keep away',
    'from its beam!',
    'Good luck!',
    '',
    'About',
    'Sphinx: an isometric action and puzzle game.',
    'Made for 176x208 phones (MIDP 2.0).',
    'A hero explores an ancient tomb and faces the Sphinx.',
    'The art in this version is placeholder art.',
    'Runs in MicroEmulator.',
    'Thanks for playing!',
    'May the gods guide you.',
    '----------',
  ],
  'fr': [
    'Il y a longtemps, le Sphinx a scellé ce tombeau et son trésor. Vous y entrez enfin. Des gardes arpentent encore les salles. Videz chaque salle, trouvez le chemin et affrontez le Sphinx.',
    'Les salles profondes sont plus sombres et les gardes y sont plus forts. Restez vigilant, armes prêtes.',
    "L'air devient brûlant. L'antre du Sphinx est proche. Rassemblez vos forces pour le dernier combat.",
    "Le Sphinx s'effondre et le tombeau tremble. Vous courez vers la lumière avec les trois récompenses dans votre sac. Vous rentrez riche, et votre nom est honoré dans chaque village du Nil. Bravo !",
    "Le Sphinx s'effondre et le tombeau tremble. Vous fuyez vers la lumière, vivant mais les mains vides. Le trésor du tombeau reste enfoui. Un jour, peut-être, vous reviendrez le chercher.",
    'Des pièces ! Ramassez-les : toutes les 25 pièces vous valent une récompense.',
    "Première récompense ! Un scarabée d'or est à vous.",
    'Deuxième récompense ! Une bague ornée de joyaux est à vous.',
    'Troisième et dernière récompense ! La couronne du pharaon est à vous.',
    '',
    "Battez tous les gardes de cette salle et la porte s'ouvrira. Touche 1 pour frapper, 3 pour tirer.",
    "Prenez le feu de la torche allumée et allumez toutes les torches pour ouvrir la grille. Le feu s'éteint : reprenez-en.",
    "Brisez les coffres. L'un d'eux cache la clé qui ouvre la porte.",
    'Prenez le givre de la pierre de glace et gelez tous les blocs de glace pour ouvrir la grille.',
    'Activez toutes les dalles du sol pour ouvrir la grille.',
    'Des gardes rôdent ici. Trouvez le portail qui mène plus loin.',
    'Marchez sur les dalles dans le bon ordre. Un faux pas les remet toutes à zéro.',
    'La dernière salle des gardes. Battez-les tous.',
    "Certaines dalles en inversent d'autres. Activez-les toutes.",
    "Détruisez les trois cibles, puis battez le Sphinx. Gare à son rayon et au feu qui tombe. Une sortie s'ouvrira ensuite.",
    '',
    'Nouveau jeu',
    'Continuer',
    'Son activé',
    'Plus',
    'Quitter',
    '',
    'Pause',
    'Abandonner',
    'Aide',
    'Guide',
    'À propos',
    '',
    'Son coupé',
    'Choisir',
    'Menu',
    'Retour',
    'Quitter',
    'Options',
    'Son',
    'Quitter',
    'Pause',
    'Suite',
    'Continuer',
    'Quitter',
    'Voulez-vous vraiment quitter ?',
    'Une partie est sauvegardée. Commencer une nouvelle partie quand même ?',
    'Oui',
    'Non',
    'Mission',
    'Partie terminée',
    '# crédits restants',
    '# crédit restant',
    'Aucun crédit restant',
    'Chargement',
    'Aide',
    'Flèches ou 2/4/6/8 :',
    'avancer en diagonale',
    '1 : frapper',
    'Entrée ou 3 : tirer sur',
    "l'ennemi le plus proche",
    'devant vous',
    "5 : changer d'arme",
    '3 armes, chacune avec',
    'ses propres munitions',
    '5 valide dans les menus',
    '# (touche droite) :',
    'pause, page suivante',
    '* (touche gauche) :',
    'quitter ou revenir',
    'Coeurs : votre santé',
    'En haut à droite :',
    'vos pièces',
    '',
    '',
    '',
    '',
    'Guide',
    'Les gardes patrouillent',
    'et foncent sur vous.',
    'Frappés, ils reculent.',
    'Vaincus, ils laissent',
    'des pièces. Les coffres',
    'donnent des munitions',
    'ou un coeur.',
    'Marchez sur les objets',
    'pour les ramasser.',
    '25 pièces = 1 récompense',
    '(trois en tout).',
    "Les portes s'ouvrent",
    'une fois la tâche faite.',
    'Touchez la torche en feu',
    'pour porter le feu et',
    'allumer les torches.',
    'Touchez la pierre de',
    'glace pour porter le',
    'givre, et gelez les',
    'blocs de glace.',
    'Jauge : temps restant.',
    'Marchez sur les dalles',
    'pour les activer.',
    'Les plateformes mobiles',
    'vous transportent.',
    'Attention aux trous !',
    'Perdre coûte un crédit.',
    'Le jeu sauvegarde à',
    'chaque salle.',
    'Le Sphinx : évitez son',
    'rayon !',
    '',
    'À propos',
    "Sphinx : un jeu d'action et de réflexion en vue isométrique.",
    'Conçu pour les téléphones 176x208 (MIDP 2.0).',
    'Un héros explore un tombeau antique et affronte le Sphinx.',
    'Les graphismes de cette version sont provisoires.',
    'Fonctionne dans MicroEmulator.',
    "Merci d'avoir joué !",
    'Que les dieux vous guident.',
    '----------',
  ],
  'it': [
    'Tanto tempo fa la Sfinge sigillò questa tomba e il suo tesoro. Ora tu vi entri. Le guardie vegliano ancora sulle sale. Libera ogni sala, trova la via e affronta la Sfinge.',
    "Le sale più profonde sono più buie e le guardie qui sono più forti. Resta all'erta e tieni pronte le armi.",
    "L'aria si fa rovente. La tana della Sfinge è vicina. Raccogli le forze per l'ultima battaglia.",
    'La Sfinge cade e la tomba trema. Corri verso la luce con tutti e tre i premi nella sacca. Torni a casa ricco e il tuo nome è onorato in ogni villaggio lungo il Nilo. Ben fatto!',
    'La Sfinge cade e la tomba trema. Fuggi verso la luce, vivo ma a mani vuote. Il tesoro della tomba resta sepolto. Forse un giorno tornerai a prenderlo.',
    'Hai trovato delle monete! Raccoglile: ogni 25 monete ricevi un premio.',
    "Primo premio! Uno scarabeo d'oro è tuo.",
    'Secondo premio! Un anello tempestato di gemme è tuo.',
    'Terzo e ultimo premio! La corona del faraone è tua.',
    '',
    'Sconfiggi tutte le guardie di questa sala e la porta si aprirà. Premi 1 per colpire e 3 per sparare.',
    'Prendi il fuoco dalla torcia accesa e accendi tutte le torce per aprire il cancello. Il fuoco si spegne: prendine altro.',
    'Rompi i forzieri. Uno di essi nasconde la chiave che apre la porta.',
    'Prendi il gelo dalla pietra di ghiaccio e congela tutti i blocchi di ghiaccio per aprire il cancello.',
    'Attiva tutti gli interruttori a terra per aprire il cancello.',
    'Qui si aggirano le guardie. Trova il portale che conduce oltre.',
    "Sali sugli interruttori nell'ordine giusto. Un passo sbagliato li azzera tutti.",
    "L'ultima sala delle guardie. Sconfiggile tutte.",
    'Alcuni interruttori ne invertono altri. Attivali tutti.',
    "Distruggi i tre bersagli, poi sconfiggi la Sfinge. Attento al suo raggio e al fuoco che cade. Poi si aprirà un'uscita.",
    '',
    'Nuova partita',
    'Continua',
    'Audio attivo',
    'Altro',
    'Esci',
    '',
    'Pausa',
    'Abbandona',
    'Aiuto',
    'Guida',
    'Info',
    '',
    'Audio spento',
    'Scegli',
    'Menu',
    'Indietro',
    'Esci',
    'Opzioni',
    'Audio',
    'Esci',
    'Pausa',
    'Avanti',
    'Continua',
    'Esci',
    'Vuoi davvero uscire?',
    "C'è una partita salvata. Iniziare comunque una nuova partita?",
    'Sì',
    'No',
    'Missione',
    'Fine partita',
    '# tentativi rimasti',
    '# tentativo rimasto',
    'Tentativi esauriti',
    'Caricamento',
    'Aiuto',
    'Frecce o 2/4/6/8:',
    'muovi in diagonale',
    '1: colpisci',
    'Invio o 3: spara al',
    'nemico più vicino',
    'davanti a te',
    '5: cambia arma',
    '3 armi, ognuna con le',
    'sue munizioni',
    '5 sceglie anche nei menu',
    '# (tasto destro):',
    'pausa, pagina seguente',
    '* (tasto sinistro):',
    'esci o torna indietro',
    'Cuori: la tua salute',
    'Numero in alto a destra:',
    'le tue monete',
    '',
    '',
    '',
    '',
    'Guida',
    'Le guardie pattugliano',
    'e si lanciano su di te.',
    'Se colpite, arretrano.',
    'Le guardie sconfitte',
    'lasciano monete.',
    'I forzieri lasciano',
    'munizioni o un cuore.',
    'Cammina sugli oggetti',
    'per raccoglierli.',
    '25 monete = 1 premio',
    '(tre in tutto).',
    'Le porte si aprono',
    'a prova completata.',
    'Tocca la torcia accesa',
    'per prendere il fuoco e',
    'accendi le torce.',
    'Tocca la pietra di',
    'ghiaccio per prendere il',
    'gelo e congela i blocchi',
    'di ghiaccio.',
    "L'indicatore mostra la",
    'durata.',
    'Sali sugli interruttori',
    'per attivarli.',
    'Le piattaforme mobili',
    'ti trasportano.',
    'Attento alle buche!',
    'Ogni sconfitta costa',
    'un tentativo.',
    'Salvataggio a ogni sala.',
    'Sfinge: evita il raggio!',
    '',
    'Info',
    "Sphinx: un gioco d'azione e rompicapo in visuale isometrica.",
    'Creato per telefoni 176x208 (MIDP 2.0).',
    "Un eroe esplora un'antica tomba e affronta la Sfinge.",
    'La grafica di questa versione è provvisoria.',
    'Funziona in MicroEmulator.',
    'Grazie per aver giocato!',
    'Che gli dei ti guidino.',
    '----------',
  ],
  'de': [
    'Vor langer Zeit versiegelte die Sphinx dieses Grab und seinen Schatz. Nun trittst du ein. Noch immer gehen Wachen durch die Hallen. Säubere jede Halle, finde den Weg hinab und stelle dich der Sphinx.',
    'Die tieferen Hallen sind dunkler, und die Wachen hier sind stärker. Bleib wachsam und halte deine Waffen bereit.',
    'Die Luft wird glühend heiß. Das Versteck der Sphinx ist nah. Sammle deine Kräfte für den letzten Kampf.',
    'Die Sphinx fällt, und das Grab erbebt. Du rennst ins Tageslicht, alle drei Belohnungen in deiner Tasche. Reich kehrst du heim, und in jedem Dorf am Nil wird dein Name geehrt. Gut gemacht!',
    'Die Sphinx fällt, und das Grab erbebt. Du entkommst ins Tageslicht, lebend, aber mit leeren Händen. Der Schatz des Grabes bleibt verborgen. Vielleicht kehrst du eines Tages zurück, um ihn zu holen.',
    'Du hast Münzen gefunden! Sammle sie: Alle 25 Münzen bringen dir eine Belohnung.',
    'Erste Belohnung! Ein goldener Skarabäus gehört dir.',
    'Zweite Belohnung! Ein Ring voller Juwelen gehört dir.',
    'Dritte und letzte Belohnung! Die Krone des Pharaos gehört dir.',
    '',
    'Besiege alle Wachen in dieser Halle, dann öffnet sich die Tür. Mit 1 schlägst du, mit 3 schießt du.',
    'Hol dir Feuer von der brennenden Fackel und entzünde alle Fackeln, um das Tor zu öffnen. Feuer erlischt, hol dann neues.',
    'Zerschlage die Truhen. Eine davon verbirgt den Schlüssel zur Tür.',
    'Hol dir Frost vom Eisstein und friere alle Eisblöcke ein, um das Tor zu öffnen.',
    'Schalte alle Bodenschalter ein, um das Tor zu öffnen.',
    'Hier streifen Wachen umher. Finde das Portal, das weiterführt.',
    'Betritt die Schalter in der richtigen Reihenfolge. Ein falscher Schritt setzt alle zurück.',
    'Die letzte Halle der Wachen. Besiege sie alle.',
    'Manche Schalter legen andere um. Schalte alle ein.',
    'Zerstöre die drei Ziele und besiege die Sphinx. Hüte dich vor ihrem Strahl und dem fallenden Feuer. Dann öffnet sich ein Ausgang.',
    '',
    'Neues Spiel',
    'Fortsetzen',
    'Ton an',
    'Mehr',
    'Beenden',
    '',
    'Pause',
    'Aufgeben',
    'Hilfe',
    'Anleitung',
    'Info',
    '',
    'Ton aus',
    'Wählen',
    'Menü',
    'Zurück',
    'Beenden',
    'Optionen',
    'Ton',
    'Beenden',
    'Pause',
    'Weiter',
    'Fortsetzen',
    'Beenden',
    'Wirklich beenden?',
    'Es gibt einen Spielstand. Trotzdem ein neues Spiel beginnen?',
    'Ja',
    'Nein',
    'Mission',
    'Spiel vorbei',
    '# Fortsetzungen übrig',
    '# Fortsetzung übrig',
    'Keine Fortsetzung mehr',
    'Lädt...',
    'Hilfe',
    'Pfeile oder 2/4/6/8:',
    'diagonal bewegen',
    '1: zuschlagen',
    'Enter oder 3: auf den',
    'nächsten Gegner vor dir',
    'schießen',
    '5: Waffe wechseln',
    '3 Waffen, jede mit',
    'eigener Munition',
    '5 wählt auch in Menüs',
    '# (rechte Softtaste):',
    'Pausemenü, nächste Seite',
    '* (linke Softtaste):',
    'beenden oder zurück',
    'Herzen: deine Gesundheit',
    'Zahl oben rechts:',
    'deine Münzen',
    '',
    '',
    '',
    '',
    'Anleitung',
    'Wachen patrouillieren',
    'und greifen dich an.',
    'Treffer stoßen Wachen',
    'zurück. Besiegte lassen',
    'Münzen fallen.',
    'Truhen enthalten',
    'Munition oder ein Herz.',
    'Lauf über Gegenstände,',
    'um sie aufzuheben.',
    '25 Münzen = 1 Belohnung',
    '(drei insgesamt).',
    'Türen öffnen sich, wenn',
    'die Aufgabe erfüllt ist.',
    'Berühre die brennende',
    'Fackel für Feuer und',
    'entzünde die Fackeln.',
    'Berühre den Eisstein für',
    'Frost und friere die',
    'Eisblöcke ein.',
    'Die Anzeige zeigt, wie',
    'lange es anhält.',
    'Betritt Bodenschalter,',
    'um sie einzuschalten.',
    'Bewegliche Plattformen',
    'tragen dich mit.',
    'Vorsicht vor Gruben!',
    'Jedes Spielende kostet',
    'eine Fortsetzung.',
    'Der Spielstand wird in',
    'jeder Halle gespeichert.',
    'Meide den Sphinx-Strahl!',
    '',
    'Info',
    'Sphinx: ein isometrisches Action- und Rätselspiel.',
    'Entwickelt für Handys mit 176x208 Pixeln (MIDP 2.0).',
    'Ein Held erforscht ein altes Grab und stellt sich der Sphinx.',
    'Die Grafiken dieser Version sind nur Platzhalter.',
    'Läuft im MicroEmulator.',
    'Danke fürs Spielen!',
    'Mögen die Götter dich leiten.',
    '----------',
  ],
  'es': [
    'Hace mucho tiempo, la Esfinge selló esta tumba y su tesoro. Ahora tú entras. Los guardias aún recorren sus salas. Despeja cada sala, halla el camino y enfréntate a la Esfinge.',
    'Las salas más profundas son más oscuras y los guardias aquí son más fuertes. Mantente alerta y ten tus armas listas.',
    'El aire arde. La guarida de la Esfinge está cerca. Reúne tus fuerzas para la batalla final.',
    'La Esfinge cae y la tumba tiembla. Corres hacia la luz con las tres recompensas en tu bolsa. Vuelves a casa rico, y tu nombre es honrado en cada aldea a orillas del Nilo. ¡Bien hecho!',
    'La Esfinge cae y la tumba tiembla. Escapas hacia la luz, vivo pero con las manos vacías. El tesoro de la tumba sigue enterrado. Quizá algún día vuelvas a buscarlo.',
    '¡Has encontrado monedas! Recógelas: cada 25 monedas te dan una recompensa.',
    '¡Primera recompensa! Un escarabajo de oro es tuyo.',
    '¡Segunda recompensa! Un anillo con joyas es tuyo.',
    '¡Tercera y última recompensa! La corona del faraón es tuya.',
    '',
    'Derrota a todos los guardias de esta sala y la puerta se abrirá. Pulsa 1 para golpear y 3 para disparar.',
    'Toma fuego de la antorcha encendida y enciende todas las antorchas para abrir la reja. El fuego se apaga: toma más.',
    'Rompe los cofres. Uno de ellos esconde la llave que abre la puerta.',
    'Toma escarcha de la piedra de hielo y congela todos los bloques de hielo para abrir la reja.',
    'Activa todos los interruptores del suelo para abrir la reja.',
    'Aquí merodean guardias. Encuentra el portal que lleva más allá.',
    'Pisa los interruptores en el orden correcto. Un paso en falso los reinicia todos.',
    'La última sala de guardias. Derrótalos a todos.',
    'Algunos interruptores cambian otros. Actívalos todos.',
    'Destruye los tres blancos y derrota a la Esfinge. Cuidado con su rayo y el fuego que cae. Después se abrirá una salida.',
    '',
    'Nueva partida',
    'Continuar',
    'Sonido activo',
    'Más',
    'Salir',
    '',
    'Pausa',
    'Abandonar',
    'Ayuda',
    'Guía',
    'Acerca de',
    '',
    'Sonido apagado',
    'Elegir',
    'Menú',
    'Atrás',
    'Salir',
    'Opciones',
    'Sonido',
    'Salir',
    'Pausa',
    'Siguiente',
    'Continuar',
    'Salir',
    '¿Seguro que quieres salir?',
    'Hay una partida guardada. ¿Empezar una nueva de todos modos?',
    'Sí',
    'No',
    'Misión',
    'Fin de la partida',
    '# créditos restantes',
    '# crédito restante',
    'Sin créditos',
    'Cargando',
    'Ayuda',
    'Flechas o 2/4/6/8:',
    'mover en diagonal',
    '1: golpear',
    'Intro o 3: disparar al',
    'enemigo más cercano',
    'que tengas delante',
    '5: cambiar de arma',
    '3 armas, cada una con',
    'su propia munición',
    '5 elige en los menús',
    '# (tecla derecha):',
    'pausa, página siguiente',
    '* (tecla izquierda):',
    'salir o volver',
    'Corazones: tu salud',
    'Arriba a la derecha:',
    'tus monedas',
    '',
    '',
    '',
    '',
    'Guía',
    'Los guardias patrullan y',
    'se lanzan contra ti.',
    'Golpeados, retroceden.',
    'Vencidos, dejan monedas.',
    'Los cofres dan munición',
    'o un corazón.',
    'Pasa sobre los objetos',
    'para recogerlos.',
    '25 monedas: 1 recompensa',
    '(tres en total).',
    'Las puertas se abren al',
    'cumplir la tarea.',
    'Toca la antorcha que',
    'arde para llevar fuego',
    'y enciende las demás.',
    'Toca la piedra de hielo',
    'para llevar escarcha y',
    'congela los bloques de',
    'hielo.',
    'El indicador muestra',
    'cuánto dura.',
    'Pisa los interruptores',
    'para activarlos.',
    'Las plataformas móviles',
    'te llevan.',
    '¡Cuidado con los pozos!',
    'Perder gasta un crédito.',
    'El juego se guarda en',
    'cada sala.',
    'Esfinge: ¡evita su rayo!',
    '¡Suerte!',
    '',
    'Acerca de',
    'Sphinx: un juego de acción y puzles con vista isométrica.',
    'Creado para móviles de 176x208 (MIDP 2.0).',
    'Un héroe explora una tumba antigua y se enfrenta a la Esfinge.',
    'Los gráficos de esta versión son provisionales.',
    'Funciona en MicroEmulator.',
    '¡Gracias por jugar!',
    'Que los dioses te guíen.',
    '----------',
  ],
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    write_art()
    write_sounds()
    write_common()
    write_texts()
    write_stages()
