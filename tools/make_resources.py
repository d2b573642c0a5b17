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


def flat(path, w, h, fill, border=None, alpha=255):
    """A flat image: full-screen backgrounds without border, UI panels/sprites with a border."""
    c = Canvas(w, h, [TRANSPARENT, (fill, alpha), ((border or fill), alpha)], 1)
    if border is not None:
        c.box(0, 0, w, h, 1, 2)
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
    L = LIFT

    def pose(left, weapon=False, lying=False, dy=0, box_type=1, atk=True, box=(8, -26, 28, 20)):
        cells, boxes = [], []
        if lying:
            cells.append((0, 64, 0, 30, 12, -15, -12 + L, 1 if left else 0))
        else:
            cells.append((0, 0, 0, 16, 30, -8, -30 + dy + L, 1 if left else 0))
        boxes.append(BODY)
        if weapon:
            cells.append((0, 16, 0, 24, 6, -32 if left else 8, -22 + dy + L))
            if atk:
                b = (box_type,) + box
                boxes.append(mirror_box(b) if left else b)
        return cells, boxes

    def seq(left, n, weapon_frames=(), hit_frames=(), lying_from=99, ticks=1, box_type=1, bob=False, box=(8, -26, 28, 20)):
        out = []
        for i in range(n):
            cells, boxes = pose(left, i in weapon_frames, i >= lying_from, -1 if (bob and i % 2) else 0,
                                box_type, i in hit_frames, box)
            out.append(s.frame(cells, boxes, ticks))
        return out

    def pair(a, n, **kw):  # anim a faces left (alignment 2), a+1 faces right
        s.anim(a, seq(True, n, **kw))
        s.anim(a + 1, seq(False, n, **kw))

    pair(0, 4, ticks=2, bob=True)                       # idle (action 0)
    pair(2, 4, ticks=2, bob=True)                       # idle, long (action 19)
    pair(4, 4, bob=True)                                # walk (action 8)
    pair(6, 4, bob=True)                                # dash (action 1)
    pair(8, 4)                                          # jump (action 3)
    pair(10, 3)                                         # fall/land (action 7): frame 1 falls, the last frame (2) lands
    s.anim(12, seq(False, 4))                           # climb (actions 9, 10): 4 frames (pushTable)
    s.anim(13, seq(False, 4))                           # up a ledge (action 11)
    s.anim(35, seq(False, 4))                           # down a ledge (action 11)
    pair(14, 4)                                         # jump, phase 2
    pair(16, 4)                                         # action 4
    pair(18, 6, lying_from=3, ticks=2)                  # hurt (5) and death (27)
    hits = (1, 5, 9, 13, 18, 19, 20, 25)                # attack combo: 28 frames (action 2)
    pair(20, 28, weapon_frames=(1, 2, 5, 6, 9, 10, 13, 14, 18, 19, 20, 25, 26), hit_frames=hits)
    # hammer (12): hits on the frames where hitStun/hitPush juggle the target (5 ... 17) and the slam
    # (23); the hero rises 25 px by frame 5 (airSequence), so the box reaches below his feet
    hammer = (5, 8, 11, 14, 17, 23)
    pair(22, 24, weapon_frames=hammer, hit_frames=hammer, box=(-4, -26, 40, 56))
    pair(24, 3, weapon_frames=(1, 2), hit_frames=(1, 2), box_type=5)                         # rush (13)
    pair(26, 3, weapon_frames=(2,), hit_frames=(2,), box_type=6)                             # action 15
    pair(28, 4)                                         # get up (6)
    pair(30, 4)                                         # push (25)
    for a in (36, 38, 40, 42, 44):                      # jump states 20..24
        pair(a, 4)
    s.anim(46, [s.frame([(0, 48, 0, 16, 16, -8, -16 + L)], [(0, -8, -16, 16, 16)])])    # crate
    # finisher (16): the cut strikes with a type-7 box on frame 7 (Config.updateSpecialMove)
    pair(47, 24, weapon_frames=(5, 7, 12, 22), hit_frames=(7,), box_type=7, box=(-10, -40, 110, 50))
    pair(49, 24, weapon_frames=(5, 12, 22), hit_frames=(5, 12, 22))                         # finisher (17)
    pair(51, 6, weapon_frames=(3,), hit_frames=(3,))                                        # grab (18)
    pair(53, 8, weapon_frames=(3, 5, 6), hit_frames=(3, 5, 6))                              # skills 31/44
    pair(55, 8, weapon_frames=(3, 5, 6), hit_frames=(3, 5, 6))                              # skills 30/43
    pair(57, 8, weapon_frames=(3, 5, 6), hit_frames=(3, 5, 6))                              # skill 32/36
    for i in range(9):                                  # pickups: animation 59 + item type
        s.anim(59 + i, [s.frame([(0, i * 12, 32, 12, 12, -6, -12 + L)], [(0, -6, -12, 12, 12)])])
    s.anim(100, seq(False, 4))                          # action 34
    put('/role/hero.j10', s.data())


# --- enemies, NPCs and other actors (/enemy/<name>.j10 + /enemy/<name>.png) ---------------
LIFT = 7  # units, NPCs, the hero, crates and pickups are drawn 7 px above their feet (Config)
ENEMY_PAL = [0x000000, BLACK, 0x808080, WHITE, 0xFF3030, 0xFFE040, 0x000000, 0x000000]


def enemy_palette(fill):
    p = list(ENEMY_PAL)
    p[2] = fill
    return p


