#!/usr/bin/env python3
"""Writes every resource the game opens, in its plainest working form, under src/main/resources.

Run from the project root: python3 tools/make_resources.py
The output is deterministic; the directory is rewritten from scratch. The formats are the ones
the readers in src/main/java/unnamed expect (see the notes in io.md): PNG images, .j10 sprites
(TileMap), tile maps (TileMap2), .wp archives (PackedPngArchive) holding event scripts
(ScriptPlayer), stories (StoryPlayer) and dialogs, tagged UTF-16LE texts (TextRenderer), CSV
tables (BinaryUtil.parseCsv) and MIDI files. /dcn.bin (the SMS codes) is deliberately not written.
"""
import os, shutil, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(path, data):
    p = OUT + path
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


be16 = lambda v: struct.pack('>h', v)
be32 = lambda v: struct.pack('>i', v)
le16 = lambda v: struct.pack('<h', v)


def utf(s):  # Java modified UTF-8 (no NUL or supplementary chars are used here)
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ----------------------------------------------------------------------------------------------
# Images: every PNG is indexed (colour type 3) with a PLTE and a tRNS, so any of them can be
# recoloured by ImageBuilder. A Canvas holds palette indices.

def rgb(h):
    return ((h >> 16) & 255, (h >> 8) & 255, h & 255)


class Canvas:
    def __init__(self, w, h, palette, bg=0):
        # palette: list of 0xRRGGBB or (0xRRGGBB, alpha); index 0 is usually transparent
        self.w, self.h = w, h
        self.pal = [p if isinstance(p, tuple) else (p, 255) for p in palette]
        self.px = [[bg] * w for _ in range(h)]

    def rect(self, x, y, w, h, c):
        for j in range(max(0, y), min(self.h, y + h)):
            for i in range(max(0, x), min(self.w, x + w)):
                self.px[j][i] = c

    def box(self, x, y, w, h, fill, border):  # a flat rectangle with a 1-px border
        self.rect(x, y, w, h, border)
        if w > 2 and h > 2:
            self.rect(x + 1, y + 1, w - 2, h - 2, fill)

    def text(self, s, x, y, c, scale=1):  # tiny 3x5 font: digits, '/', a few letters
        for ch in s:
            rows = FONT.get(ch)
            if rows:
                for j, row in enumerate(rows):
                    for i, bit in enumerate(row):
                        if bit == '#':
                            self.rect(x + i * scale, y + j * scale, scale, scale, c)
            x += 4 * scale

    def png(self):
        raw = b''.join(b'\0' + bytes(r) for r in self.px)
        chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
        plte = b''.join(bytes(rgb(c)) for c, a in self.pal)
        trns = bytes(a for c, a in self.pal)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
                + chunk(b'PLTE', plte) + chunk(b'tRNS', trns) + chunk(b'IDAT', zlib.compress(raw, 9))
                + chunk(b'IEND', b''))


FONT = {  # 3x5 glyphs
    '0': ['###', '#.#', '#.#', '#.#', '###'], '1': ['.#.', '##.', '.#.', '.#.', '###'],
    '2': ['###', '..#', '###', '#..', '###'], '3': ['###', '..#', '.##', '..#', '###'],
    '4': ['#.#', '#.#', '###', '..#', '..#'], '5': ['###', '#..', '###', '..#', '###'],
    '6': ['###', '#..', '###', '#.#', '###'], '7': ['###', '..#', '.#.', '.#.', '.#.'],
    '8': ['###', '#.#', '###', '#.#', '###'], '9': ['###', '#.#', '###', '..#', '###'],
    '/': ['..#', '..#', '.#.', '#..', '#..'], 'x': ['...', '#.#', '.#.', '#.#', '...'],
    '+': ['...', '.#.', '###', '.#.', '...'], '!': ['.#.', '.#.', '.#.', '...', '.#.'],
    '<': ['..#', '.#.', '#..', '.#.', '..#'], '>': ['#..', '.#.', '..#', '.#.', '#..'],
    '^': ['.#.', '#.#', '...', '...', '...'], 'v': ['...', '...', '...', '#.#', '.#.'],
}
TRANSPARENT = (0, 0)
BLACK, WHITE = 0x101010, 0xFFFFFF


