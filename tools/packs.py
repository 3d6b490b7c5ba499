#!/usr/bin/env python3
"""Writes every resource pack the game opens into src/main/resources, in its plainest working form.

Packs sit at the jar root, named as GameCanvas opens them ("/8" is the file 8). Art is blank (frames
have sizes, draw nothing), sounds are silent, strings are their own decimal ids. Formats:
container: GameCanvas.selectResource/seekEntry; sprites: FontRenderer.java; layout records:
GameCanvas.loadLayer(int, boolean); strings: readTable; typed arrays: readObject; scripts:
loadScripts/executeCommand; tile layers: Config.addEntry.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def pack(entries):
    """Container: u16 C = entries + 1, C absolute u32 offsets, each entry a lead byte 0 + payload."""
    offsets = [2 + 4 * (len(entries) + 1)]
    for e in entries:
        offsets.append(offsets[-1] + 1 + len(e))
    return struct.pack('<H%dI' % len(offsets), len(offsets), *offsets) + b''.join(b'\0' + e for e in entries)


# ---- typed arrays (readObject): header depth << 4 | type, u8 count ----

def shorts(values):
    return struct.pack('<BB%dh' % len(values), 0x11, len(values), *values)


def ints(values):
    return struct.pack('<BB%di' % len(values), 0x22, len(values), *values)


NO_TEMPLATES = bytes([0x26, 0])  # int[][] with no rows


# ---- sprites (FontRenderer.load) ----

BLANK = (0, 0, 0, 0)
ICON = (-8, -8, 16, 16)


def sprite(palettes=1, frames=(), anims=0):
    """frames are (x, y, w, h) rects without boxes; anim i is one aframe showing frame i."""
    b = struct.pack('<BH', palettes, len(frames))
    for f in frames:
        b += struct.pack('<hhHHB', *f, 0)
    b += struct.pack('<H', anims)
    for i in range(anims):
        b += struct.pack('<BHBbb', 1, i, 1, 0, 0)
    return b


CHARS = range(32, 127)  # glyph frame c - 32 for each printable ASCII char


def font(palettes, w, h):
    return sprite(palettes, [(0, 0, w, h)] * len(CHARS))


def char_map():
    return shorts([c - 32 if c in CHARS else -1 for c in range(CHARS.stop)])


def icons():
    """images2[2]: soft-key icons 2, 9, 34 at the bottom corners, page arrows 5 (left edge) and 6
    (right edge), 16 px icons otherwise; anims 0..26 (setItemState and HUD use up to 26)."""
    frames = [ICON] * 35
    for f in (2, 9, 34):
        frames[f] = (-12, -12, 24, 24)
    frames[5] = (0, -12, 12, 24)
    frames[6] = (-12, -12, 12, 24)
    return sprite(4, frames, 27)


def sprites7():
    """Pack /7, sprite slots 0..62."""
    s = [sprite()] * 63
    s[1] = sprite(anims=19)  # dialog: speaker anims 0..9, box anims 14, 15, 18
    s[9] = sprite(anims=170)  # dialog prompt anim 169
    s[26] = sprite(2)  # requested with palette mask 3
    s[54] = sprite(2, [BLANK] * 98, 14)  # HUD: frames up to 97, anims 1 and 6..13
    return s


# ---- layout records (/9): u8 type, s16 f1, s16 x, s16 y, u8 f4 (= body field count), body ----

FIELDS = {202: 8, 204: 10, 205: 13, 206: 10, 207: 13}


def rec(kind, x, y, fmt, *body):
    return struct.pack('<BhhhB' + fmt, kind, 0, x, y, FIELDS[kind], *body)


def fill(x, y, w, h, alpha=255):
    """202: black fill."""
    return rec(202, x, y, 'hh6B', w, h, alpha, 0, 0, 0, 0, 0)


def text(x, y, w, h, font=1, halign=1):
    """204: text box (font 0 = small font 66, else 67), palette 1, vertically centred, no slide."""
    return rec(204, x, y, 'hh5B3h', w, h, font, 1, halign, 1, 0, 0, 0, 0)


def icon(x, y, slot=2, frame=0):
    """205: still frame of images2[slot] (anim -1 until setItemState sets one)."""
    return rec(205, x, y, 'BBb5B4hH', slot, frame, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xFFFF)


def menu(x, y, w, rows, row=16, gap=4):
    """206: scrolled list, rows (row + gap) apart from the top; text centred in each row."""
    return rec(206, x, y, 'BhhBBBBBBB', 0, w, rows * (row + gap), rows, row, gap, 1, 0, 1, 1)


def column(palette):
    """207: list column of layer 5: no widget animation, text in font 67 with the given palette."""
    return rec(207, 0, 0, '13b', 1, -1, -1, 0, 0, 0, 0, 0, 1, palette, 0, 0, 0)


NONE = text(0, 0, 0, 0)  # an index nothing draws or reads
BG = fill(0, 0, 240, 320)
TITLE = text(10, 40, 220, 20)
HINT = text(10, 280, 220, 20)
LIST = menu(20, 80, 200, 9)
LEVELS = menu(10, 60, 150, 8, 20, 6)  # level select: rows 26 px apart, as its goal icons are
SOFT_LEFT, SOFT_RIGHT = icon(22, 296, 2, 2), icon(218, 296, 2, 9)


def area(x, y, w, h):
    """A touch area SoftKeyMenu reads (x, y, width, height): a 204 box no text is drawn in."""
    return text(x, y, w, h)


# Main (layers 2, 12) and play (13) menus: a list of 142 x 40 (30) buttons, and at #i the touch area
# of item i, #0 being the list itself (items 77 and 80 are 65 high). SoftKeyMenu gives a point to the
# first area holding it, so each area ends where its button does.
MAIN = [menu(49, 40, 142, 6, 36, 4)] + [area(49, 40 * i, 142, 40) for i in (2, 3, 4)] + \
    [area(49, 175, 142, 65), area(49, 215, 142, 65)]
PLAY = [menu(49, 80, 142, 3, 26, 4), area(49, 110, 142, 30), area(49, 140, 142, 30)]
# Play screen (layer 7, SoftKeyMenu's HUD): #0 the direction pad's centre, #2 its '5', #10 and #12
# the soft keys in the bottom corners; '*' (#4), '0' (#6) and '#' (#8) have no button here.
HUD = [area(41, 164, 30, 30), NONE] * 2 + [NONE] * 6 + [area(0, 272, 48, 48), NONE, area(192, 272, 48, 48)]


def goal_row(y, value_below):
    """Icon, row label, goal name, target; the results rows add description and achieved value."""
    r = [icon(14, y + 8), text(28, y, 30, 16, halign=0), text(58, y, 120, 16, halign=0), text(178, y, 52, 16, halign=2)]
    if value_below:
        r += [text(28, y + 18, 150, 16, 0, 0), text(178, y + 18, 52, 16, halign=2)]
    return r


def layouts():
    results = [BG, NONE, text(10, 20, 220, 20), NONE]  # layer 8: #2 header, rows at 4 + 7r, #24 hint, #29 grade
    for r in range(3):
        results += goal_row(60 + 64 * r, True) + [NONE]
    results[24] = HINT
    results += [NONE] * 4 + [icon(120, 250)]
    intro = [NONE, TITLE, NONE]  # layer 16: rows at 3 + 5r, #17 prompt
    level = [NONE, text(10, 20, 220, 20), text(10, 44, 220, 20), icon(16, 54), icon(224, 54), NONE]  # layer 17
    for r in range(3):
        intro += goal_row(80 + 50 * r, False) + [NONE]
        level += goal_row(90 + 50 * r, False) + [NONE]
    intro[17] = HINT
    level.pop()  # the last row needs no gap
    return [
        [icon(120, 110, 0, 0), text(10, 250, 220, 20), icon(120, 180, 0, 1)],  # 0 press a key
        [BG],  # 1 main menu background
        MAIN,  # 2 main menu
        [BG, TITLE],  # 3 submenu background and title
        [LIST],  # 4 options, pause, restart, in-game options
        [column(1), column(0), column(2)],  # 5 list columns: normal, selected, disabled
        [LIST],  # 6 yes/no
        HUD,  # 7 play screen touch areas
        results,  # 8 level results, goals of the level
        [fill(0, 0, 240, 320, 160), SOFT_RIGHT, SOFT_LEFT, TITLE],  # 9 pause overlay and title
        [SOFT_RIGHT, SOFT_LEFT],  # 10 main menu soft-key icons
        [SOFT_RIGHT, NONE, SOFT_LEFT],  # 11 submenu soft-key icons
        MAIN,  # 12 main menu with a saved game
        PLAY,  # 13 play submenu
        [NONE, NONE, TITLE, menu(20, 80, 200, 4)] + [icon(30, 88 + 20 * i) for i in range(4)],  # 14 items
        [NONE, NONE, text(20, 100, 200, 160), NONE, icon(120, 70)],  # 15 item description
        intro,  # 16 level intro
        level,  # 17 goals browser, one level
        [NONE, text(10, 20, 220, 16), text(10, 38, 220, 16), NONE, NONE, text(10, 60, 150, 20, halign=0)]
        + [icon(170 + 20 * j, 70) for j in range(3)] + [icon(60 + 40 * i, 290) for i in range(4)],  # 18 all levels
        [LEVELS] + [icon(170 + 20 * j, 70) for j in range(3)] + [LEVELS],  # 19 level select, goal icons of row 0
        [NONE, TITLE, text(10, 64, 220, 20), text(20, 150, 200, 100), icon(120, 110), HINT],  # 20 unlock page
        [NONE, TITLE, text(20, 150, 200, 100), icon(80, 110), icon(160, 110), HINT],  # 21 unlock second page
        [BG, NONE, text(20, 40, 200, 240)],  # 22 info text, wrapped at #2's width
    ]


# ---- strings (/EN): u8 slot, u32 N, N x u32 end offset, UTF-8 data ----

def table(slot, texts):
    data = [t.encode() for t in texts]
    ends, n = [], 0
    for d in data:
        n += len(d)
        ends.append(n)
    return struct.pack('<BI%dI' % len(ends), slot, len(ends), *ends) + b''.join(data)


DIALOG = 3  # dialog strings per level


def level_table(level):
    """Slot level + 2: dialog entries, speaker digit j, box type 0, then the string's own id."""
    slot = level + 2
    return table(slot, ['%d0%d' % (j, slot << 10 | j) for j in range(DIALOG)])