def make_actor(name, w, h, fill, kind='enemy', L=None):
    """kind 'enemy': animations 0-23 as MonsterBrain.setAnim uses them (even = facing left);
    'npc': animations 0-3. Every frame has a body box (type 0) of the sprite's size. L is the
    drawing lift (zones are drawn without it)."""
    L = LIFT if L is None else L
    c = Canvas(w + 12, h + h // 2 + 2, [(0, 0)] + enemy_palette(fill)[1:])
    c.box(0, 0, w, h, 2, 1)
    c.rect(w - 5, 3, 2, 2, 3)                          # eye, on the right
    c.box(w, 0, 12, 6, 4, 1)                           # bite
    c.box(0, h + 1, w, h // 2, 2, 1)                   # lying
    put('/enemy/%s.png' % name, c.png())
    s = Sprite(name)
    body = (0, -(w // 2), -h, w, h)

    def fr(left, dy=0, bite=False, lying=False, extra=(), ticks=2):
        fl = 1 if left else 0
        if lying:
            cells = [(0, 0, h + 1, w, h // 2, -(w // 2), -(h // 2) + L, fl)]
        else:
            cells = [(0, 0, 0, w, h, -(w // 2), -h + dy + L, fl)]
        boxes = [body] + list(extra)
        if bite:
            cells.append((0, w, 0, 12, 6, -(w // 2) - 10 if left else w // 2 - 2, -h + 4 + L, fl))
            b = (1, w // 2 - 4, -h, 16, h)
            boxes.append(mirror_box(b) if left else b)
        return s.frame(cells, boxes, ticks)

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
        elif a in (12, 13):                            # attack: the bite lands on frames 1 and 2, after
            # a wind-up frame that outlasts MonsterBrain's windUpTicks (DrawUtil.oneSecond = 14 updates, no bite)
            s.anim(a, [fr(left, ticks=16), fr(left, bite=True), fr(left, bite=True), fr(left)])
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
    for name, w, h, fill, lift in (('elder', 16, 30, 0xC0A060, LIFT), ('guard', 16, 32, 0x707090, LIFT),
                                   ('villager', 16, 28, 0x60A0C0, LIFT), ('signpost', 12, 26, 0xE0C040, LIFT),
                                   ('savestone', 16, 24, 0x40E0FF, 0), ('tablet', 14, 22, 0xA0A080, 0)):
        make_actor(name, w, h, fill, 'npc', lift)
    # The bird (above) is also the mount of the flight stage: sequences 15 and 1, and 14 (Config).
    # Effects share one small sheet: a 16x16 star, a 12x8 puff, a 10x10 ball and a 3x3 spark.
    tr = [(0, 0), BLACK, 0xFFE040, 0xFF8030, 0x60C0FF, WHITE, 0xFF3030, 0x40FF40]
    ring = lambda c: (c.box(0, 0, 16, 16, 2, 1), c.rect(6, 6, 4, 4, 5), c.box(16, 0, 12, 8, 3, 1),
                      c.box(28, 0, 10, 10, 4, 1), c.rect(38, 0, 3, 3, 5))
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
    make_effect('/enemy/crate', 16, 16, {0: [(0, 0, 16, 16, -8, -16 + LIFT)]}, [(0, 0), 0x402000, 0x906030],
                lambda c: (c.box(0, 0, 16, 16, 2, 1), c.rect(2, 7, 12, 2, 1)))   # the pushable crate (npc row 1007)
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
    c = Canvas(48, 8, [(0, 0), BLACK, 0xFF3030, 0xFFA0A0])
    for i, (w, h) in enumerate(((3, 3), (5, 5), (7, 7), (9, 7), (9, 7))):
        c.box(i * 8, 0, w, h, 2, 1) if w > 2 else c.rect(i * 8, 0, w, h, 2)
    s = Sprite('ef_leachblood')
    s.anim(0, [s.frame([(0, 16, 0, 7, 7, -3, -7 - i * 2)]) for i in range(4)])
    s.anim(1, [s.frame([(0, i * 8, 0, w, h, -4, -4)]) for i, (w, h) in enumerate(((3, 3), (5, 5), (7, 7), (9, 7), (9, 7)))])
    put('/effect/ef_leachblood.png', c.png())
    put('/effect/ef_leachblood.j10', s.data())


# ----------------------------------------------------------------------------------------------
# Plain images. Sizes cover every region the code draws from them (comments name the reader).

UI = 0x2C4A6A      # panel fill
UIB = 0xE0C070     # panel border


def regions(path, w, h, rects, bg=None):
    """An image made of bordered boxes: rects = [(x, y, w, h, fill[, label])]."""
    cols = [(0, 0), UIB, BLACK, WHITE]
    c = Canvas(w, h, cols)
    if bg is not None:
        c.pal.append((bg, 255))
        c.rect(0, 0, w, h, len(c.pal) - 1)
    for r in rects:
        c.pal.append((r[4], 255))
        c.box(r[0], r[1], r[2], r[3], len(c.pal) - 1, 1)
        if len(r) > 5:
            c.text(r[5], r[0] + 2, r[1] + 2, 3, r[6] if len(r) > 6 else 1)
    put(path, c.png())


def digit_strip(path, color):
    # Config.drawNumber: glyph d at digitOffsets[d] (0,7,12,...,54), widths 5 (4 for '1'); the
    # last glyph, at 60 and 7 wide, is the separator '/'.
    c = Canvas(67, 9, [(0, 0), color])
    for d, x in enumerate((0, 7, 12, 18, 24, 30, 36, 42, 48, 54)):
        c.text(str(d), x + 1, 2, 1)
    c.text('/', 62, 2, 1)
    put(path, c.png())


def make_images():
    # Splash and title (SplashScreen, Config.drawTitleMenu)
    flat('/logo.png', 160, 60, 0x3060A0, UIB)
    flat('/hyxclogo.png', 160, 60, 0x603080, UIB)
    flat('/logo/main_menu.png', 240, 320, 0x102040)
    flat('/logo/timu.png', 168, 40, 0x806020, UIB)
    # /logo/font: six 29-px menu rows (numbered 1-6), then two 14x11 arrows on the last 11 rows
    regions('/logo/font.png', 100, 185, [(0, i * 29, 100, 29, 0x305080, str(i + 1), 3) for i in range(6)]
            + [(2, 174, 14, 11, 0x806020, '^'), (17, 174, 14, 11, 0x806020, 'v')])
    # Panels, soft keys and popups (Config.drawSoftKeys/drawPopup, PointMenuScreen)
    flat('/ui/ui_bg.png', 240, 292, UI, UIB)            # height a multiple of 4 (slides in by quarters)
    regions('/enemy/ui5.png', 79, 31, [(0, 0, 39, 21, 0x307030, '+', 2), (39, 0, 40, 21, 0x703030, 'x', 2),
                                       (0, 21, 10, 10, 0x806020, '<'), (11, 21, 10, 10, 0x806020, '>')])
    regions('/ui/OKCancel.png', 40, 21, [(0, 0, 40, 10, 0x307030), (0, 11, 40, 10, 0x703030)])
    regions('/ui/type_icon.png', 42, 84, [(0, i * 21, 21, 21, 0x305080 + i * 0x101000) for i in range(4)]
            + [(21, 63, 21, 21, 0x806020), (22, 0, 19, 19, 0xE0C040), (22, 19, 19, 19, 0x404040),
               (22, 38, 7, 7, WHITE), (22, 46, 13, 11, 0xE0C040)])
    regions('/ui/menu.png', 136, 194, [(0, 0, 126, 36, 0x506080), (0, 35, 123, 33, 0x304060), (129, 0, 7, 194, UIB)]
            + [(sx, 68 + i * 21, 64, 21, col, str(i + 1)) for i in range(6) for sx, col in ((0, 0x304060), (64, 0x6080B0))])
    regions('/ui/type_word.png', 150, 13, [(i * 30, 0, 30, 13, 0x405070, str(i + 1)) for i in range(5)])
    regions('/ui/skill_word.png', 80, 104, [(0, i * 13, 80, 13, 0x405070, str(i + 1)) for i in range(8)])
    regions('/ui/enemyicon.png', 216, 24, [(i * 24, 0, 24, 24, 0x7080A0, str(i + 1)) for i in range(9)])
    regions('/role/item.png', 36, 36, [(0, 0, 18, 19, 0x3060FF), (18, 20, 16, 15, 0x383838)])
    flat('/ui/bloodline.png', 69, 4, 0xE03030)
    digit_strip('/ui/type_number.png', WHITE)
    # In-game HUD (ChapterMenu)
    regions('/ui/ui.png', 240, 50, [(0, 18, 240, 32, UI), (0, 0, 68, 18, 0x503030), (56, 0, 12, 18, 0x503030),
                                    (68, 0, 45, 18, 0x503030), (116, 4, 88, 14, 0x303050), (119, 0, 69, 4, 0xFFC030),
                                    (206, 4, 18, 14, 0xFF8030), (224, 7, 9, 7, 0xFF3030), (234, 7, 5, 7, 0xFF3030)])
    flat('/ui/menu_tip.png', 80, 20, 0x405070, UIB)
    flat('/ui/mapname.png', 60, 18, 0xF0E0B0, UIB)
    flat('/role/touxiang.png', 44, 48, 0x3070E0, UIB)
    digit_strip('/ui/wite_number.png', WHITE)
    c = Canvas(190, 38, [(0, 0), BLACK, 0xFFE040, 0xFF4040])
    for row in range(2):
        for cell in range(10):
            c.box(cell * 19, row * 19, 18, 18, 2 + row, 1)
            c.text(str((cell + 1) % 10), cell * 19 + 5, row * 19 + 3, 1, 2)
    put('/enemy/number.png', c.png())
    flat('/effect/num_hit.png', 16, 16, 0xFFE040, BLACK)
    flat('/ui/load.png', 150, 60, UI, UIB)
    # Chapter map (ChapterMenu.draw, WorldMap types 9/10): pieces cut from bigworld_1
    regions('/ui/bigworld_1.png', 200, 182, [(0, 153, 89, 29, 0x60A060, '1'), (89, 90, 51, 24, 0x6080C0, '2'),
                                            (89, 114, 18, 13, 0x6080C0), (90, 127, 42, 21, 0x6080C0),
                                            (141, 109, 43, 45, 0xA08060, '3'), (89, 76, 65, 14, 0x80A0A0, '4'),
                                            (89, 0, 110, 76, 0x808080, '5'), (89, 153, 90, 29, 0xC0C0E0, '6'),
                                            (0, 68, 89, 85, 0x508050, '7'), (0, 0, 89, 68, 0x70A070, '8')])
    flat('/ui/bigworld_2.png', 368, 142, 0x302418)
    flat('/ui/bigworld_3.png', 368, 178, 0x183018)
    flat('/ui/bigworld_4.png', 368, 178, 0x182430)
    # Dialog (Config): portraits 120 wide (reveal strips of 12), face sheets, box skin
    for i, col in enumerate((0x3070E0, 0xC06080, 0x60A060, 0xA0A0A0, 0xC0A060, 0x8060C0)):
        flat('/role/char_%d.png' % (i + 1), 120, 140, col, UIB)
    regions('/role/charFace_1.png', 90, 30, [(i * 30, 0, 30, 30, 0xF0C0A0) for i in range(3)])
    regions('/role/charFace_2.png', 120, 20, [(i * 20, 0, 20, 20, 0xF0C0A0) for i in range(6)])
    regions('/ui/dialog.png', 32, 24, [(0, 0, 8, 8, UI), (0, 8, 12, 12, UI), (12, 13, 8, 8, UI), (12, 0, 18, 13, 0xE0C040)])
    # Box interior (Config.drawTiledBackground tiles it in rows of its height and leaves the clip on
    # the last row; drawMessageBox then writes into that clip): one row covers any box on screen.
    flat('/ui/dialogRGB.png', 240, 320, 0xF0E8D0)         # drawn at its own width: dark text on it
    # Actors drawn from two-frame sheets (Config.drawActors kind 1) and the pixy glow
    regions('/enemy/outdoor.png', 48, 32, [(0, 0, 24, 32, 0x806040), (24, 0, 24, 32, 0x906850)])
    regions('/enemy/outdoor_2.png', 48, 32, [(0, 0, 24, 32, 0x406080), (24, 0, 24, 32, 0x507090)])
    flat('/enemy/pixylight.png', 28, 28, 0xFFF080, alpha=110)
    # QTE finisher (Config): gauge, arrows (up, left, down, right), eyes flash
    regions('/ui/time.png', 177, 23, [(14, 0, 163, 23, UI), (0, 4, 14, 14, 0xFFC030), (0, 19, 14, 4, 0xFF8030)])
    c = Canvas(88, 22, [(0, 0), BLACK, 0xFFE040])
    for i, ch in enumerate('^<v>'):
        c.box(i * 22, 0, 22, 22, 2, 1)
        c.text(ch, i * 22 + 5, 3, 1, 3)
    put('/ui/key_direction.png', c.png())
    flat('/ui/eff_eyes.png', 240, 60, 0x601010, UIB)
    flat('/ui/shadow.png', 24, 8, 0x000000, alpha=100)
    regions('/ui/skillicon.png', 36, 12, [(i * 12, 0, 12, 12, 0xE0C040) for i in range(3)])
    c = Canvas(240, 320, [(0, 0), (0xFFFFFF, 90)])   # full-screen strobe overlays: transparent, light rim
    for i in range(3):
        c.rect(i, i, 240 - 2 * i, 1, 1), c.rect(i, 319 - i, 240 - 2 * i, 1, 1)
        c.rect(i, i, 1, 320 - 2 * i, 1), c.rect(239 - i, i, 1, 320 - 2 * i, 1)
    put('/effect/agrb_01.png', c.png())
    put('/effect/agrb_02.png', c.png())
    for i in range(3):
        flat('/effect/sun_%d.png' % i, 60, 60, 0xFFF0A0, alpha=60 + 20 * i)
    # Stage backgrounds by map type (WorldMap.loadMap) and the alert overlays
    for name, w, h, col in (('worldtree_1', 80, 240, 0x20301C), ('forest_bg_01', 240, 120, 0x1C2C24),
                            ('worldtreeup_1', 64, 64, 0x24301C), ('forest_bg_02', 240, 160, 0x182818),
                            ('forest_5', 120, 120, 0x203020), ('forest_2', 80, 200, 0x283820),
                            ('dungeons_1', 64, 64, 0x201C24), ('stonecity_1', 240, 320, 0x242428),
                            ('stonecity_3', 80, 150, 0x303034), ('stonehill_1', 240, 100, 0x2C2C30),
                            ('stonehill_4', 240, 100, 0x2C2830), ('sky', 240, 200, 0x5080C0),
                            ('worldtreeup_2', 64, 64, 0x1C2C1C)):
        flat('/map/%s.png' % name, w, h, col)
    regions('/map/worldtree_3.png', 116, 58, [(0, 0, 58, 58, 0x305030), (58, 0, 58, 58, 0x386038)])
    flat('/map/black_view.png', 60, 60, 0x000000, alpha=180)
    flat('/map/alert.png', 8, 14, 0xFFE040, BLACK)
    # Tile sheet used by every tile map: solid, one-way platform, ladder top, ladder, spikes
    c = Canvas(80, 16, [(0, 0), BLACK, 0x8C6A40, 0xB08850, 0xA0A0A0, 0x705030])
    c.box(0, 0, 16, 16, 2, 1)
    c.box(16, 0, 16, 6, 3, 1)
    for x in (32, 48):
        c.rect(x + 2, 0, 2, 16, 5), c.rect(x + 12, 0, 2, 16, 5)
        for y in (2, 7, 12):
            c.rect(x + 2, y, 12, 2, 5)
    c.rect(32, 0, 16, 3, 3)
    for i in range(4):
        c.rect(64 + i * 4 + 1, 10, 2, 6, 4), c.rect(64 + i * 4 + 1, 6, 1, 4, 4)
    put('/map/tiles.png', c.png())


# ----------------------------------------------------------------------------------------------
# Tile maps (/map/<name>, TileMap2, little-endian). A map is drawn from ASCII rows:
#   '#' solid (collision 1)   '=' one-way platform (2)   'T' ladder top in a floor gap (3)
#   'H' ladder (11)           '^' spikes (12)             '.' empty (0)
# Object 0 is the visible tile layer (sheet /map/tiles.png), objects 1, 2 (and 4) are empty grids
# and object 3 is the collision grid. The hero stands on row r-1 above a floor in row r; grid
# cell (x, y) in the scripts is the pixel (16x+8, 16y+15).

TILE = {'#': (1, 0), '=': (2, 1), 'T': (3, 2), 'H': (11, 3), '^': (12, 4)}


def tmap(art, nobj=4):
    rows, cols = len(art), len(art[0])
    assert all(len(r) == cols for r in art), 'ragged map'
    b = bytes(10) + bytes([1]) + bytes([0, 5]) + 'png'.encode('utf-16-le') + 'tiles'.encode('utf-16-le')
    pairs = [(rows, cols), (16, 16)] + [(16 * k, 0) for k in range(5)]
    b += le16(len(pairs)) + b''.join(le16(x) + le16(y) for x, y in pairs)
    b += bytes([1, nobj]) + b''.join(bytes([0, i]) + le16(0) + le16(0) for i in range(nobj))
    pal = le16(5) + b''.join(bytes([1, 0, 0]) + le16(2 + k) + le16(1) for k in range(5))
    tiles = b''.join(le16(TILE[ch][1] if ch in TILE else -1) for r in art for ch in r)
    coll = bytes(TILE[ch][0] if ch in TILE else 0 for r in art for ch in r)
    blocks = [bytes([1, 0]) + le16(0) + le16(0) + pal + tiles]
    for i in range(1, nobj):
        blocks.append(bytes([3, 0, 1]) + le16(0) + (coll if i == 3 else bytes(rows * cols)))
    b += bytes([nobj]) + b''.join(le16(len(x)) for x in blocks) + b''.join(blocks)
    return b


def level(width, floor=17, rows=20, marks=()):
    """A plain level: empty air, a floor from row `floor` down, then marks [(x, y, text)] drawn in."""
    art = [['.'] * width for _ in range(rows)]
    for y in range(floor, rows):
        art[y] = ['#'] * width
    for x, y, t in marks:
        for i, ch in enumerate(t):
            art[y][x + i] = ch
    return [''.join(r) for r in art]


# ----------------------------------------------------------------------------------------------
# Event scripts (/event/event.wp, entry <map>.orz, ScriptPlayer). An event is (id, flags,
# branches); a branch is (conditions, ops); the first branch whose conditions all hold runs its
# ops one after another. Flags: 0 = runs while the map loads (no waiting ops there), 1 = once per
# game (saved), 2 = re-arms, 3 = removed when done. Event ids must be ascending.
# Argument types: i int, b byte, s string ('null' = none), S string[], M int[][], C int[][][].

OPS = {  # op number: (argument types); comment: what ScriptPlayer.runOp makes Grid do
    'jump': (0x00, 's'),           # changeMap(file.orz)
    'map': (0x01, 'ssii'),         # createLevel: load /map/<file>, title, index, map type
    'unit': (0x02, 'iiiiisii'),    # spawnUnit: id (-1 = hero), npc row, x, y, sequence, name, category, pool
    'talks': (0x04, 'iC'),         # setDialogScripts: the actor's conversations, rows {speaker, dialog block}
    'story': (0x05, 's'),          # enterStory/advanceStory: play /story/<id>, wait for its end
    'dialogs': (0x07, 's'),        # setDialogText: current /dialog/dialog.wp entry
    'enemy': (0x0c, 'iiiiii'),     # spawnMonster -> Config spawnEffect/6 = createEnemy(id, code, x, y, home range, respawn 0)
    'talk': (0x10, 'M'),           # showScript: a conversation from the current dialog entry; waits for its end
    'item': (0x12, 'iii'),         # placeItem: pickup of a type at x, y (unless taken before)
    'music': (0x1c, 'i'),          # playMusic(n): /music/<n>.mid
    'unlock': (0x1d, 'i'),         # unlockStage: chapter bit n-1
    'crate': (0x1f, 'iiiii'),      # spawnEffect -> Config spawnEffect/5: id, npc row, x, y, type (1 = pushable crate, sprite from the npc row; 0 = a box the hero lifts)
    'savepoint': (0x23, 'iiii'),   # spawnObject: MapObject zone (walkers): id, npc row, x, y
    'tablet': (0x24, 'iiiii'),     # spawnBackdrop: MapObject zone (flyers): id (history id), npc row, x, y, sequence
    'grant': (0x2c, 'b'),          # countAction: 0 auto fire, 1 grab, 2 ability 2, 3 one more form
    'input': (0x2e, ''),           # enableInput (the loader disables it on maps without "000")
    'noinput': (0x2f, ''),         # disableInput: the next story is important, # can't skip it
    'release': (0x30, ''),         # clearGameOver: ends the story lock (gameOver) that a new game and every story set
}
CONDS = {
    'area': (0x02, 'iiiii'),       # actor id (-1 = hero) overlaps grid rectangle x1, y1, x2, y2
    'touched': (0x04, 'i'),        # the hero pressed 5 at NPC id (an actor without conversations)
    'key8': (0x12, 'i'),           # checkTrigger: the hero pressed 8 at ally id (category 1 or 2)
    'sky_end': (0x14, ''),         # the flight stage has scrolled to its end
}


def args(types, vals):
    b = b''
    for t, v in zip(types, vals):
        if t == 'i':
            b += be32(v)
        elif t == 'b':
            b += struct.pack('>b', v)
        elif t == 's':
            b += utf(v)
        elif t == 'S':
            b += struct.pack('>H', len(v)) + b''.join(utf(x) for x in v)
        elif t == 'M':
            b += struct.pack('>H', len(v)) + b''.join(struct.pack('>H', len(r)) + b''.join(be32(x) for x in r) for r in v)
        elif t == 'C':
            b += struct.pack('>H', len(v)) + b''.join(args('M', [m]) for m in v)
    assert len(types) == len(vals), (types, vals)
    return b


def op(name, *v):
    n, t = OPS[name]
    return (n, args(t, v))


def cond(name, *v, negate=False):
    n, t = CONDS[name]
    return (1 if negate else 0, n, args(t, v))


def event(eid, flags, branches):
    b = be16(eid) + bytes([flags])
    b += bytes([len(branches)]) + b''.join(bytes([len(c)]) + bytes(x[0] for x in c) for c, _ in branches)
    b += bytes([len(branches)]) + b''.join(bytes([len(c)]) + bytes(x[1] for x in c) for c, _ in branches)
    b += bytes([len(branches)]) + b''.join(bytes([len(c)]) + b''.join(be16(len(x[2])) + x[2] for x in c) for c, _ in branches)
    b += bytes([len(branches)]) + b''.join(bytes([len(o)]) + bytes(x[0] for x in o) for _, o in branches)
    b += bytes([len(branches)]) + b''.join(bytes([len(o)]) + b''.join(be16(len(x[1])) + x[1] for x in o) for _, o in branches)
    return b


def script(events):
    ids = [e[0] for e in events]
    assert ids == sorted(set(ids)), 'event ids must be ascending'
    return be16(len(events)) + b''.join(event(*e) for e in events)


# ----------------------------------------------------------------------------------------------
# Stories (/story/story.wp, StoryPlayer): three lists (init, main, late) of events
# (id, type 0 instant / 1 waits, opcode, data, depends-on ids). Used opcodes: instant 13 sets the
# text; waiting 4 shows it in a box until a key (or the countdown), 6 waits n frames, 18 asks the
# hero's name. The text box of opcode 4 is a block of the dialog entry named by opcode 13.

def sev(eid, typ, opc, data, deps):
    return be16(eid) + be32(typ) + be32(opc) + be16(len(data)) + data + be16(0) + be32(len(deps)) + b''.join(be16(d) for d in deps)


def story(entry, n, ask_name_after=None, end_game=False):
    """Shows blocks D1..Dn of dialog entry `entry` one after another (each until a key or its
    countdown); optionally asks the hero's name after block ask_name_after; end_game ends with
    opcode 15 (NpcController.clearAll), the thanks screen that goes back to the title."""
    ev, last, eid = [sev(1, 0, 13, utf(entry), [])], 1, 2
    for i in range(1, n + 1):
        ev.append(sev(eid, 1, 4, be32(i) + be32(200) + be32(0), [last]))
        last, eid = eid, eid + 1
        if ask_name_after == i:
            ev.append(sev(eid, 1, 18, b'', [last]))
            last, eid = eid, eid + 1
    ev.append(sev(eid, 1, 6, be32(10), [last]))
    if end_game:
        ev.append(sev(eid + 1, 1, 15, b'', [eid]))
    return be16(0) + be16(len(ev)) + b''.join(ev) + be16(0)


# ----------------------------------------------------------------------------------------------
# Content: the tables of the game.

NPC_ROWS = [  # /data/npc_path/path_npc_01.txt: id, sprite, palette variant (0 = as drawn)
    (1001, 'elder', 0), (1002, 'guard', 1), (1003, 'savestone', 0), (1004, 'tablet', 0),
    (1005, 'signpost', 0), (1006, 'villager', 0), (1007, 'crate', 0)]
ENEMY_PATHS = {  # path_enemy_0<g>.txt: id, name, sprite, palette variant, bullet sprite, bullet variant, max HP
    1: [(2001, '史莱姆', 'slime', 0, 'none', 0, 100), (2002, '野狼', 'wolf', 0, 'none', 0, 300),
        (2003, '蝙蝠', 'bat', 0, 'none', 0, 30), (2004, '小狼', 'pup', 0, 'none', 0, 40),
        (2005, '石像', 'bat', 2, 'none', 0, 100)],
    4: [(2073, '乌鸦', 'crow', 1, 'none', 0, 10), (2074, '黑鸦', 'crow', 0, 'none', 0, 10)]}
ENEMY_DATA = {  # enemy_data_0<g>.txt, 16 cells: id, species (1-9), element, attack (rounded to 5, a hit
    # takes attack / 5 of the hero's 10 HP: Config.hurtPlayer), damage taken %, evasion %, money, -,
    # 3 x (drop %, item type), AI type (0 melee, 3 lunge, 1 shooter), hover type
    1: [(2001, 1, 0, 5, 10, 0, 2, 0, 80, 0, 30, 1, 15, 3, 0, 0),
        (2002, 2, 0, 10, 8, 5, 4, 0, 60, 1, 25, 2, 20, 4, 3, 0),
        (2003, 3, 0, 5, 12, 10, 3, 0, 60, 0, 20, 5, 10, 3, 0, 1),
        (2004, 4, 0, 5, 15, 0, 1, 0, 50, 0, 0, 0, 0, 0, 0, 0)],
    2: [(2005, 5, 0, 10, 8, 0, 6, 0, 60, 2, 30, 7, 20, 8, 1, 6)],
    15: [(2073, 6, 0, 5, 30, 0, 2, 0, 50, 0, 0, 0, 0, 0, 0, 0),
         (2074, 7, 0, 5, 30, 0, 2, 0, 50, 1, 0, 0, 0, 0, 0, 0)]}
SPECIES = ['史莱姆', '野狼', '蝙蝠', '小狼', '石像', '乌鸦', '黑鸦', '树精', '石魔']
TITLES = [('新手', '开始冒险'), ('猎人', '击败十只怪物'), ('收集者', '拾取一百个碳'), ('勇者', '击败野狼'),
          ('连击手', '连击三十次'), ('飞行者', '穿过白云间'), ('学者', '读过一块石碑'), ('守护者', '保存一次游戏'),
          ('变身者', '使用三种形态'), ('探索者', '到达第三章'), ('老手', '到达第五章'), ('强者', '角色升满一项'),
          ('技巧家', '学会三个技能'), ('富翁', '拥有一千个碳'), ('传说', '完成全部章节')]


def maps_and_scripts():
    """Returns the event, dialog and story archive entries, and writes the maps."""
    ev, dl, st = [], [], []
    W = 64

    def setup(mapfile, title, mtype, art, hero, music, extra=(), nobj=None, dialog=None):
        if art is not None:
            put('/map/' + mapfile, tmap(art, nobj or (5 if mtype == 4 else 4)))
        ops = [op('map', mapfile, title, 0, mtype), op('unit', -1, 0, hero[0], hero[1], 0, 'null', 0, 0),
               op('dialogs', dialog or ('d' + mapfile[1:])), op('music', music), op('input')]
        return (1, 0, [([], ops + list(extra))])

    def exit_to(eid, target, x1, x2, y1=0, y2=16):
        return (eid, 3, [([cond('area', -1, x1, y1, x2, y2)], [op('jump', target)])])

    # Opening (000101 and 000112): a story each, then on to the next part; # skips (Config).
    for name, nxt, lines in (
            ('000101', '000112.orz', ['很久以前，世界之树撑起了天空。', '树下的村庄安宁地度过了千年。']),
            ('000112', '010101.orz', ['直到有一天，怪物从森林深处涌出。', '一位年轻人在树根下醒来……'])):
        art = level(16)
        st.append(('s' + name, story('s' + name, len(lines))))
        dl.append(('s' + name, dict(enumerate(lines, 1))))
        dl.append(('d' + name, {1: '序幕'}))
        ev.append((name + '.orz', script([setup('m' + name, '序幕', 0, art, (7, 16), 1),
                                           (2, 3, [([], [op('story', 's' + name), op('jump', nxt)])])])))
    st.append(('s010101', story('s010101', 3, ask_name_after=2)))
    dl.append(('s010101', {1: '你醒了？这里是世界之树的底部。', 2: '先告诉我你的名字吧。',
                           3: 'X，去和长老谈谈吧。按5键对话。'}))

    # Prologue 010101: NPC, save point, lore tablet, pickups, crate, platforms, a ladder down,
    # spikes and slimes; the right edge leads to the world tree hub 0101.orz. The ladder top (T)
    # lies inside the slab, so the hero stands on it (his feet are probed at x +- 8), and the
    # ladder reaches the floor; walking into it on the floor grabs it. Pickups lie at x >= 23: the
    # hub 0101.orz has the same map number (101, Config.pickupKey) and restores this map's
    # uncollected pickups, off its 23-column map.
    art = level(W, marks=[(37, 14, '====='), (42, 11, '#' * 14), (54, 11, 'T')] +
                [(54, y, 'H') for y in range(12, 17)] + [(59, 16, '^^')])
    elder_talks = [[[10, 1], [-11, 2], [10, 3]], [[10, 4], [-11, 5]]]
    ev.append(('010101.orz', script([
        setup('m010101', '世界之树底部', 0, art, (3, 16), 2, [
            op('grant', 0), op('grant', 1), op('grant', 2), op('grant', 3), op('grant', 3), op('grant', 3),
            op('unit', 10, 1001, 8, 16, 0, '长老', 0, 1), op('talks', 10, elder_talks),
            op('savepoint', 1, 1003, 12, 16), op('tablet', 2, 1004, 15, 16, 0),
            op('item', 23, 16, 0), op('item', 24, 16, 1), op('item', 25, 16, 3), op('item', 26, 16, 4),
            op('item', 48, 10, 2), op('item', 52, 10, 5),
            op('crate', 1, 1007, 27, 16, 1),
            op('enemy', 101, 2001, 31, 16, 4, 0), op('enemy', 102, 2001, 34, 16, 4, 0),
            op('enemy', 103, 2004, 47, 10, 2, 1)]),
        (2, 1, [([], [op('story', 's010101'), op('release')])]),
        exit_to(3, '0101.orz', 61, 63)])))
    dl.append(('d010101', {1: '孩子，你终于醒了。\\p怪物占领了森林。', 2: '长老，我该怎么做？',
                           3: 'X，拿起武器。按5键攻击，按2键跳跃，\\n在梯子上按8键爬下去。', 4: '石碑上记着世界的历史，\\p站在它前面按5键就能解读。',
                           5: '我明白了。'}))

    # World tree hub 0101.orz (map type 9 draws the chapter map): touch the signpost (5) to open
    # chapter select; chapters 1-7 are unlocked here, chapter 8 stays locked until 070101 is left.
    # The last unlocked stage (7) is where the chapter map's move tip points (it must be 2 or more).
    art = level(23)
    ev.append(('0101.orz', script([
        setup('m0101', '世界之树', 9, art, (3, 16), 3, [
            op('unit', 20, 1005, 11, 16, 0, '路标', 0, 1),
            op('savepoint', 3, 1003, 18, 16)] + [op('unlock', n) for n in range(1, 8)]),
        (2, 2, [([cond('touched', 20)], [])])])))
    dl.append(('d0101', {1: '选择要去的章节。'}))

    # Chapter 1, 020101: forest with wolves and spikes; the guard (ally 51, press 8 at him) is
    # the demo gate before the wall. Left edge: back to the hub.
    art = level(W, marks=[(20, 16, '^^'), (28, 13, '======')] + [(46, y, '##') for y in range(0, 17)])
    ev.append(('020101.orz', script([
        setup('m020101', '狩猎森林', 1, art, (4, 16), 4, [
            op('unit', 11, 1006, 9, 16, 0, '村民', 0, 1), op('talks', 11, [[[11, 1], [-11, 2]]]),
            op('unit', 51, 1002, 44, 16, 0, '守卫', 2, 1),
            op('savepoint', 4, 1003, 13, 16),
            op('enemy', 201, 2002, 25, 16, 4, 0), op('enemy', 202, 2001, 33, 16, 4, 0),
            op('enemy', 203, 2002, 39, 16, 3, 0), op('item', 30, 12, 6)]),
        (2, 2, [([cond('key8', 51)], [op('talk', [[51, 3], [-11, 4]]), op('jump', '030101.orz')])]),
        exit_to(3, '0101.orz', 0, 1)])))
    dl.append(('d020101', {1: '小心，前面有野狼，还有尖刺。', 2: '谢谢提醒。',
                           3: '前方危险，只有正式的勇者才能通过。', 4: '我会证明自己的。'}))

    # Chapters 2-7 (030101 ... 080101): plain stages with their own enemies and an exit to the hub;
    # leaving 070101 unlocks the last one (080101), whose right edge plays the ending, an important
    # scene that # can't skip.
    for c, title, mtype, foes in ((3, '地下迷宫', 2, (2003, 2005, 2001)), (4, '石头城', 4, (2002, 2002, 2004)),
                                  (5, '圣石山', 3, (2001, 2003, 2004)), (7, '世界之树中层', 8, (2002, 2003, 2005)),
                                  (8, '世界之树上层', 8, (2002, 2002, 2003))):
        name = '0%d0101' % c
        art = level(W, marks=[(18, 14, '======'), (40, 16, '^^'), (44, 13, '======')])
        ev.append((name + '.orz', script([
            setup('m' + name, title, mtype, art, (3, 16), c, [
                op('savepoint', 10 + c, 1003, 8, 16), op('item', 20, 13, 0), op('item', 46, 12, 7 if c % 2 else 8)] +
                [op('enemy', 100 * c + i, f, 24 + 10 * i, 16, 4, 0) for i, f in enumerate(foes)]),
            exit_to(2, '0101.orz', 61, 63) if c < 7 else
            (2, 3, [([cond('area', -1, 61, 0, 63, 16)], [op('unlock', 8), op('jump', '0101.orz')])]) if c == 7 else
            (2, 3, [([cond('area', -1, 61, 0, 63, 16)], [op('noinput'), op('story', 'ending')])])])))
        dl.append(('d' + name, {1: title}))
    st.append(('ending', story('ending', 2, end_game=True)))
    dl.append(('ending', {1: '世界之树重新焕发了生机，怪物退回了森林深处。', 2: 'X的冒险到此告一段落。'}))

    # Chapter 5, 060101: the flight stage (map type 7, no tile map). Crows 2073/2074 come by
    # themselves; at the end of the sky the hero is back at the hub.
    ev.append(('060101.orz', script([
        setup('sky', '白云间', 7, None, (2, 9), 6, dialog='d060101'),
        (2, 3, [([cond('sky_end')], [op('jump', '0101.orz')])])])))
    dl.append(('d060101', {1: '白云间'}))
    return ev, dl, st


def make_texts():
    put('/help/help_main_menu.txt', tagged({1: '操作说明\\n2键跳跃，4/6键移动，8键爬下。\\n5键攻击或对话，7键重锤，9键突刺，0键技能。\\n*键切换形态，左软键打开菜单。'}))
    put('/help/help_game_in.txt', tagged({1: '操作说明\\n2键跳跃，1/3键斜跳，4/6键移动，连按4/6冲刺。\\n5键攻击或对话，7键重锤，9键突刺，0键技能。\\n*键切换形态。推着箱子走可以移动箱子。'}))
    put('/logo/about.txt', tagged({1: '幻想\\n一个关于世界之树的冒险故事。\\n版本 1.0'}))
    put('/help/load_tip.txt', tagged({i: t for i, t in enumerate(
        ['读取中……', '提示：按5键攻击。', '提示：攻击时按2键可以使出重锤。', '提示：攻击时按8键可以使出突刺。',
         '提示：按*键切换形态。', '提示：尖刺会造成伤害。', '提示：在石碑前按5键可以解读历史。',
         '提示：在存档石前按5键可以存档。', '提示：连击三十次可以发动必杀。', '提示：碳可以用来提升能力。',
         '提示：蓝色的成就碳很珍贵。'])}))
    put('/help/guide.txt', tagged({i: '指南%d：%s' % (i, t) for i, t in enumerate(  # topics 1, 3, 5 are shown
        ['按5键攻击，连续按下可以连击。\\n按2或8键继续。', '按*键切换形态。', '连击达到三十次时，按屏幕上的方向键！\\n按2或8键继续。',
         '拾取碳可以在菜单中提升能力。', '按提示的顺序按方向键。', '去冒险吧！'], 1)}))
    put('/data/point/miao_shu_role.txt', tagged({i: '角色能力%d：提升生命、攻击与防御。' % i for i in range(1, 31)}))
    put('/data/point/miao_shu_skill.txt', tagged({i: '技能%d：学会后可以在战斗中使用。' % i for i in range(1, 49)}))
    put('/data/point/miao_zhong_zu.txt', tagged({i + 1: '%s：森林中常见的怪物。' % n for i, n in enumerate(SPECIES)}))
    for f in range(1, 5):  # ids 1-20: the zones' ids (tablets and save stones) are history ids
        put('/data/history/history_0%d.txt' % f, tagged({i: '世界之树的第%d段历史：\\n古老的石碑记载着树与人的约定。' % i
                                                       for i in range(5 * f - 4, 5 * f + 1)}))


def make_tables():
    put('/data/point/point_role.txt', csv([(1 + r % 5, 1 + r % 5) for r in range(25)]))
    put('/data/point/point_skill.txt', csv([(1 + r % 3, 1 + r % 3) for r in range(30)]))
    put('/data/point/name_zu.txt', csv([(n,) for n in SPECIES]))
    put('/data/point/chengjiu.txt', csv(TITLES))
    put('/data/npc_path/path_npc_01.txt', csv(NPC_ROWS))
    for g, rows in ENEMY_PATHS.items():
        put('/data/enemy_path/path_enemy_0%d.txt' % g, csv(rows))
    for g, rows in ENEMY_DATA.items():
        put('/data/enemy_data/enemy_data_0%d.txt' % g, csv(rows))
    hexrow = lambda p: ['%06X' % c for c in p]
    # Hero palettes: one row per hero_N.png (there is one image, hero_1.png)
    for form in (1, 2):
        put('/data/color/color_role_0%d.txt' % form, csv([hexrow(hero_palette(form))]))
    put('/data/color/color_role_black_01.txt', csv([hexrow([0x202020 if i == 2 else c for i, c in enumerate(HERO_PAL)])]))
    put('/data/color/color_role_black_02.txt', csv([hexrow([0x404040 if i == 2 else c for i, c in enumerate(HERO_PAL)])]))
    # Enemy/NPC palettes: row 0 names the images, row k+1 is the palette of image k
    put('/data/color/color_enemy_01.txt', csv([['crow.png'], hexrow(enemy_palette(0x6060A0))]))
    put('/data/color/color_enemy_02.txt', csv([['bat.png'], hexrow(enemy_palette(0x909090))]))
    put('/data/color/color_enemy_013.txt', csv([['bird.png'], hexrow(enemy_palette(0xF0E0A0))]))
    put('/data/color/color_npc_01.txt', csv([['guard.png'], hexrow(enemy_palette(0x9090C0))]))
    put('/data/color/color_boss.txt', csv([['wolf.png'], hexrow(enemy_palette(0x603030))]))
    put('/data/color/color_bullet.txt', csv([hexrow(enemy_palette(0x80C0FF))]))


def main():
    if os.path.isdir(OUT):
        shutil.rmtree(OUT)
    make_images()
    make_sprites()
    make_texts()
    make_tables()
    ev, dl, st = maps_and_scripts()
    put('/event/event.wp', wp(ev))
    put('/dialog/dialog.wp', wp([(n, tagged(b)) for n, b in dl]))
    put('/story/story.wp', wp(st))
    for n in list(range(10)) + [90]:
        put('/music/%d.mid' % n, midi([60 + (n * 3 + k * 4) % 24 for k in range(8)], program=n % 8))


if __name__ == '__main__':
    main()