def flat(path, w, h, fill, border=None, alpha=255, label=None):
    """A flat image: full-screen backgrounds without border, UI panels/sprites with a border."""
    c = Canvas(w, h, [TRANSPARENT, (fill, alpha), ((border or fill), alpha), WHITE], 1)
    if border is not None:
        c.box(0, 0, w, h, 1, 2)
    if label:
        c.text(label, 3, 3, 3)
    put(path, c.png())


# ----------------------------------------------------------------------------------------------
# .wp archive (PackedPngArchive): no extension table, names carry the whole entry name.

def wp(entries):
    b = bytes([0, 0]) + struct.pack('>H', 0) + struct.pack('>H', len(entries))
    for name, data in entries:
        n = name.encode('latin-1')
        assert len(data) < 65536
        b += bytes([len(n)]) + n + struct.pack('>HHH', 255, len(data), 0)
    b += struct.pack('>H', 0)
    for _, data in entries:
        b += data
    return b


# ----------------------------------------------------------------------------------------------
# Tagged UTF-16LE texts (TextRenderer) and CSV tables (BinaryUtil.parseCsv).

def txt16(s):
    return b'\xff\xfe' + s.encode('utf-16-le')


def tagged(blocks):
    """blocks: {n: text}; written as </Dn>text</Dn> (the form TextRenderer matches)."""
    return txt16(''.join('</D%d>%s</D%d>\r\n' % (n, t, n) for n, t in sorted(blocks.items())))


def csv(rows):
    """UTF-16LE with a BOM, CRLF between rows and no trailing blank line."""
    return txt16('\r\n'.join(','.join(str(c) for c in r) for r in rows))


# ----------------------------------------------------------------------------------------------
# MIDI: format 0, one track, a short phrase.