FORMATTED = (115, 156)  # the game fills in the MIDlet version at %s0


def strings():
    main = [str(i) + (' %s0' if i in FORMATTED else '') for i in range(306)]
    return [table(0, main), table(1, [str(i) for i in range(1024, 1097)])] + [level_table(level) for level in range(9)]


# ---- levels (/11../19) ----

MAP = (24, 16)  # cols, rows of 20 px tiles
TRACKS = [3, 7, 4, 5, 6, 7, 8, 12, 17]  # music id per level (1 and 5 keep the step levels' track 7)


def collision(level):
    """cols x rows tile bytes, row by row: 1 solid (the border), 0 free."""
    cols, rows = MAP
    return bytes(1 if x in (0, cols - 1) or y in (0, rows - 1) else 0 for y in range(rows) for x in range(cols))


def tile_layer(level, layer):
    """Config.addEntry data (header, tiles, flags): s16 cols, rows, startX, startY; a tile frame of
    the layer sprite per cell (0xFF none); draw flags per cell. Layer 0 puts tile 0 on the solid
    cells of the map; layers 1, 3 and 4 are empty (0 x 0)."""
    if layer != 0:
        return struct.pack('<4h', 0, 0, 0, 0), b'', b''
    tiles = bytes(0 if c else 0xFF for c in collision(level))
    return struct.pack('<4h', MAP[0], MAP[1], 0, 0), tiles, bytes(len(tiles))


