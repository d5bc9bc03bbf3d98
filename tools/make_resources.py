#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: /res.bin (resources 0..14, laid out
as the readers in GameCanvas read them) and the jar PNGs (/20.png, /100-102.png, /110-111.png,
/120-121.png). All art is a flat placeholder; fonts are a plain 5x7 pixel font.
Standard library only.  Usage: python3 tools/make_resources.py"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, 'src', 'main', 'resources')


def u8(*v): return bytes(x & 255 for x in v)
def be16(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)
def be32(*v): return b''.join(struct.pack('>I', x & 0xFFFFFFFF) for x in v)
def le32(*v): return b''.join(struct.pack('<I', x) for x in v)


# ---------------------------------------------------------------- pixel canvas, font, encoders
def canvas(w, h, c=0): return [w, h, bytearray([c]) * (w * h)]


def fill(cv, x, y, w, h, c):
    for j in range(max(y, 0), min(y + h, cv[1])):
        for i in range(max(x, 0), min(x + w, cv[0])):
            cv[2][j * cv[0] + i] = c


# 5x7 glyphs: one hex byte per row, bit 4 = left column. Ink is moved to start at column 0.
FONT = dict(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:.-\',@+/\u00a9#%?\u00bf!', '''
0E11111F111111 1E11111E11111E 0E11101010110E 1E11111111111E 1F10101E10101F 1F10101E101010
0E11101711110F 1111111F111111 0E04040404040E 0702020202120C 11121418141211 1010101010101F
111B1515111111 11111915131111 0E11111111110E 1E11111E101010 0E11111115120D 1E11111E141211
0F10100E01011E 1F040404040404 1111111111110E 11111111110A04 1111111515150A 11110A040A1111
11110A04040404 1F01020408101F 0E11131519110E 040C040404040E 0E11010204081F 1F02040201110E
02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808 0E11110E11110E 0E11110F01020C
00040400040400 00000000000404 0000001E000000 04040000000000 00000000040408 0E11171517100E
0004041F040400 01010202040408 0E111D191D110E 0A0A1F0A1F0A0A 18190204081303 0C120204080008
0400040810120C 04040404040004'''.split()))


def glyph(ch):
    rows = [int(FONT[ch][i:i + 2], 16) for i in range(0, 14, 2)]
    pts = [(x, y) for y, r in enumerate(rows) for x in range(5) if r >> (4 - x) & 1]
    x0 = min(x for x, _ in pts)
    return [(x - x0, y) for x, y in pts]


def ink(ch): return max(x for x, _ in glyph(ch)) + 1


def text(cv, s, x, y, c, shadow=None, k=1):
    """Draws s with the 5x7 font scaled by k; returns the x after the last glyph."""
    for ch in s:
        if ch != ' ':
            for layer, col in ((1, shadow), (0, c)):
                if col is not None:
                    for gx, gy in glyph(ch):
                        fill(cv, x + gx * k + layer, y + gy * k + layer, k, k, col)
        x += (ink(ch) if ch != ' ' else 3) * k + k
    return x


def text_width(s, k=1): return sum((ink(c) if c != ' ' else 3) * k + k for c in s) - k


def rle_image(cv, palettes):
    """Palettised RLE image as GameCanvas.loadImage reads it."""
    w, h, px = cv
    n = len(palettes[0])
    bits = (n - 1).bit_length()
    data, i = bytearray(), 0
    while i < len(px):
        j = i + 1
        while j < len(px) and px[j] == px[i] and j - i < 1 << (8 - bits):
            j += 1
        data.append((j - i - 1) << bits | px[i])
        i = j
    out = b'IMG\0' + be16(w, h) + u8(0, bits) + be32(len(data)) + u8(len(palettes), n)
    return out + b''.join(be32(*p) for p in palettes) + bytes(data)


def png(cv, pal):
    """8-bit palette PNG; pal holds 0xAARRGGBB colours."""
    w, h, px = cv
    raw = b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h))
    def chunk(t, d): return be32(len(d)) + t + d + be32(zlib.crc32(t + d))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal))
    if any(c >> 24 != 255 for c in pal):
        out += chunk(b'tRNS', bytes(c >> 24 for c in pal))
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


CLEAR, WHITE, BLACK, YELLOW = 0, 0xFFFFFFFF, 0xFF000000, 0xFFFFFF00

# --------------------------------------------------------------------- fonts (res 5 and 6)
# Glyph tables of GameCanvas: fontCharWidths / glyphHeights / glyphSpacing, glyph order of
# charToGlyph and the symbol string ":.-',@+/(c)#%?(inv?)!" at 39 (textWidth, drawText).
W0 = [16, 15, 15, 16, 15, 14, 15, 17, 8, 14, 17, 13, 19, 17, 15, 14, 15, 15, 14, 15, 15, 16, 19, 18,
      15, 15, 16, 15, 15, 12, 14]
W2 = [7, 7, 7, 7, 6, 6, 7, 7, 4, 6, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 6, 6, 4, 4, 4, 6, 4, 6, 6,
      6, 6, 6, 6, 6, 6, 2, 2, 5, 2, 4, 7, 6, 5, 7, 7, 6, 5, 5, 3, 3, 7, 7, 7, 7]