def midi(notes, program=0):
    ev = bytes([0x00, 0xC0, program])
    for n in notes:
        ev += bytes([0x00, 0x90, n, 80, 0x60, 0x80, n, 0])
    ev += bytes([0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


# ----------------------------------------------------------------------------------------------
# .j10 sprites (TileMap, big-endian). Positions are relative to the anchor (pair 0 = (0,0)): for
# actors that is the middle of the feet. A frame is a list of cells (img, sx, sy, w, h, x, y,
# flip) placed at (x, y); the cell group is stored relative to its top-left corner, because the
# drawing clip is the group's box. Boxes are (type, x, y, w, h): type 0 body, 1 attack, ...

class Sprite:
    def __init__(self, *images):
        self.images = images
        self.pairs, self.pidx = [], {}
        self.groups, self.gidx = [], {}
        self.anims = {}
        self.pair(0, 0)

    def pair(self, x, y):
        if (x, y) not in self.pidx:
            self.pidx[(x, y)] = len(self.pairs)
            self.pairs.append((x, y))
        return self.pidx[(x, y)]

    def frame(self, cells, boxes=(), ticks=1):
        ox, oy = min(c[5] for c in cells), min(c[6] for c in cells)
        g = tuple((c[7] if len(c) > 7 else 0, c[0], self.pair(c[1], c[2]), self.pair(c[3], c[4]),
                   self.pair(c[5] - ox, c[6] - oy)) for c in cells)
        if g not in self.gidx:
            self.gidx[g] = len(self.groups)
            self.groups.append(g)
        bx = [(t, self.pair(x, y), self.pair(w, h)) for t, x, y, w, h in boxes]
        return (ticks, self.pair(ox, oy), self.gidx[g], bx)

    def anim(self, aid, frames):
        self.anims[aid] = frames

    def data(self):
        b = bytes(9) + bytes([len(self.images)])
        for n in self.images:
            b += bytes([len(n)]) + bytes(6) + n.encode('utf-16-be')
        b += be16(len(self.pairs)) + b''.join(be16(x) + be16(y) for x, y in self.pairs)
        b += be16(0) + be16(0)
        b += be16(len(self.groups))
        for g in self.groups:
            b += bytes([len(g)]) + b''.join(bytes([fl, img]) + be16(s) + be16(z) + be16(d) for fl, img, s, z, d in g)
        b += be16(len(self.anims))
        for aid in sorted(self.anims):
            frames = self.anims[aid]
            b += bytes([0]) + be16(aid) + be16(-1) + be16(len(frames))
            for ticks, pos, grp, boxes in frames:
                b += bytes([0, ticks, len(boxes)]) + be16(pos) + be16(grp)
                b += b''.join(bytes([t]) + be16(p) + be16(s) for t, p, s in boxes)
        return b


def mirror_box(b):
    t, x, y, w, h = b
    return (t, -x - w, y, w, h)


# --- the hero (/role/hero.j10 + /role/hero_1.png, recoloured per form) ----------------------
# Palette rows for the forms: color_role_01 (form 1) and _02 (form 2); form 3 uses the PNG as is.
HERO_PAL = [0x000000, BLACK, 0x30A030, 0xD0D0E0, WHITE, 0x383838, 0x585858, 0x787878,
            0x3060FF, 0xFFF0C0, 0xFF70C0, 0xB07030, 0x40C040, 0x40E0E0, 0x906030, 0x402000]
FORM_BODY = {1: 0x3070E0, 2: 0xE04030, 3: 0x30A030}
ITEM_COLORS = [5, 6, 7, 8, 9, 10, 11, 12, 13]  # item types 0..8: carbon x1/x5/x10, achievement carbon, 4 quest items


def hero_palette(form):
    p = list(HERO_PAL)
    p[2] = FORM_BODY[form]
    return p


def make_hero():
    c = Canvas(112, 48, [(HERO_PAL[0], 0)] + HERO_PAL[1:])
    c.box(0, 0, 16, 30, 2, 1)          # body, facing right (eye on the right)
    c.rect(10, 6, 3, 3, 4)
    c.box(16, 0, 24, 6, 3, 1)          # weapon
    c.box(48, 0, 16, 16, 14, 15)       # crate
    c.box(64, 0, 30, 12, 2, 1)         # lying body
    for i, col in enumerate(ITEM_COLORS):  # pickup icons
        c.box(i * 12, 32, 12, 12, col, 1)
    put('/role/hero_1.png', c.png())

    s = Sprite('hero_1')
    BODY = (0, -8, -30, 16, 30)

    def pose(left, weapon=False, lying=False, dy=0, box_type=1, atk=True):
        cells, boxes = [], []
        if lying:
            cells.append((0, 64, 0, 30, 12, -15, -12, 1 if left else 0))
        else:
            cells.append((0, 0, 0, 16, 30, -8, -30 + dy, 1 if left else 0))
        boxes.append(BODY)
        if weapon:
            cells.append((0, 16, 0, 24, 6, -32 if left else 8, -22 + dy))
            if atk:
                b = (box_type, 8, -26, 28, 20)
                boxes.append(mirror_box(b) if left else b)
        return cells, boxes

    def seq(left, n, weapon_frames=(), hit_frames=(), lying_from=99, ticks=1, box_type=1, bob=False):
        out = []
        for i in range(n):
            cells, boxes = pose(left, i in weapon_frames, i >= lying_from, -1 if (bob and i % 2) else 0,
                                box_type, i in hit_frames)
            out.append(s.frame(cells, boxes, ticks))
        return out

    def pair(a, n, **kw):  # anim a faces left (alignment 2), a+1 faces right
        s.anim(a, seq(True, n, **kw))
        s.anim(a + 1, seq(False, n, **kw))

    pair(0, 4, ticks=2, bob=True)                       # idle (action 0)
    pair(2, 4, ticks=2, bob=True)                       # idle, long (action 19)
    pair(4, 4, bob=True)                                # walk (action 8)
    pair(6, 6, bob=True)                                # dash (action 1)
    pair(8, 4)                                          # jump (action 3)
    pair(10, 4)                                         # fall/land (action 7)
    s.anim(12, seq(False, 4))                           # climb (actions 9, 10): 4 frames (pushTable)
    s.anim(13, seq(False, 4))                           # up a ledge (action 11)
    s.anim(35, seq(False, 4))                           # down a ledge (action 11)
    pair(14, 4)                                         # jump, phase 2
    pair(16, 4)                                         # action 4
    pair(18, 6, lying_from=3, ticks=2)                  # hurt (5) and death (27)
    hits = (1, 5, 9, 13, 18, 19, 20, 25)                # attack combo: 28 frames (action 2)
    pair(20, 28, weapon_frames=(1, 2, 5, 6, 9, 10, 13, 14, 18, 19, 20, 25, 26), hit_frames=hits)
    pair(22, 24, weapon_frames=(6, 7, 12, 13, 18, 19, 22, 23), hit_frames=(6, 12, 18, 23))  # hammer (12)
    pair(24, 3, weapon_frames=(1, 2), hit_frames=(1, 2), box_type=5)                         # rush (13)
    pair(26, 3, weapon_frames=(2,), hit_frames=(2,), box_type=6)                             # action 15
    pair(28, 4)                                         # get up (6)
    pair(30, 4)                                         # push (25)
    for a in (36, 38, 40, 42, 44):                      # jump states 20..24
        pair(a, 4)
    s.anim(46, [s.frame([(0, 48, 0, 16, 16, -8, -16)], [(0, -8, -16, 16, 16)])])        # crate
    pair(47, 24, weapon_frames=(5, 12, 22), hit_frames=(5, 12, 22))                         # finisher (16)
    pair(49, 24, weapon_frames=(5, 12, 22), hit_frames=(5, 12, 22))                         # finisher (17)
    pair(51, 6, weapon_frames=(3,), hit_frames=(3,))                                        # grab (18)
    pair(53, 8, weapon_frames=(3, 5, 6), hit_frames=(3, 5, 6))                              # skills 31/44
    pair(55, 8, weapon_frames=(3, 5, 6), hit_frames=(3, 5, 6))                              # skills 30/43
    pair(57, 8, weapon_frames=(3, 5, 6), hit_frames=(3, 5, 6))                              # skill 32/36
    for i in range(9):                                  # pickups: animation 59 + item type
        s.anim(59 + i, [s.frame([(0, i * 12, 32, 12, 12, -6, -12)], [(0, -6, -12, 12, 12)])])
    s.anim(100, seq(False, 4))                          # action 34
    put('/role/hero.j10', s.data())


# --- enemies, NPCs and other actors (/enemy/<name>.j10 + /enemy/<name>.png) ---------------
ENEMY_PAL = [0x000000, BLACK, 0x808080, WHITE, 0xFF3030, 0xFFE040, 0x000000, 0x000000]


def enemy_palette(fill):
    p = list(ENEMY_PAL)
    p[2] = fill
    return p


def make_actor(name, w, h, fill, kind='enemy'):
    """kind 'enemy': animations 0-23 as MonsterBrain.setAnim uses them (even = facing left);
    'npc': animations 0-3. Every frame has a body box (type 0) of the sprite's size."""
    c = Canvas(w + 12, h + h // 2 + 2, [(0, 0)] + enemy_palette(fill)[1:])
    c.box(0, 0, w, h, 2, 1)
    c.rect(w - 5, 3, 2, 2, 3)                          # eye, on the right
    c.box(w, 0, 12, 6, 4, 1)                           # bite
    c.box(0, h + 1, w, h // 2, 2, 1)                   # lying
    put('/enemy/%s.png' % name, c.png())
    s = Sprite(name)
    body = (0, -(w // 2), -h, w, h)

    def fr(left, dy=0, bite=False, lying=False, extra=()):
        fl = 1 if left else 0
        if lying:
            cells = [(0, 0, h + 1, w, h // 2, -(w // 2), -(h // 2), fl)]
        else:
            cells = [(0, 0, 0, w, h, -(w // 2), -h + dy, fl)]
        boxes = [body] + list(extra)
        if bite:
            cells.append((0, w, 0, 12, 6, -(w // 2) - 10 if left else w // 2 - 2, -h + 4, fl))
            b = (1, w // 2 - 4, -h, 16, h)
            boxes.append(mirror_box(b) if left else b)
        return s.frame(cells, boxes, 2)

    n = 24 if kind == 'enemy' else 4
    for a in range(n):
        left = a % 2 == 0
        if kind == 'npc':
            s.anim(a, [fr(left), fr(left, -1)])
        elif a in (8, 9):                              # hurt: held at frame 1
            s.anim(a, [fr(left), fr(left, 1), fr(left)])
        elif a in (10, 11):                            # dying; a type-11 box gives the dissolve height
            seg = [(11, -(w // 2), -h, w, h)] if a == 10 else []
            s.anim(a, [fr(left, extra=seg), fr(left, 2), fr(left, lying=True), fr(left, lying=True)])
        elif a in (12, 13):                            # attack: the bite lands on frames 1 and 2
            s.anim(a, [fr(left), fr(left, bite=True), fr(left, bite=True), fr(left)])
        elif a in (16, 17):
            s.anim(a, [fr(left), fr(left, -1), fr(left), fr(left, -1)])
        else:
            s.anim(a, [fr(left), fr(left, -1)])
    put('/enemy/%s.j10' % name, s.data())


def make_effect(path, img_w, img_h, anims, palette, draw):
    """A small effect sprite: anims = {id: [(sx, sy, w, h, x, y), ...]} one cell per frame."""
    c = Canvas(img_w, img_h, palette)
    draw(c)
    put(path + '.png', c.png())
    s = Sprite(path.rsplit('/', 1)[1])
    for aid, frames in anims.items():
        s.anim(aid, [s.frame([(0, sx, sy, w, h, x, y)], [(0, x, y, w, h)]) for sx, sy, w, h, x, y in frames])
    put(path + '.j10', s.data())


def make_sprites():
    make_hero()
    for name, w, h, fill in (('slime', 20, 16, 0x40C0A0), ('wolf', 28, 20, 0x8C7050), ('bat', 18, 14, 0x8040A0),
                             ('pup', 16, 12, 0xA08860), ('crow', 22, 14, 0x303048), ('bird', 40, 20, 0xF0F0F0)):
        make_actor(name, w, h, fill)
    for name, w, h, fill in (('elder', 16, 30, 0xC0A060), ('guard', 16, 32, 0x707090), ('villager', 16, 28, 0x60A0C0),
                             ('savestone', 16, 24, 0x40E0FF), ('tablet', 14, 22, 0xA0A080), ('signpost', 12, 26, 0xE0C040)):
        make_actor(name, w, h, fill, 'npc')
    # The bird is also the mount of the flight stage: sequences 15 and 1 (drawn together) and 14.
    tr = [(0, 0), BLACK, 0xFFE040, 0xFF8030, 0x60C0FF, WHITE, 0xFF3030, 0x40FF40]
    ring = lambda c: (c.box(0, 0, 16, 16, 2, 1), c.rect(6, 6, 4, 4, 5), c.box(16, 0, 12, 8, 3, 1),
                      c.box(28, 0, 10, 10, 4, 1), c.box(38, 0, 3, 3, 5))
    sp = lambda n, w, h, x, y, sx=0, sy=0: [(sx, sy, w, h, x, y)] * n
    make_effect('/effect/hiteff', 41, 16, {a: sp(3, 16, 16, -8, -8) for a in range(12)}, tr, ring)
    make_effect('/effect/ash', 41, 16, {a: sp(3, 12, 8, -6, -8, 16) for a in range(3)}, tr, ring)
    make_effect('/effect/light', 41, 16, {0: sp(2, 3, 3, -1, -1, 38)}, tr, ring)
    make_effect('/effect/onetotwoLight', 41, 16, {0: sp(3, 10, 10, -5, -20, 28), 1: sp(3, 10, 10, -5, -20, 28)}, tr, ring)
    make_effect('/effect/ef_zhuoshao', 41, 16, {0: sp(3, 12, 8, -6, -20, 16)}, tr, ring)
    make_effect('/effect/ef_bingdong', 41, 16, {0: sp(3, 10, 10, -5, -20, 28)}, tr, ring)
    make_effect('/enemy/ice_ball', 41, 16, {a: sp(2, 10, 10, -5, -5, 28) for a in range(4)}, tr, ring)
    make_effect('/enemy/soul_ball', 41, 16, {a: sp(2, 10, 10, -5, -5, 28) for a in range(4)}, tr, ring)
    make_effect('/enemy/pixy', 41, 16, {a: sp(2, 10, 10, -5, -30, 28) for a in range(4)}, tr, ring)
    make_effect('/enemy/movetip', 41, 16, {a: sp(2, 12, 8, -6, -8, 16) for a in range(11)}, tr, ring)
    make_effect('/ui/lvup', 41, 16, {0: sp(6, 16, 16, -8, -56), 1: sp(6, 16, 16, -8, -56)}, tr, ring)
    make_effect('/role/phiz', 41, 16, {a: sp(2, 16, 16, -8, -16) for a in range(10)}, tr, ring)
    make_effect('/role/ui_char', 41, 16, {a: sp(6, 16, 16, -8, -16) for a in range(7)}, tr, ring)
    # Hit and pick-up numbers: digit sets at sequences 0-9 (white), 20-29 (red), 30-39 (yellow),
    # labels 10 and 11, the combo icon 12 and message icons 13-19.
    c = Canvas(80, 48, [(0, 0), WHITE, 0xFF4040, 0xFFE040, 0x60C0FF, BLACK])
    s = Sprite('hitnumber')
    for row, col in enumerate((1, 2, 3)):
        for d in range(10):
            c.text(str(d), d * 8, row * 12, col, 2)
    for i, ch in enumerate('+x!<>^v/'):
        c.text(ch, i * 8, 36, 4, 2)
    for d in range(10):
        for base, row in ((0, 0), (20, 1), (30, 2)):
            s.anim(base + d, [s.frame([(0, d * 8, row * 12, 6, 10, 0, 0)], [(0, 0, 0, 6, 10)])])
    s.anim(10, [s.frame([(0, 0, 36, 6, 10, -3, -10)])] * 2)
    s.anim(11, [s.frame([(0, 8, 36, 6, 10, -3, -10)])] * 2)
    s.anim(12, [s.frame([(0, 8, 36, 6, 10, 0, 0)])] * 4)
    for a in range(13, 20):
        s.anim(a, [s.frame([(0, 16, 36, 6, 10, -3, -10)])] * 2)
    put('/effect/hitnumber.png', c.png())
    put('/effect/hitnumber.j10', s.data())
    # Leech effect (sequence 0) and the HUD health pip popping in (sequence 1, 5 frames).
    c = Canvas(40, 8, [(0, 0), BLACK, 0xFF3030, 0xFFA0A0])
    for i, (w, h) in enumerate(((3, 3), (5, 5), (7, 7), (9, 7), (9, 7))):
        c.box(i * 8, 0, w, h, 2, 1) if w > 2 else c.rect(i * 8, 0, w, h, 2)
    s = Sprite('ef_leachblood')
    s.anim(0, [s.frame([(0, 16, 0, 7, 7, -3, -7 - i * 2)]) for i in range(4)])
    s.anim(1, [s.frame([(0, i * 8, 0, w, h, -4, -4)]) for i, (w, h) in enumerate(((3, 3), (5, 5), (7, 7), (9, 7), (9, 7)))])
    put('/effect/ef_leachblood.png', c.png())
    put('/effect/ef_leachblood.j10', s.data())