def objects(level):
    """Object records: u8 type, u16 id, s16 x, s16 y, u8 n, n x s16 (anim, flags, flags2, ...).
    GameObject's types: 0 hero start, 1 checkpoint, 2 pickup, 3 hazard (+ vx, vy), 4 exit."""
    def obj(kind, ident, x, y, *params):
        return struct.pack('<BHhhB%dh' % len(params), kind, ident, x, y, len(params), *params)
    return (obj(0, 1, 50, 160) + obj(1, 2, 150, 160, 0, 0, 0) + obj(2, 3, 210, 100, 0, 0, 0)
            + obj(3, 4, 300, 260, 0, 0, 0, 2, 0) + obj(4, 5, 430, 160, 0, 0, 0))


def command(wait, op, *operands):
    return struct.pack('<HB%dh' % len(operands), wait, op, *operands)


def script(level):
    """u8 count, per script u16 length + commands (u16 wait ms, u8 op, operands). Script 0: the
    level's dialog (table level + 2, entries 0..DIALOG-1), the music once the dialog is read (its
    end stops every channel), then after 8 s event 1010 to the hero."""
    s = command(0, 105, 1, 0, DIALOG - 1) + command(100, 102, TRACKS[level], 0) + command(8000, 106, 1010, 0, 0, 0)
    return struct.pack('<BH', 1, len(s)) + s