ABC = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ'
ORDER0 = ABC + '   .-'                                   # font 0: '.'/'0' -> 29, '-'/'1' -> 30
ORDER2 = ABC + '   0123456789:.-\',@+/\u00a9#%?\u00bf!'   # font 2
FONTPAL = [[CLEAR, WHITE, BLACK], [CLEAR, YELLOW, BLACK]]  # palette 1 = highlight (yellow)


def font_image(order, widths, cell_h, k, w, h):
    cv = canvas(w, h)
    for g, ch in enumerate(order):
        if ch != ' ':
            iw = ink(ch) * k + 1                            # ink plus 1 px shadow
            assert iw <= widths[g], (ch, iw, widths[g])
            text(cv, ch, (widths[g] - iw) // 2 if k > 1 else 0, g * cell_h + 1, 1, 2, k)
    return rle_image(cv, FONTPAL)


FONT0 = font_image(ORDER0, W0, 16, 2, 19, 496)   # 9424 px = the 9424-int pixelBuffer
FONT2 = font_image(ORDER2, W2, 9, 1, 7, 534)     # 7x534: the highlight code reads 7x534 pixels

# ------------------------------------------------------------------ teams and players (res 10)
# Kit colour indices passed to createSprite/setKitColors (code side): 0..11 kit colours,
# 12..15 skin (look bits 6-7), 15..22 hair (look bits 3-5; hair code 4 = same as skin).
KIT_RGB = [0xF0F0F0, 0x202020, 0xD02020, 0x2040D0, 0xF0D020, 0x20A040, 0xF08020, 0x60B0F0,
           0x102060, 0x802030, 0x7030A0, 0x909090, 0xF0C8A0, 0xD0A070, 0xA07040, 0x604020,
           0x101010, 0xE0C040, 0x704010, 0x402010, 0xC05020, 0xA0A0A0, 0xA07030]
TEAMS = '''ALDORIA BELMARK CARVONIA DUNMORE ESTRAVA FALMIRA GORVANIA HELSTRAND IRVALIA JORDESSA
KALTERRA LUMBRIA MARVOSA NORDELIA OSTRAVIA PELORIA QUENMARK RAVENTIA SALVORIA TARMENIA ULSTRIA
VALDORIA WESLANDIA XENTARIA YELVANIA ZORBIA ARKELIA BRANDOVA CELMORIA DORVALIA ELBRIA FENDORIA
GALMIRA HARVELIA ISTRENIA JALMORA KORVESSA LANDORIA MIRELDA NOVALIA ORMANIA PARVELIA RUSKARIA
SELVARIA TORVALIA UMBERIA VESTORIA WINDARIA'''.split() + ['ALL STARS']   # team 48 is hidden
ABBR = [t[:3] for t in TEAMS[:48]] + ['AST']
assert len(TEAMS) == 49 and len(set(ABBR)) == 49 and all(len(t) <= 10 and set(t) <= set(ABC + ' ') for t in TEAMS)


class Rand:  # small fixed LCG so every run gives the same names
    s = 20240601
    def __call__(self, n):
        self.s = (self.s * 1103515245 + 12345) & 0x7FFFFFFF
        return (self.s >> 8) % n
rnd = Rand()


def player_names(n):
    on = 'B BR C D DR F G GR H J K KR L M N P R S ST T TR V W Z'.split()
    vo = 'A E I O U A E O'.split()
    end = ['', '', 'N', 'R', 'S', 'L', 'K', 'T', 'M', 'X']
    names = []
    while len(names) < n:
        s = ''.join(on[rnd(len(on))] + vo[rnd(len(vo))] for _ in range(2 + rnd(2))) + end[rnd(len(end))]
        if 4 <= len(s) <= 8 and s not in names:
            names.append(s)
    return names


def res10():
    rating = [95 - t for t in range(32)] + [62 - t for t in range(16)] + [99]
    pool, teams, players, kits = bytearray(), bytearray(), bytearray(), []
    names = player_names(49 * 11)
    shirts = [2, 3, 0, 4, 1, 7, 9, 5, 10, 8, 11]         # colour 6 (orange) is left to keepers
    combos = [(sh, so) for so in (0, 1, 8, 3, 2) for sh in shirts if so != sh]
    for t, name in enumerate(TEAMS):
        sh, shorts = combos[t]
        kit = (sh, shorts, sh, shorts, sh, shorts)           # kit A; kit B = colours reversed
        assert t == 48 or kit[:3] not in kits
        kits.append(kit[:3])
        lvl = min(3, max(0, (rating[t] - 45) // 14))
        style = t % 4                                        # formation record of res 11
        teams += be16(len(pool)) + u8(len(name)) + ABBR[t].encode() + u8(*kit, style)
        teams += be16(1 + 11 * t) + u8(lvl << 4 | min(3, max(0, (rating[t] - 40 + 9 * (t % 2)) // 15)))
        pool += name.encode()
        for s in range(11):
            nm = names[t * 11 + s]
            role = 0 if s == 0 else 1 if s < 5 else 2 if s < 9 else 3
            q = lambda v: min(3, max(0, v))
            lv = q((rating[t] - 40) // 20 + (s + t) % 2)
            sk = [q(lv - (role == 0)), lv, q(lv + (role == 3) - (role == 1) + (role == 0)),
                  q(lv + (role == 1) - (role == 3))]           # speed, control, attack/keeping, defence
            look = rnd(4) << 6 | rnd(8) << 3 | len(nm) - 4   # skin code, hair code, length - 4
            players += be16(len(pool)) + u8(look, sk[0] | sk[1] << 2 | sk[2] << 4 | sk[3] << 6)
            pool += nm.encode()
    assert len(pool) <= 4094, len(pool)
    out = u8(*rating) + teams + players + bytes(pool) + bytes(4094 - len(pool))
    assert len(out) == 7083
    return out


# ------------------------------------------------------------------------ formations (res 11)
# The 67-byte record that Match.setFormation reads: [0] formation number, then 11 x (role 0 GK/
# 1 DF/2 MF/3 FW, slotX, baseY, altY, slotY, 0): slotX -10..10 across the pitch, the depths -16 (own
# goal line)..16 when attacking, normally and when defending, in units of 32 world units.
def res11():
    shapes = [(4, 4, 2), (4, 3, 3), (3, 5, 2), (5, 3, 2)]
    out = u8(len(shapes))
    for n, shape in enumerate(shapes):
        rec = u8(n) + u8(0, 0, -15, -16, -16, 0)
        for role, (cnt, ys) in enumerate(zip(shape, ((-4, -10, -12), (4, -2, -6), (10, 4, -1))), 1):
            for i in range(cnt):
                rec += u8(role, round(-8 + 16 * i / (cnt - 1)), *ys, 0)
        assert len(rec) == 67
        out += rec
    return out


# ------------------------------------------------------------------------------- texts (res 12)
# Index: text. '^' = line break (wrapped texts), '*' = line break in 207, leading '-' = yellow
# line in the credits (182). Titles and match messages use font 0: letters and spaces only.
TEXTS = '''
0 MAIN MENU
1 MATCH SETUP
2 SELECT TEAM
3 SELECT KIT
5 COACH
6 CUP
7 LEAGUE
8 RESULT
10 RESULTS
11 TEAM INFO
12 MATCH
13 LINE UP
14 OK
19 QUICK MATCH
20 FRIENDLY
21 CUP
22 LEAGUE
23 TRAINING
24 HALL OF FAME
25 OPTIONS
26 MORE GAMES
27 ABOUT
28 EXIT
29 MUSIC
30 HELP
31 DEMO
32 DURATION
33 LEVEL
34 EXTRA TIME
39 EASY
40 NORMAL
41 HARD
44 CLASS A CUP
45 CLASS B CUP
46 OPEN CUP
47 CLASS A LEAGUE
48 CLASS B LEAGUE
49 OPEN LEAGUE
52 SPD
53 CTL
54 ATT
55 DEF
56 GK
57 HOME KIT
58 AWAY KIT
59 FULL DEFENCE
60 DEFENCE
61 BALANCED
62 ATTACK
63 FULL ATTACK
65 KICK OFF
66 LINE UP
67 TACTICS
68 SIMULATE
69 RESUME
70 OPTIONS
71 QUIT MATCH
72 EXIT GAME
73 LINE UP
74 TACTICS
75 NEW GAME
76 SAVED GAME
77 POS
78 PTS
79 W
80 D
81 L
82 GD
84 GROUP
85 LAST 16
86 QUARTER FINAL
87 SEMI FINAL
88 FINAL
89 FIRST HALF
90 SECOND HALF
91 EXTRA TIME 1
92 EXTRA TIME 2
93 END OF
94 CORNER
95 GOAL KICK
96 FOUL
97 THROW IN
98 PENALTIES
99 FREE KICK
100 OFFSIDE
101 FORMATION
102 TACKLES
103 YOU CAUGHT HIM
104 THE STEWARDS GOT HIM
105 CAUGHT AT ONCE
106 HE RAN OFF
107 HE GOT AWAY
108 HE GOT AWAY
109 TIME LEFT
110 TACKLES TRIED
111 CAUGHT
112 A STREAKER
113 CATCH HIM
114 WITH A TACKLE
115 HE IS BACK
116 CATCH HIM AGAIN
117 OK
118 BACK
119 SKIP
120 GK
121 DF
122 MF
123 FW
126 YES
127 NO
128 YOU ARE OUT OF THE CUP
129 LOADING MATCH
130 PAUSE
131 ON
132 OFF
133 CLASS A
134 CLASS B
135 OPEN
136 PLAY WITH MUSIC?
137 NO TROPHIES^WON YET
138 PRESS ANY KEY
140 START A NEW CUP
141 NO CUP SAVED
142 START A NEW LEAGUE
143 NO LEAGUE SAVED
144 THIS REPLACES THE^SAVED GAME
145 TROPHY
146 ROUND
155 WON
156 DRAWN
157 LOST
160 USE KEYS 2 TO 9 TO WRITE YOUR NAME
161 PRESS OK TO CONTINUE
162 CHOOSE AN OPTION
163 LEFT OR RIGHT TO SEE EACH GROUP
164 LEFT OR RIGHT TO CHANGE THE VALUE
165 PRESS OK AGAIN TO CONFIRM
166 PRESS BACK TO RETURN
167 USE THE ARROWS TO PICK A TEAM
168 LEFT OR RIGHT TO CHANGE THE KITS
169 UP OR DOWN TO SEE EACH TROPHY
170 HOW TO PLAY^^MOVE WITH THE ARROWS^OR KEYS 2, 4, 6 AND 8.^PRESS FIRE OR 5 TO^PASS AND TO SHOOT.^THE ARROW ABOVE A^PLAYER SHOWS WHO^YOU CONTROL.^^IN THE MENUS OK^SELECTS AND BACK^RETURNS.^^WIN A CUP OR A^LEAGUE TO ENTER THE^HALL OF FAME.
171 MOVE YOUR PLAYER^WITH THE ARROW KEYS.
172 TAP FIRE TO PASS TO^THE MARKED TEAM MATE.
173 HOLD FIRE NEAR GOAL^AND LET GO TO SHOOT.
174 THE POWER BAR SHOWS^HOW HIGH THE SHOT GOES.
175 THE SLIDER AIMS^ACROSS THE GOAL.
176 WITHOUT THE BALL^FIRE TACKLES.
177 CONGRATULATIONS!
178 YOU ARE THE CHAMPIONS
182 -FOOTBALL^VERSION ^^-GAME CODE^THE DEVELOPERS^^-ART^PLACEHOLDER ART^^-MUSIC^PLACEHOLDER TUNES^^-TEXTS^PLACEHOLDER TEXTS^^THANKS FOR PLAYING
183 LOADING
184 KEEP THE BALL MOVING^WITH SHORT PASSES.
185 A TIRED PLAYER IS^SLOWER. WATCH THE^ENERGY BAR.
186 CHANGE YOUR TACTICS^FROM THE PAUSE MENU.
187 SHOOT FROM INSIDE THE^PENALTY AREA FOR A^BETTER CHANCE.
188 DEFENDERS SHOULD STAY^BETWEEN THE BALL AND^THEIR OWN GOAL.
189 A DRAW IN A KNOCKOUT^ROUND GOES TO EXTRA^TIME AND PENALTIES.
190 THE ARROW SHOWS THE^PLAYER YOU CONTROL.
191 THE POWER BAR SHOWS^HOW HARD YOU KICK.
192 SWAP PLAYERS IN THE^LINE UP BEFORE THE^MATCH.
193 WIN YOUR GROUP TO^REACH THE KNOCKOUT^ROUNDS.
194 THREE POINTS FOR A WIN,^ONE FOR A DRAW.
195 EXIT
196 BACK
197 MAIN MENU
198 PICTURE ONE
199 NO GAME LISTED HERE
200 PICTURE TWO
201 NO GAME LISTED HERE
202 PICTURE THREE
203 NO GAME LISTED HERE
204 PRESS FIRE TO OPEN
205 THE LINK
206 PRESS FIRE TO OPEN THE LINK
207 NO MORE GAMES*ARE LISTED*ON THIS PHONE
'''
FONT0_TEXTS = [0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 21, 22, 24, 25, 27, 30, 67, 71, 72, 76, 94, 95,
               96, 97, 98, 99, 100, 130]


def texts():
    t = ['NOT USED'] * 208                                   # indices no present code reads
    for line in TEXTS.strip().split('\n'):
        i, s = line.split(' ', 1)
        t[int(i)] = s
    for i, s in enumerate(t):
        assert set(s) <= set(ABC + '0123456789 .,-\':!?/+^*'), i
        assert i not in FONT0_TEXTS or set(s) <= set(ABC + ' '), i
    return t


# ------------------------------------------------------------------- pitch tiles and tile map
def proj(x, y, z=0):
    """GameCanvas.projectPoint: world (1/256 units) -> map pixels."""
    return 1391 + ((y * 420 >> 8) + (x * 384 >> 8) >> 8), 560 + ((y * 140 >> 8) + (x * -128 >> 8) - z >> 8)


MAP_W, MAP_H = 174, 70          # 2784 x 1120 px; the pitch spans x 48..2735, y 112..1007


def pitch():
    """Lines of constant world x run at screen slope +1/3 ('\\', Y - X/3 = c), lines of constant
    world y at -1/3 ('/', Y + X/3 = d). c and d are rounded to multiples of 16, so every line
    passes tile corners every 48 px and only 6 line tiles are needed (3 phases x 2 slopes)."""
    def q(v): return int(round(v / 16.0)) * 16
    def c(x): X, Y = proj(x * 256, 0); return q(Y - X / 3)
    def d(y): X, Y = proj(0, y * 256); return q(Y + X / 3)
    lines = set()
    def xline(x, y1, y2):                               # world x = const, from world y1 to y2
        cc, (a, b) = c(x), sorted((3 * (d(y1) - c(x)) // 2, 3 * (d(y2) - c(x)) // 2))
        lines.update((X, cc + X // 3) for X in range(a, b))
    def yline(y, x1, x2):
        dd, (a, b) = d(y), sorted((3 * (d(y) - c(x1)) // 2, 3 * (d(y) - c(x2)) // 2))
        lines.update((X, dd - 1 - X // 3) for X in range(a, b))
    for x in (-528, 0, 528):
        xline(x, -336, 336)                             # goal lines and halfway line
    for s in (-1, 1):
        yline(s * 336, -528, 528)                       # touchlines
        for depth, half in ((166, 190), (64, 102)):     # penalty area, goal area
            xline(s * (528 - depth), -half, half)
            for y in (-half, half):
                yline(y, s * 528, s * (528 - depth))
    marks = set()
    for i in range(3000):                               # centre circle, radius 9.2 m
        t = i * 2 * math.pi / 3000
        marks.add(proj(int(92 * 256 * math.cos(t)), int(92 * 256 * math.sin(t))))
    for x in (-418, 0, 418):                            # penalty spots and centre spot
        X, Y = proj(x * 256, 0)
        marks.update((X + i, Y + j) for i in (-1, 0) for j in (-1, 0))
    cells = {}
    for layer, px in enumerate((lines, marks)):
        for X, Y in px:
            cells.setdefault((X >> 4, Y >> 4), (set(), set()))[layer].add((X & 15, Y & 15))
    bg, fg = [frozenset()], []                          # bg tile 0 = plain grass
    for b, _ in cells.values():
        if b and frozenset(b) not in bg:
            bg.append(frozenset(b))
    grid = bytearray(u8(0, 255)) * (MAP_W * MAP_H)
    for (cx, cy), (b, f) in sorted(cells.items()):
        b, f = frozenset(b), frozenset(f)
        if f and not b and f not in fg and (f in bg or len(bg) < 50):
            b, f = f, frozenset()                       # mark-only cell: grass+mark bg tile
        for tiles, t in ((bg, b), (fg, f)):
            if t and t not in tiles:
                tiles.append(t)
        grid[2 * (cy * MAP_W + cx)] = bg.index(b)
        grid[2 * (cy * MAP_W + cx) + 1] = fg.index(f) if f else 255
    assert len(bg) <= 50 and len(fg) <= 64
    sheet = canvas(80, 160)
    for i, t in enumerate(bg):
        for x, y in t:
            sheet[2][(i // 5 * 16 + y) * 80 + i % 5 * 16 + x] = 1
    top, bottom = ([80, 80, sheet[2][:6400]], [80, 80, sheet[2][6400:]])
    fgs = canvas(128 if fg else 16, 16 * max(1, (len(fg) + 7) // 8))
    for i, t in enumerate(fg):
        for x, y in t:
            fgs[2][(i // 8 * 16 + y) * fgs[0] + i % 8 * 16 + x] = 1
    grass = [[0xFF3C8C3C, 0xFFF0F0F0]]
    mp = be16(1) + le32(12 + len(grid)) + be16(0, 0, MAP_W, MAP_H, 16, 16) + grid
    return rle_image(top, grass), rle_image(bottom, grass), png(fgs, [CLEAR, 0xFFF0F0F0]), mp, len(bg), len(fg)


# --------------------------------------------------------------------------- sprite types
def art(rows, key, ax, ay, dx=0, dy=0, mirror=False):
    """ASCII art -> {(x, y): band}, relative to the anchor (ax, ay) of the art."""
    return {(((len(r) - 1 - x) if mirror else x) - ax + dx, y - ay + dy): key[ch]
            for y, r in enumerate(rows) for x, ch in enumerate(r) if ch in key}


def rects(pix):
    """Splits a frame into flat rectangles (band, x, y, w, h), w <= 32 and h <= 16."""
    left, out = dict(pix), []
    for x, y in sorted(pix, key=lambda p: (p[1], p[0])):
        if (x, y) in left:
            b, w, h = left[x, y], 1, 1
            while w < 32 and left.get((x + w, y)) == b:
                w += 1
            while h < 16 and all(left.get((x + i, y + h)) == b for i in range(w)):
                h += 1
            for i in range(w):
                for j in range(h):
                    del left[x + i, y + j]
            out.append((b, x, y, w, h))
    return out


def sprite(sid, frames, anims):
    """One ObjectType record (SpriteData.load) with its 2 leading bytes. A piece (x, y, w, h) is
    a w x h block of band b of the sheet: x 0, y 16*b. Frame parts: piece, flags 0, dx, dy."""
    pieces, fr = [], b''
    for pix in frames:
        parts = rects(pix)
        assert len(parts) < 256
        fr += be16(0) + u8(len(parts))
        for b, x, y, w, h in parts:
            key = (0, 16 * b, w, h)
            if key not in pieces:
                if sid == 122 and len(pieces) == 48:
                    pieces.append((0, 0, 1, 1))         # piece 48 of id 122 is drawn only when paused
                pieces.append(key)
            assert -128 <= x < 128 and -128 <= y < 128
            fr += u8(pieces.index(key), 0, x, y)
    out = be16(0, sid, len(pieces)) + b''.join(u8(*p) for p in pieces) + be16(len(frames)) + fr
    out += be16(len(anims))
    for steps in anims:                                  # step: 9-bit frame, 7-bit duration
        out += u8(0, len(steps)) + b''.join(u8(f, d << 1 | f >> 8) for f, d in steps)
    return out, pieces


UPPER = ['...HHHH...', '..HHHHHH..', '..SSSSSS..', '..SSSSSS..', '...SSSS...', '....SS....',
         '.TTTTTTTT.', 'TTTTTTTTTT', 'TTTTTTTTTT', 'STTTTTTTTS', 'STTTTTTTTS', 'G.TTTTTT.G']
LEGS = ['..PPPPPP..', '..PPPPPP..', '..PPPPPP..', '..SS..SS..', '..SS..SS..', '..WW..WW..',
        '..OO..OO..', '..OO..OO..', '..OO..OO..', '..KK..KK..']
STRIDE = ['..PPPPPP..', '..PPPPPP..', '.PPP..PPP.', '.SS....SS.', '.SS....SS.', '.WW....WW.',
          'OO......OO', 'OO......OO', 'OO........', 'KKK.....KK']


def footballer(glove):
    """Frames 0 stand, 1 and 2 running (legs alternate). 10x22 px, anchor at the feet:
    dx -5..4, dy -22..-1. Bands: 0 shirt 1 shorts 2 socks 3 skin 4 hair 5 black 6 white."""
    key = dict(T=0, P=1, O=2, S=3, H=4, K=5, W=6, G=glove)
    run = lambda m: {**art(UPPER, key, 5, 22), **art(STRIDE, key, 5, 10, mirror=m)}
    return [{**art(UPPER, key, 5, 22), **art(LEGS, key, 5, 10)}, run(False), run(True)]


def player_anims():
    a = [[(1, 3), (2, 3)] for _ in range(256)]           # default: running loop
    a[0] = [(0, 1)]                                      # standing
    a[29] = a[31] = [(1, 5), (2, 5)]                     # walk / kit preview
    a[42] = a[43] = [(0, 1)]                             # standing (frozen until the match starts)
    return a


BALL = [['.WWW.', 'WWKWW', 'WKKKW', 'WWKWG', '.WGG.'], ['.WKW.', 'WWWWW', 'KWWWK', 'WWWWG', '.KGG.']]


def goal(sx):
    """Goal at world x = sx*135168 (posts |y| = 9216, bar z = 9216, net back at x = sx*141568),
    drawn relative to the projected goal-line centre. Band 0 white posts/bar, 1 grey net."""
    gx, bx = sx * 135168, sx * 141568
    ax, ay = proj(gx, 0)
    def P(x, y, z=0): X, Y = proj(x, y, z); return X - ax, Y - ay
    pix = {}
    def line(p, q, b, t=1):
        n = max(abs(q[0] - p[0]), abs(q[1] - p[1]), 1)
        for i in range(n + 1):
            for k in range(t):
                pix[p[0] + round((q[0] - p[0]) * i / n), p[1] + round((q[1] - p[1]) * i / n) + k] = b
    for y in (-9216, 9216):                             # net: back posts, roof edges, back bar
        line(P(bx, y), P(bx, y, 9216), 1)
        line(P(gx, y, 9216), P(bx, y, 9216), 1)
    line(P(bx, -9216, 9216), P(bx, 9216, 9216), 1)
    for y in (-9216, 9216):                             # posts 2 px wide, then the crossbar
        (x0, y0), (x1, y1) = P(gx, y), P(gx, y, 9216)
        line((x0, y0), (x1, y1), 0)
        line((x0 + 1, y0), (x1 + 1, y1), 0)
    line(P(gx, -9216, 9216), P(gx, 9216, 9216), 0, 2)
    return pix


FLAG = {**{(0, -y): 0 for y in range(1, 15)}, **{(x, -y): 1 for x in range(1, 5) for y in range(11, 15)}}
ARROW_DOWN = ['..###..', '..###..', '..###..', '..###..', '#######', '.#####.', '..###..', '...#...']
ARROW_RIGHT = ['....#...', '....##..', '#######.', '########', '#######.', '....##..', '....#...']
Y_, R_, G_, W_, B_, O_ = range(6)                         # effect bands


def arrows(band, bounce=0):
    """Up, right, down, left. Up/down: 7x8, dx -3..3, dy -8..-1 (tip at -8 resp. -1).
    Left/right: 8x7, dx -4..3, dy -3..3. bounce moves the arrow towards its tip."""
    k = {'#': band}
    return [art(ARROW_DOWN[::-1], k, 3, 8, dy=-bounce), art(ARROW_RIGHT, k, 4, 3, dx=bounce),
            art(ARROW_DOWN, k, 3, 8, dy=bounce), art(ARROW_RIGHT, k, 4, 3, dx=-bounce, mirror=True)]


def effects():
    f = [{}] + arrows(Y_) + arrows(R_) + arrows(R_, 2)    # frames 0 empty, 1-4, 5-8, 9-12
    f += [art(['.####.', '######', '.####.'], {'#': G_}, 3, 2),                        # 13
          art(['..######..', '##########', '##########', '..######..'], {'#': G_}, 5, 3),  # 14
          art(['...#...', '..#.#..', '.#...#.', '#.....#', '.#...#.', '..#.#..', '...#...'],
              {'#': Y_}, 3, 3),                                                          # 15
          art(['###'] * 3, {'#': B_}, 1, 3), art(['###'] * 3, {'#': R_}, 1, 3),          # 16, 17
          art(['##...##', '###.###', '.#####.', '..###..', '.#####.', '###.###', '##...##'],
              {'#': R_}, 3, 3),                                                          # 18
          art(['..###..', '.#####.', '#######', '#######', '#######', '.#####.', '..###..'],
              {'#': Y_}, 3, 3),                                                          # 19
          art(ARROW_RIGHT, {'#': O_}, 4, 3, mirror=True), art(ARROW_RIGHT, {'#': O_}, 4, 3)]  # 20, 21
    a = [[(0, 1)] for _ in range(256)]                    # ids without a known use: empty frame
    for i in range(8):
        a[i] = [(i + 1, 1)]                               # 0-3 yellow, 4-7 red: up right down left
    for i in range(4):
        a[12 + i] = [(5 + i, 3), (9 + i, 3)]              # 12-15 red, bouncing
    for i, fr in ((8, 14), (9, 13), (10, 15), (16, 16), (17, 17), (18, 18), (19, 19), (20, 20), (21, 21)):
        a[i] = [(fr, 1)]
    return f, a


def res12():
    t = texts()
    enc = [s.encode('ascii') for s in t]
    offs, o = [], 0
    for b in enc:
        offs.append(o)
        o += 2 + len(b)
    blob = be16(len(t)) + be32(*offs) + b''.join(be16(len(b)) + b for b in enc)
    blob += MAP
    gl, gr = goal(-1), goal(1)
    def box(pix, m=2): return (min(x for x, _ in pix) - m, min(y for _, y in pix) - m,
                               max(x for x, _ in pix) + m + 1, max(y for _, y in pix) + m + 1)
    ents = []
    def ent(kind, anim, x, y, b):
        ents.append(be16(0) + u8(kind, anim, 0, 0) + be16(x, y, x + b[0], y + b[1], x + b[2], y + b[3]))
    for i in range(20):
        ent(0, 0, 0, 0, (-6, -24, 6, 0))                  # 10 home, then 10 away outfield players
    for i in range(2):
        ent(1, 0, 0, 0, (-6, -24, 6, 0))                  # home keeper, away keeper
    ent(2, 0, 0, 0, (-4, -8, 4, 0))                       # ball
    (lx, ly), (rx, ry) = proj(-135168, 0), proj(135168, 0)
    ent(3, 0, lx, ly, box(gl))                            # goals at the projected goal-line centres
    ent(3, 1, rx, ry, box(gr))
    ent(3, 2, 48, 639, (-4, -16, 4, 2))                   # corner flag, moved to the nearest corner
    for anim in (2, 6, 8, 10, 16):                        # cursor, pass target cursor, ball shadow,
        ent(4, anim, 0, 0, (-8, -10, 8, 10))              # + 2 spare effects
    blob += be16(0) + be16(len(ents)) + b''.join(ents)
    ef, ea = effects()
    types = [sprite(122, footballer(3), player_anims()), sprite(123, footballer(6), player_anims()),
             sprite(120, [art(r, dict(W=0, K=1, G=2), 2, 5) for r in BALL], [[(0, 1), (1, 1)]] * 256),
             sprite(121, [gl, gr, FLAG], [[(0, 1)], [(1, 1)], [(2, 1)]] + [[(0, 1)]] * 253),
             sprite(124, ef, ea)]
    blob += be16(len(types)) + b''.join(s for s, _ in types)
    return be16(0) + blob, types


# ---------------------------------------------------------------------------------- MIDI (res 14)
def midi(notes, prog, tempo=400000):
    """Format-0 Standard MIDI File, 96 ticks per quarter; notes: (key or 0 for a rest, ticks)."""
    def vlq(n):
        b = [n & 127]
        while n > 127:
            n >>= 7
            b.insert(0, n & 127 | 128)
        return bytes(b)
    ev, wait = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big') + u8(0, 0xC0, prog), 0
    for key, ticks in notes:
        if key:
            ev += vlq(wait) + u8(0x90, key, 100) + vlq(ticks) + u8(0x80, key, 0)
            wait = 0
        else:
            wait += ticks
    ev += vlq(wait) + b'\xff\x2f\0'
    return b'MThd' + be32(6) + be16(0, 1, 96) + b'MTrk' + be32(len(ev)) + ev


TUNES = [  # (program, notes); tracks 10 (menu/title) and 11 (key feedback) are the ones played
    (0, [(72, 48), (76, 48), (79, 96)]), (0, [(79, 48), (76, 48), (72, 96)]),
    (56, [(67, 48), (72, 48), (76, 48), (79, 144)]), (56, [(72, 96), (67, 96), (60, 192)]),
    (0, [(60, 48), (64, 48), (67, 48), (72, 48)]), (0, [(72, 48), (67, 48), (64, 48), (60, 48)]),
    (73, [(84, 48), (0, 24), (84, 48)]), (73, [(84, 192)]),
    (0, [(65, 48), (69, 48), (72, 96)]), (0, [(62, 48), (65, 48), (69, 96)]),
    (0, [(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (64, 48), (65, 48), (69, 48), (72, 48),
         (77, 96), (72, 48), (69, 48), (67, 48), (71, 48), (74, 48), (79, 96), (74, 48), (71, 48),
         (72, 192)]),
    (115, [(84, 24)])]


def res14():
    tracks = [midi(n, p) for p, n in TUNES]
    offs = [0]
    for t in tracks:
        assert len(t) <= 5100
        offs.append(offs[-1] + len(t))
    return le32(len(offs)) + le32(*offs) + b''.join(tracks)     # count = tracks + 1


# ---------------------------------------------------------------------------- the other images
def flat(w, h, argb): return rle_image(canvas(w, h), [[argb]])


def flags():
    """res 4: 13x10 cells stacked; cell 0 = team 48 / none, cell t+1 = team t (stripes in the
    kit A colours: shirt, shorts, shirt)."""
    cv = canvas(13, 490, 11)
    for t in range(48):
        r = DB[49 + 16 * t + 6:49 + 16 * t + 12]
        for x0, w, c in ((0, 4, r[0]), (4, 5, r[1]), (9, 4, r[0])):
            fill(cv, x0, 10 * (t + 1), w, 10, c)
    return rle_image(cv, [[0xFF000000 | c for c in KIT_RGB[:12]]])


def bars():
    """res 7, 88x25: rows 0-9 bar frame (white outline around x 2..50, y 2..8), rows 10-16
    shot power fill (x 0..48) and end cap (49..63), power marker x 67..69 rows 10-18, rows 17-23
    energy/level fill (0..48), stamina cap x 49..61 rows 17-24, map cursors x 62..66 (normal)
    and 68..72 (highlighted), rows 19-23."""
    cv = canvas(88, 25)
    for x, y, w, h, c in ((1, 1, 51, 1, 1), (1, 9, 51, 1, 1), (1, 1, 1, 9, 1), (51, 1, 1, 9, 1),
                          (0, 10, 49, 7, 2), (49, 10, 15, 7, 4), (67, 10, 3, 9, 1), (0, 17, 49, 7, 3),
                          (49, 17, 13, 8, 4), (62, 19, 5, 5, 1), (68, 19, 5, 5, 5)):
        fill(cv, x, y, w, h, c)
    return rle_image(cv, [[CLEAR, WHITE, 0xFFFF8020, 0xFF30C040, 0xFF606060, YELLOW]])


def side_frame():
    """res 8, 64x12, drawn at x 0 and x 176: pillars at columns 0-5 and 58-63."""
    cv = canvas(64, 12)
    fill(cv, 0, 0, 6, 12, 1)
    fill(cv, 58, 0, 6, 12, 1)
    return rle_image(cv, [[CLEAR, 0xFF145028]])


def label_png(w, h, bg, s, k=2):
    cv = canvas(w, h, 1)
    text(cv, s, (w - text_width(s, k)) // 2, (h - 7 * k) // 2, 2, 3, k)
    return png(cv, [CLEAR, bg, WHITE, BLACK])


def arrow_png(right, argb):
    cv = canvas(12, 20)
    for x in range(12):                                  # column x of a right arrow is 20-2n tall
        n = x * 10 // 12
        fill(cv, x if right else 11 - x, n, 1, 20 - 2 * n, 1)
    return png(cv, [CLEAR, argb])


def menu_bars():
    """res 13 #4, 240x45: rows 0-27 selected entry, 28-44 normal entry (row 44 dark edge)."""
    cv = canvas(240, 45, 0)
    fill(cv, 0, 28, 240, 16, 1)
    fill(cv, 0, 44, 240, 1, 2)
    return png(cv, [0xFFEE8F00, 0xFF2C4A60, 0xFF101820])


def res13(fg_png):
    tiny = png(canvas(1, 1), [CLEAR])
    imgs = [tiny, tiny, fg_png, label_png(112, 24, 0xFF1E6E2E, 'FOOTBALL'), menu_bars()]
    offs = [0]
    for p in imgs:
        offs.append(offs[-1] + len(p))
    out = be32(len(offs)) + be32(*offs) + b''.join(imgs)     # 6 offsets: image i = off[i]..off[i+1]
    assert len(out) <= 7301, len(out)
    return out


# ------------------------------------------------------------------------------------- output
BG0, BG1, FGPNG, MAP, NBG, NFG = pitch()
DB = res10()


def main():
    res12_blob, types = res12()
    res = [BG0, BG1, flat(38, 42, 0xFFC8C8C8), flat(92, 18, 0xFFFFD040), flags(), FONT0, FONT2,
           bars(), side_frame(),
           rle_image(canvas(240, 320), [[0xFF1E5A1E], [0xFF228855]]),   # res 9: title p0, menus p1
           DB, res11(), res12_blob, res13(FGPNG), res14()]
    offs, o = [], 0
    for r in res:
        offs.append(o)
        o += len(r)
    files = {'res.bin': le32(len(res)) + le32(*offs) + b''.join(res),
             '20.png': label_png(60, 20, 0xFFD02020, 'NEW'),
             '100.png': png(canvas(120, 90), [0xFF3060A0]), '101.png': png(canvas(120, 90), [0xFF309060]),
             '102.png': png(canvas(120, 90), [0xFFA06030]),
             '110.png': arrow_png(False, WHITE), '111.png': arrow_png(False, YELLOW),
             '120.png': arrow_png(True, WHITE), '121.png': arrow_png(True, YELLOW)}
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('res.bin %d bytes; res sizes %s; bg tiles %d, fg tiles %d; pieces per sprite type %s'
          % (len(files['res.bin']), [len(r) for r in res], NBG, NFG, [len(p) for _, p in types]))


if __name__ == '__main__':
    main()