def level_pack(level):
    """17 entries: #0 scripts, #1 objects, per tile layer 0, 1 | 3, 4 its tiles, flags and header
    (#2-#7 | #11-#16), #8 collision, #9 unused, #10 s16 cols, s16 rows."""
    layers = [[tiles, flags, header] for header, tiles, flags in (tile_layer(level, k) for k in (0, 1, 3, 4))]
    return pack([script(level), objects(level)] + layers[0] + layers[1]
                + [collision(level), b'', struct.pack('<hh', *MAP)] + layers[2] + layers[3])


# ---- sounds and images ----

def silent_wav(samples=800):
    """8-bit mono 8000 Hz PCM, 0.1 s of silence (Config plays sounds as audio/x-wav)."""
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt + \
        b'data' + struct.pack('<I', samples) + b'\x80' * samples


def png_1x1():
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 1, 1, 8, 0, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(b'\0\0')) + chunk(b'IEND', b'')


def sine():
    """Quarter wave for sinFixed: angles 0..64 (a full turn is 256), 1.0 = 65536."""
    return ints([round(65536 * math.sin(i * math.pi / 128)) for i in range(65)])


def main():
    files = {
        '0': b'\0',  # no strings (not chunked: u8 count)
        '1': pack([NO_TEMPLATES, sine()]),
        '2': pack([font(6, 7, 12), font(3, 6, 10), char_map()]),  # fonts 67, 66; char map
        '3': pack([silent_wav()] * 53),
        '4': pack([png_1x1()]),
        '5': pack([sprite(1, [(-120, -160, 240, 320)])] * 3),  # splash images, centred
        '7': pack(sprites7()),
        '8': pack([sprite(1, [BLANK] * 2), sprite(4, anims=52), icons(),  # logo, menu panel, icons,
                   sprite(4, [BLANK, (-2, -32, 4, 14), (-100, -30, 200, 10), (-100, -30, 200, 10)])]),  # bar
        '9': pack([b''.join(layer) for layer in layouts()]),
        '10': pack([sprite(2 if e in (3, 4, 7, 8) else 1, [(0, 0, 20, 20)]) for e in range(13)]),  # tile sets
        '20': pack([b''] * 6),
        'EN': pack(strings()),
    }
    for level in range(9):
        files['1%d' % (level + 1)] = level_pack(level)
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
