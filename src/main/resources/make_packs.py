#!/usr/bin/env python3
"""Writes the game's resource packs /0 ... /8 next to this script (Python 3, standard library only).

    python3 make_packs.py            write the nine files 0 ... 8

The contents are the plainest working form: blank placeholder sprites, 1x1 blank PNG images,
one tiny MIDI per sound slot, 33 one-stage levels (record k plays minigame k % 20 in theme
k % 7), the "/7" tuning/difficulty/node blob laid out by PathTable, three int[] maps, and three
string tables of 300 short labels.

Format rules and where they come from (line numbers are those of the first commit):
- Packs (GameCanvas.11 loadResource/loadRecordTable/seekRecord, 225-346): little-endian
  u16 recordCount, u16 chunkCount, u16 firstRecord[chunkCount], then chunk 0's u32 offsets
  [recordCount + 1], absolute from byte 0 of the file. Only one chunk is written. seekRecord
  drops the first byte of every non-empty record; it is the MIME index for sounds
  (SoundPlayer.loadSound -> getMimeType) and 0 everywhere else.
- Serialized arrays (readSerialized, 670): header byte h, type h & 7, count u16 if h & 8 else
  u8, element format h >> 4 (int[]: 0 = s8, 1 = s16 LE, 2+ = s32 LE).
- String tables (readStringTable 804): u32 count, u32 end offset per string, UTF-8 bytes.
  An empty entry reads as null, so no entry is empty.
- "/0" (loadStringTable 435): a plain file, u8 count then (u8 length, bytes) per MIME type.
- Sprites (SpriteFont.loadSprite 121-304, loadPalettes 551).
- Level records (GameController.21 steps 3 and 9, 698-827), stage ops (945-1115), entry
  commands (GameController.11 executeCommands 877), level values (getLevelValue, one table
  per minigame below).
- "/7" record 6 (GameController.21:577): tuning rows read as blob[offset + difficulty]
  (GameController.11:776), difficulty = blob[PathTable.xTable[level] + stage] - 1
  (GameController.8:276), node pairs blob[PathTable.yTable[level] .. yTable[level + 1])
  (GameController.21:831-885).
"""

import math
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))

# --------------------------------------------------------------------------------------------
# Low-level encoders
# --------------------------------------------------------------------------------------------

def u8(v):
    return struct.pack('<B', v & 0xFF)


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def u32(v):
    return struct.pack('<I', v & 0xFFFFFFFF)


def s16(v):
    assert -32768 <= v <= 32767, v
    return struct.pack('<h', v)


def record(data, mime=0):
    """A non-empty record: the byte seekRecord skips, then the data."""
    assert 0 <= mime < 127
    return u8(mime) + data


def pack(records):
    """One-chunk pack. records are complete record bytes (b'' = zero-length record)."""
    n = len(records)
    head = u16(n) + u16(1) + u16(0)
    pos = len(head) + 4 * (n + 1)
    offsets = []
    for r in records:
        offsets.append(pos)
        pos += len(r)
    offsets.append(pos)
    return head + b''.join(u32(o) for o in offsets) + b''.join(records)


def ser_bytes(values):
    """byte[] for readObject: header 0x08 (type 0, u16 count) or 0x00 (u8 count)."""
    data = bytes(v & 0xFF for v in values)
    if len(data) > 255:
        return u8(0x08) + u16(len(data)) + data
    return u8(0x00) + u8(len(data)) + data


def ser_ints(values):
    """int[] for readObject: format 0 (s8) when every value fits a byte, else format 1 (s16)."""
    values = list(values)
    small = all(-128 <= v <= 127 for v in values)
    fmt = 0 if small else 1
    big = len(values) > 255
    head = u8((fmt << 4) | (8 if big else 0) | 2) + (u16(len(values)) if big else u8(len(values)))
    body = b''.join((struct.pack('<b', v) if small else s16(v)) for v in values)
    return head + body


def string_table(strings):
    data = [s.encode('utf-8') for s in strings]
    out = u32(len(data))
    end = 0
    for d in data:
        assert len(d) > 0, 'empty strings read as null'
        end += len(d)
        out += u32(end)
    return out + b''.join(data)

# --------------------------------------------------------------------------------------------
# Placeholder media
# --------------------------------------------------------------------------------------------

SPRITE_FRAMES = 64      # largest literal frame is 62 (GameController.5 / .18); level values stay below 64
SPRITE_ANIMS = 16       # largest literal animation is 15
SPRITE_PALETTES = 5     # setPalette(0..4) is called on sprites and fonts
SPRITE_COUNT = 192      # sprites = new SoundScript[192] (GameController.21:600)


def placeholder_sprite(ticks=1):
    """A sprite that loads, measures and draws nothing, for every sprite id and every font.

    - version 0x05DF, flags 0x01000000 (palette block present, byte-sized fmodules, no rects).
    - 4 modules 00 w=0 h=10: fonts read module 0 (space width 0, line height 10), module 1
      (drawLines) and module 3 (the results list, loadLevelData); w = 0 makes loadPaletteImages
      skip them, so no pixel data is needed.
    - 1 fmodule (module 0, dx 1, dy 0): fonts read fmodule 0's dx as letter spacing.
    - 64 frames with 0 fmodules each (a frame with fmodules would draw a null module image),
      rect bytes 0,0,16,16 (frame width/height 16, never 0).
    - 16 aframes (frame 0, time `ticks`, 1 unless given: a time of 0 makes SoundPlayer.advance
      loop forever), 16 animations of one aframe each.
    - palette block: format 0x5515 (ARGB1555), 5 palettes of 2 colours (opaque black, white;
      getData(0)[1] is read by minigame 5), RLE encoding 0x64F0, then a u16 size 0 per module.
    """
    out = u16(0x05DF) + u32(0x01000000)
    out += u16(4) + bytes([0, 0, 10]) * 4
    out += u16(1) + bytes([0, 1, 0, 0])
    out += u16(SPRITE_FRAMES) + bytes([0, 0, 0, 0]) * SPRITE_FRAMES + bytes([0, 0, 16, 16]) * SPRITE_FRAMES
    out += u16(SPRITE_ANIMS) + bytes([0, ticks, 0, 0, 0]) * SPRITE_ANIMS
    out += u16(SPRITE_ANIMS) + b''.join(bytes([1, 0]) + u16(i) for i in range(SPRITE_ANIMS))
    out += u16(0x5515) + u8(SPRITE_PALETTES) + u8(2) + (u16(0x8000) + u16(0xFFFF)) * SPRITE_PALETTES
    out += u16(0x64F0) + u16(0) * 4
    return out


BOX_SPRITE = 35         # a sprite whose frames have an extent (no fixed id uses 35)
BOX_PALETTES = 5        # palettes of it that the stage ops build images for (minigame 7's
                        # items show their state 0..4 as the palette)
TARGET_SPRITE = 93      # minigame 7's target: its area is the box of frame 0, so it is a box too


def box_sprite():
    """The placeholder with one 16x16 module (transparent, RLE) that every frame places at 0, 0.

    measureFrame only grows a box over a frame's fmodules, so the blank placeholder measures an
    empty (inverted) box and containsPoint never holds; minigames that pick entries by their box
    (19) or bounce units off the clip box (14) use this sprite for them. Drawing needs the module
    image of the palette in use, so the ops build palettes 0 .. BOX_PALETTES - 1.
    Flag 0x8000 adds the rectangle table that getFrameBounds reads (minigame 11's hover and
    anchor boxes): one rectangle 0, 0, 16, 16 per frame, so each frame record ends with a count 1.
    """
    out = u16(0x05DF) + u32(0x01008000)
    out += u16(5) + bytes([0, 0, 10]) * 4 + bytes([0, 16, 16])
    out += u16(2) + bytes([0, 1, 0, 0]) + bytes([4, 0, 0, 0])
    out += u16(SPRITE_FRAMES) + bytes([0, 0, 16, 16]) * SPRITE_FRAMES
    out += u16(SPRITE_FRAMES) + (bytes([1, 0]) + u16(1) + bytes([1])) * SPRITE_FRAMES + bytes([0, 0, 16, 16]) * SPRITE_FRAMES
    out += u16(SPRITE_ANIMS) + bytes([0, 1, 0, 0, 0]) * SPRITE_ANIMS
    out += u16(SPRITE_ANIMS) + b''.join(bytes([1, 0]) + u16(i) for i in range(SPRITE_ANIMS))
    out += u16(0x5515) + u8(SPRITE_PALETTES) + u8(2) + (u16(0x0000) + u16(0xFFFF)) * SPRITE_PALETTES
    # 2 colours: colour = byte & 1, run = byte >> 1, so 0xFE is 128 pixels of colour 0, which
    # lacks the opaque bit 0x8000: the module draws nothing.
    out += u16(0x64F0) + u16(0) * 4 + u16(2) + bytes([0xFE, 0xFE])
    return out


SERVE_SPRITE = 55       # minigame 10's cursor: its serve plays animation 0, then 1
SERVE_TICKS = 4         # frames each of its animations lasts


def png_1x1():
    """A valid 1x1 fully transparent RGBA PNG."""
    def chunk(kind, data):
        return u32be(len(data)) + kind + data + u32be(zlib.crc32(kind + data) & 0xFFFFFFFF)
    ihdr = struct.pack('>IIBBBBB', 1, 1, 8, 6, 0, 0, 0)
    idat = zlib.compress(b'\x00\x00\x00\x00\x00')
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'IDAT', idat) + chunk(b'IEND', b'')


def u32be(v):
    return struct.pack('>I', v)


def midi(note):
    """Format-0 MIDI, one track: one quarter note (96 ticks) and end of track."""
    events = bytes([0x00, 0x90, note, 0x50,      # note on
                    0x60, 0x80, note, 0x40,      # 96 ticks later note off
                    0x00, 0xFF, 0x2F, 0x00])     # end of track
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) +
            b'MTrk' + struct.pack('>I', len(events)) + events)

# --------------------------------------------------------------------------------------------
# "/7": tuning rows, difficulty rows, node pairs and int[] maps
# --------------------------------------------------------------------------------------------

# PathTable.java (the holder of StageTable.rowOffsets = xTable and LevelTable.offsets = yTable).
PATH_X = [128 + 9 * k for k in range(33)]
PATH_Y = [475, 485, 493, 505, 515, 523, 533, 543, 555, 567, 577, 587, 595, 605, 619, 633, 647, 659,
          673, 683, 691, 701, 711, 721, 731, 747, 755, 769, 779, 787, 795, 801, 813, 825]

TIME = 10   # seconds; every timed minigame ends after this many seconds

# offset -> (value for all 5 difficulties, reader, comment). Bytes 0..127 and 425..474.
TUNING = {
    0:   (5,  'GC.8:634 mg8',   'fillCount, beats to fill'),
    5:   (TIME, 'GC.8:710 mg8', 'time limit, seconds'),
    10:  (3,  'GC.17:303 mg14', 'unit stage timer (s), overwritten by 16'),
    16:  (3,  'GC.17:360 mg14', 'unit stage timer (s): stage 0 -> 1 -> 2 (missed)'),
    22:  (2,  'GC.17:274 mg14', 'unit count; the level ends when every unit is home, tail holds 2 paths'),
    28:  (50, 'GC.8:790 mg15',  'climb limit: the climber stops at this - 10 px = 40, where the 20 px target scores 0%'),
    33:  (3,  'GC.8:731 mg9',   'lineCount'),
    38:  (5,  'GC.8:730 mg9',   'hitsMax; divisor in GC.4:552 grading, never 0'),
    43:  (TIME, 'GC.8:734 mg9', 'time limit, seconds'),
    48:  (TIME, 'GC.8:363 mg0', 'time limit, seconds'),
    53:  (TIME, 'GC.19:510 mg19', 'time limit, seconds'),
    68:  (TIME, 'GC.13:766 mg5', 'time limit, seconds'),
    73:  (TIME, 'GC.8:389 mg1', 'time limit, seconds'),
    78:  (50, 'GC.18:903 mg16', 'maxHealth / 100; divisor (baseRate) in GC.18:975, never 0'),
    83:  (1,  'GC.18:917 mg16', 'speedScale / 100'),
    88:  (TIME, 'GC.18:1001 mg16', 'time limit, seconds'),
    93:  (2,  'GC.14:198 mg7',  'tileSize: an item under the target burns tickStep * 2 / 2 per frame'),
    98:  (TIME, 'GC.14:232 mg7', 'time limit, seconds'),
    103: (2,  'GC.8:842 mg17',  'multiplier = jumps per level; divisor in GC.10:2134, never 0'),
    108: (TIME, 'GC.8:837 mg17', 'time limit, seconds'),
    113: (20, 'updateMinigameTen mg10', 'catch window x 100 ms per station raised in the wave'),
    118: (3,  'initMinigame10 mg10', 'wait before a wave, seconds: at least'),
    123: (5,  'initMinigame10 mg10', 'wait before a wave, seconds: below this'),
    425: (2,  'GC.18:445 mg13', 'energy added per frame (400 fills)'),
    430: (20, 'GC.18:444 mg13', 'danger marker offset'),
    435: (TIME, 'GC.18:448 mg13', 'time limit, seconds'),
    440: (30, 'GC.18:443 mg13', 'energy charges above this tension (5 held raises it to 45; above 40 drains)'),
    460: (TIME, 'GC.15:521 mg11', 'time limit (mode 1), seconds'),
    470: (TIME, 'GC.13:300 mg4', 'time limit (mode 0), seconds; mode 1 uses a fixed 16 s'),
}
TUNING_FILL = 10    # bytes of 0..127 / 425..474 that no code reads

DIFFICULTY = 1      # blob[xTable[k] + stage] - 1 = difficulty 0 (must give 0..4)

MAP_COLS, MAP_ROWS = 6, 5
MAP_CELLS = MAP_COLS * MAP_ROWS     # 30
# Minigame 1's map (record 0): its scrub redirects cells 1, 4, 11, 23 and 29 to 7, 10, 10, 22 and
# 28, so those cells lie outside the picture (-2, not counted) and belong to their neighbours.
MAP1_OUTSIDE = (1, 4, 11, 23, 29)
MAP_RECORDS = 6                     # "/7" records 0..5 are int[] maps, record 6 is the blob
BLOB_RECORD = 6


def tuning_and_node_blob():
    blob = bytearray([TUNING_FILL]) * PATH_Y[-1]
    for off, (v, _, _) in TUNING.items():
        for d in range(5):
            blob[off + d] = v
    for k in range(33):
        for s in range(9):                      # 9 bytes per level: up to 9 stages
            blob[PATH_X[k] + s] = DIFFICULTY
    for k in range(33):
        lo, hi = PATH_Y[k], PATH_Y[k + 1]
        # Node 1 (the level's only run of equal stage types) is the root: parent -1. PathTable
        # fixes the slice size, so the slice is filled with copies of that root pair: the tree
        # builder takes only the first pair with parent -1, and no pair has a parent that is a
        # node id (1) or an empty slot (0), so nothing hangs below the root.
        for p in range(lo, hi, 2):
            blob[p] = 1
            blob[p + 1] = 0xFF
        # Further runs (all stage types differ here) hang in a chain below the root.
        for n in range(2, len(level_stages(k)) + 1):
            blob[lo + 2 * (n - 1)] = n
            blob[lo + 2 * (n - 1) + 1] = n - 1
    return bytes(blob)

# --------------------------------------------------------------------------------------------
# Levels ("/3")
# --------------------------------------------------------------------------------------------

# Sprites a level loads through its stage ops (`0 sprite palette` = drawCell(sprite, 0)):
# the in-game fixed ids used by the minigame code, plus every sprite id written in values.
FIXED_INGAME_SPRITES = [6, 8, 10, 13, 14, 16, 17, 22, 24, 28, 29, 31, 33, 34, 41, 42, 51, 59, 90, 93]
S = 34      # the generic sprite id used in level values

# Entries created by each stage's entry commands: `1 id x y sprite frame paramA layer`.
# Minigames 7, 11, 15, 18 and 19 look entries up by id; the rest just draw them (blank).
ENTRIES = [(i, 20 + 22 * i, 60, S, 0, 0, 0) for i in range(1, 7)]
ENTRY_SPRITE = {11: BOX_SPRITE, 19: BOX_SPRITE}     # blocks, pieces and slots are picked by their box

# One table per minigame. 'variant' is levelData[stage][0], given to initState as the
# variant/mode. 'values' maps a level value index to (value, kind, comment). Indices that are not
# listed are written as 0 and are not read by that minigame's code. Kinds:
#   sprite  a sprite id the stage's ops load      frame  frame index < 64
#   anim    animation index < 16                   pal    palette index < 5
#   entry   an entry id the stage's commands add  map    a "/7" int[] record (0..5)
#   text    a string id of the in-game table      nz     must not be 0 (divisor or count >= 1)
#   n       any number (position, size, count handled by the minigame's own check)
MINIGAMES = {
    0: dict(variant=(0, 'variantOf 0: plain stacking (3/5/7 change the rules)'), values={
        1: (1, 'nz', 'boardRows; computeScore divides by v1 * v2*v3*v4'),
        2: (1, 'nz', 'rowCount (layers); 1 = single row'),
        3: (4, 'nz', 'columns (cellW); items baseFrame+0..3'),
        4: (1, 'nz', 'rows (cellH)'),
        5: (S, 'sprite', 'board sprite (palette 0, frame sizes)'),
        6: (0, 'frame', 'mainFrame'),
        7: (1, 'frame', 'subFrame'),
        8: (1, 'n', 'initHud target'),
        9: (0, 'n', 'hasBonus off: no overlay (would use sprite 13 and v10-12)'),
        10: (0, 'frame', 'overlay frame offset (setPanels; unused while v9 = 0)'),
        11: (88, 'n', 'overlay x (unused while v9 = 0)'),
        12: (110, 'n', 'overlay y (unused while v9 = 0)'),
        13: (0, 'frame', 'baseFrame; item i uses frame v13 + i < 64'),
        15: (0, 'frame', 'heightFrame, measured for bestDistance2'),
        16: (1, 'n', 'cursorStep'),
        19: (0, 'anim', 'slide animation C'),
        20: (1, 'anim', 'slide animation B'),
        21: (2, 'anim', 'slide animation E'),
        22: (3, 'anim', 'slide animation D'),
    }),
    1: dict(variant=(0, 'variant 0: palette 0 on sprite 10 and the HUD'), values={
        1: (S, 'sprite', 'cell object sprite (frame rises to 17 while scrubbing)'),
        4: (88, 'n', 'play area centre x: the area is an ellipse, the grid centre'),
        5: (100, 'n', 'play area centre y'),
        6: (108, 'n', 'play area x radius / 80%: 86, the grid corners just inside'),
        7: (90, 'n', 'play area y radius / 80%: 72'),
        8: (88, 'n', 'actor start x'),
        9: (110, 'n', 'actor start y'),
        10: (0, 'map', '"/7" map record (30 cells, 5 of them outside: MAP1_OUTSIDE)'),
        11: (28, 'n', 'grid left'),
        12: (50, 'n', 'grid top'),
        13: (20, 'nz', 'cell width; divisor in GC.10:876'),
        14: (20, 'nz', 'cell height; divisor in GC.10:876'),
        15: (MAP_COLS, 'nz', 'row length (columns); x % v15, never 0'),
        16: (MAP_ROWS, 'nz', 'rows: cols*rows = map size, cell < 30'),
        17: (0, 'n', 'padX'),
        18: (0, 'n', 'padY'),
    }),
    2: dict(variant=(0, 'variant 0: shuffled answers (1 keeps the order)'), values={
        0: (2 * TIME, 'nz', 'time limit in seconds (read from the values, not tuning); the shown answers take about 2 s of it'),
        1: (40, 'n', 'first answer x'),
        2: (150, 'n', 'first answer y'),
        3: (30, 'n', 'step x'),
        4: (10, 'n', 'step y (upwards)'),
        5: (8, 'n', 'speed x at which the shown answers leave (fixed point, px per frame)'),
        6: (0, 'n', 'speed y (upwards) at which they leave'),
        7: (S, 'sprite', 'target sprite'),
        8: (0, 'frame', 'target frame'),
        9: (3, 'nz', 'answer count n; answers follow at v10..v9+n'),
        10: (31, 'sprite', 'answer 1 sprite'),
        11: (33, 'sprite', 'answer 2 sprite'),
        12: (34, 'sprite', 'answer 3 sprite'),
    }),
    # Variants 1 and 2 both set 22 rings; variant 1 turns the wheel at 3 times the base speed,
    # variant 2 at 2 times. After each ring the wheel takes no press for 400 ms: at 3 times the
    # ring spacing passes in 330 ms, so only one frame per spacing could hit; at 2 times in 500 ms.
    3: dict(variant=(2, 'variant 2 sets the ring size (variant 0 keeps the previous one, 0 at a first start)'), values={
        0: (0, 'frame', 'overlay frame offset: setPanels draws frame v0 + rings left - 1 (< 22)'),
        2: (88, 'n', 'overlay x'),
        3: (110, 'n', 'overlay y'),
        4: (S, 'sprite', 'ring sprite (initRing, initOverlay)'),
        5: (0, 'frame', 'first ring frame: the rings use frames v5 .. v5 + 15 of the ring sprite'),
        6: (88, 'n', 'pointer x'),
        7: (60, 'n', 'pointer y'),
    }),
    4: dict(variant=(1, 'mode 1 = route grid (mode 0 needs pathData from an earlier minigame 3 stage)'), values={
        1: (S, 'sprite', 'route sprite (enemyB)'),
        2: (0, 'frame', 'shadow frame'),
        # setCollisionArea(true, ...) and the spawn area are ellipses: centre and radii. Both sit
        # on the canvas middle, with radii 1.5 times the canvas half size, so every cell is inside.
        3: (88, 'n', 'collision ellipse centre x (canvas middle)'),
        4: (100, 'n', 'collision ellipse centre y'),
        5: (90, 'n', 'collision ellipse radius x'),
        6: (75, 'n', 'collision ellipse radius y'),
        7: (88, 'n', 'start x'),
        8: (100, 'n', 'start y'),
        9: (1, 'n', 'paramA'),
        10: (1, 'n', 'paramB'),
        11: (1, 'n', 'paramC'),
        12: (1, 'n', 'paramD'),
        13: (88, 'n', 'spawn ellipse centre x'),
        14: (100, 'n', 'spawn ellipse centre y'),
        15: (90, 'n', 'spawn ellipse radius x'),
        16: (75, 'n', 'spawn ellipse radius y'),
        17: (1, 'map', '"/7" route grid record (30 cells)'),
        18: (28, 'n', 'canvas left'),
        19: (50, 'n', 'canvas top (GC.5:649 band from baseY2)'),
        20: (MAP_COLS, 'nz', 'canvas columns'),
        21: (MAP_ROWS, 'nz', 'canvas rows: cols*rows = map size'),
        22: (20, 'nz', 'canvas cell width; divisor in GC.10:1198'),
        23: (20, 'nz', 'canvas cell height; divisor in GC.10:1198'),
        24: (22, 'sprite', 'background sprite (22 is also the default)'),
    }),
    5: dict(variant=(0, 'both modes set up the same'), values={
        1: (0, 'pal', 'palette of sprite 17 (cursor)'),
        2: (S, 'sprite', 'banner sprite: getData(0)[1] = palette 0 colour 1; also the cell sprite'),
        3: (0, 'n', 'particle offset x'),
        4: (0, 'n', 'particle offset y'),
        # setCollisionArea(true, ...) is an ellipse: centre and radii, on the board middle with
        # radii 1.5 times the board half size, so the cursor reaches every cell.
        5: (88, 'n', 'collision ellipse centre x (board middle)'),
        6: (100, 'n', 'collision ellipse centre y'),
        7: (90, 'n', 'collision ellipse radius x'),
        8: (75, 'n', 'collision ellipse radius y'),
        9: (88, 'n', 'start x'),
        10: (100, 'n', 'start y'),
        11: (2, 'map', '"/7" board record (30 cells)'),
        12: (28, 'n', 'board x'),
        13: (50, 'n', 'board y'),
        14: (20, 'nz', 'cell width; divisor'),
        15: (20, 'nz', 'cell height; divisor'),
        16: (MAP_COLS, 'nz', 'board columns; i % v16'),
        17: (MAP_ROWS, 'nz', 'board rows: cols*rows = map size'),
    }),
    6: dict(variant=(0, 'variant 0 (2 sets up the same; 1 is not handled)'), values={
        # The oven needs an earlier stage in the same level: the draw code reads the previous
        # stage's type (gradeCodes[levelIndex - 1]) and the update bakes the ring (pathData) that
        # a passed minigame 3 stage leaves, so as a level's only stage it cannot run.
        0: (1, 'entry', 'oven entry switched on (paramA 1)'),
        1: (2, 'entry', 'oven entry switched on (paramA 1)'),
        2: (3, 'entry', 'oven entry switched on (paramA 1)'),
        3: (4, 'entry', 'first baked entry: paramA browns up to 5, uninitStage restores it'),
        4: (6, 'entry', 'last baked entry (entries v3..v4)'),
        5: (23, 'sprite', 'not read: the oven panel sprite 23 of initMinigame6, listed for the ops'),
    }),
    7: dict(variant=(0, 'stage 0: target ellipse game, starts on a direction key'), values={
        # The target wanders in the target ellipse, where the cursor also moves; an item whose
        # middle it covers burns one palette step (4, then 5) per v7 / 2 s at tileSize 2 unless
        # the cursor is on that item, and a target the cursor holds for 1 s goes out for 1 s.
        0: (88, 'n', 'bonus layer x (sprite 34) and cursor start x'),
        1: (150, 'n', 'bonus layer y and cursor start y: below the ellipse, the first move enters it'),
        2: (88, 'n', 'target ellipse centre x'),
        3: (100, 'n', 'target ellipse centre y'),
        4: (12, 'n', 'target ellipse radius x: targets at 1/4 or 1/2, items at 1/4 to 3/4 of it'),
        5: (12, 'n', 'target ellipse radius y'),
        7: (3, 'n', 'burn step every v7 / 2 s under the target; advance after v7 s at >= 75%'),
        8: (2, 'n', 'drop interval, s: items age to palette 3 over 3 intervals'),
        9: (5, 'n', 'miss limit, s'),
        10: (5, 'nz', 'item count; fullCircle / v10'),
        11: (BOX_SPRITE, 'sprite', 'item and hint sprite: items are picked by their box'),
        12: (0, 'frame', 'item frame'),
        13: (1, 'n', 'item frame range (random 0..v13-1 added)'),
        14: (24, 'n', 'bounce ellipse x (an item pushed off bounces inside it)'),
        15: (24, 'n', 'bounce ellipse y'),
        16: (0, 'anim', 'hint animation while there is input'),
        17: (16, 'n', 'item friction at step 0 (speed lost per frame, fixed point)'),
        18: (16, 'n', 'item friction at step 1'),
        19: (16, 'n', 'item friction at step 2'),
        20: (16, 'n', 'item friction at step 3 and later'),
        21: (0, 'n', 'lane 0..2 (LevelTables.laneOffsets)'),
        22: (0, 'n', 'no followers: play starts at once (isRewarded)'),
        23: (0, 'n', 'first follower id (none)'),
        24: (1, 'entry', 'trigger entry'),
        25: (0, 'n', 'trigger value written to the entry'),
    }),
    8: dict(variant=(0, 'variant 0: goal animations 0-3, palette 0'), values={
        # Each push from the side opposite the last one adds toFixed(v5) fixed px (256 px for
        # v5 = 1) to a distance that drains (256 - 2 x v10) / 256 px a frame; 500 ends the round
        # early, else tuning 5 times out; the grade is distance / 5 %. Two alternate pushes in
        # quick succession win; one push alone drains away.
        1: (60, 'n', 'wheel spin acceleration, degrees a frame'),
        3: (40, 'n', 'wheel spin start speed'),
        4: (136, 'n', 'wheel spin max speed (also the angle per wheel animation step)'),
        5: (1, 'nz', 'push distance, read through toFixed twice: 256 px'),
        6: (S, 'sprite', 'beat marker sprite'),
        8: (S, 'sprite', 'wheel sprite (animations 0-5)'),
        9: (10, 'frame', 'meter frame of sprite 8; also the drain phase length (default 10)'),
        10: (64, 'n', 'meter threshold x; also the friction: the drain is 0.5 px a frame (default 110)'),
        12: (23040, 'n', 'boost angle a push spins the wheel, fixed point (90 degrees; default 0)'),
    }),
    9: dict(variant=(0, 'no variants'), values={
        2: (60, 'nz', 'pathLen (frameRows[stage][2])'),
    }),
    10: dict(variant=(0, 'variant 0: cursor sprite 55 (1 uses sprite 15, drawn with frame 5)'), values={
        # No time limit: waves every tuning 118..123 s raise one open station, tuning 113 x 100 ms
        # is the catch window; the round ends when no station can rise (here after two waves).
        # A serve is a catch once the cursor sprite (SERVE_SPRITE) plays its animation 1.
        0: (88, 'n', 'cursor start x'),
        1: (40, 'n', 'cursor home y'),
        2: (90, 'n', 'serve y (key 5 sends the cursor down to it)'),
        7: (2, 'nz', 'station count n: entries v8..v8+n-1; percent divisor'),
        8: (1, 'entry', 'first station entry (1, 2); its sprite gives the rise total'),
        9: (2, 'n', 'top level: a station rises while below v9 - 1, so once each'),
        10: (0, 'frame', 'station image at the start'),
        11: (0, 'frame', 'station image after a serve'),
        15: (S, 'sprite', 'station alert sprite'),
        16: (0, 'anim', 'station alert animation'),
        17: (0, 'n', 'timed entry count (none)'),
        18: (0, 'n', 'first timed entry (none)'),
        19: (-1, 'n', 'timed step period in s, -1 = off'),
        20: (2, 'n', 'cursor stops: >= 1, <= v7 (a stop indexes a station)'),
        21: (42, 'n', 'stop 0 x (over entry 1)'),
        22: (64, 'n', 'stop 1 x (over entry 2)'),
        23: (0, 'n', 'starting stop'),
        24: (55, 'sprite', 'not read: cursor sprite 55 of initMinigame10, listed for the ops'),
        25: (66, 'sprite', 'not read: sparkle sprite 66 (released when a level loads), listed for the ops'),
    }),
    11: dict(variant=(0, 'level mode 0'), values={
        0: (1, 'n', 'gameMode 1: timed by tuning 460 (0 and others run without a time limit)'),
        2: (20, 'n', 'collision area x'),
        3: (40, 'n', 'collision area y'),
        4: (136, 'n', 'collision area width'),
        5: (120, 'n', 'collision area height'),
        6: (88, 'n', 'start x'),
        7: (110, 'n', 'start y'),
        8: (BOX_SPRITE, 'sprite', 'anchor sprite: its frame rectangle is the drop box at the anchor entry'),
        9: (0, 'frame', 'anchor frame'),
        10: (1, 'entry', 'anchor entry'),
        11: (2, 'n', 'cell count; cells are entries v12..v12+v11-1; one block range slot per cell'),
        12: (2, 'entry', 'first cell entry (2, 3)'),
        13: (3, 'n', 'cellCodes size, >= v11'),
        14: (0, 'n', 'first cell code'),
        15: (2, 'n', 'block count n; ids at v16.., (count, base) pairs after'),
        16: (5, 'entry', 'block 0 id'),
        17: (6, 'entry', 'block 1 id'),
        18: (1, 'n', 'block 0 range count'),
        19: (5, 'entry', 'block 0 range base entry'),
        20: (1, 'n', 'block 1 range count'),
        21: (6, 'entry', 'block 1 range base entry'),
    }),
    12: dict(variant=(0, 'level 0 (9 adds a bonus layer)'), values={
        0: (TIME, 'nz', 'time limit in seconds after the 4 s intro'),
        1: (1, 'nz', 'page count P; item count per page at v16..v16+P-1'),
        2: (0, 'n', 'start page < P'),
        3: (S, 'sprite', 'icon sheet (row heights in the panel)'),
        4: (0, 'frame', 'normal item frame'),
        6: (1, 'frame', 'highlighted item frame'),
        7: (88, 'n', 'cursor start x'),
        8: (110, 'n', 'cursor start y'),
        9: (0, 'n', 'collision area x'),
        10: (20, 'n', 'collision area y'),
        11: (176, 'n', 'collision area width'),
        12: (160, 'n', 'collision area height'),
        13: (88, 'n', 'item animation x'),
        14: (110, 'n', 'item animation y'),
        15: (2, 'n', 'block size B (>= items); blocks start at v16+P'),
        16: (2, 'n', 'page 0 item count N <= B and <= 6 (tileGrid columns)'),
        17: (BOX_SPRITE, 'sprite', 'item 0 sprite: measured by the cursor hover test'),
        18: (BOX_SPRITE, 'sprite', 'item 1 sprite'),
        19: (0, 'frame', 'item 0 icon frame'),
        20: (1, 'frame', 'item 1 icon frame'),
        21: (9, 'text', 'item 0 label (in-game text)'),
        22: (10, 'text', 'item 1 label (in-game text)'),
        23: (1, 'nz', 'item 0 collections needed'),
        24: (1, 'nz', 'item 1 collections needed'),
        25: (0, 'anim', 'item 0 collect animation'),
        26: (1, 'anim', 'item 1 collect animation'),
        27: (0, 'n', 'item 0 effect frame (0 = none)'),
        28: (0, 'n', 'item 1 effect frame (0 = none)'),
    }),
    13: dict(variant=(0, 'no variants'), values={
        3: (0, 'n', 'intro entry count 0: play starts at once'),
        4: (0, 'n', 'first intro entry (none)'),
        5: (S, 'sprite', 'HUD sprite (frames up to 62)'),
        6: (0, 'pal', 'HUD sprite palette'),
    }),
    14: dict(variant=(0, 'level mode 0: HUD players on sprites 34, 29, 90'), values={
        2: (0, 'n', 'L: values between 16 and 16+L (none); the tail starts at 16+L'),
        4: (88, 'n', 'cursor start x'),
        5: (110, 'n', 'cursor start y'),
        6: (10, 'n', 'clip left: units bounce inside the clip box'),
        7: (130, 'n', 'clip right (< home x: the trip home runs right)'),
        8: (30, 'n', 'clip top'),
        9: (190, 'n', 'clip bottom'),
        11: (BOX_SPRITE, 'sprite', 'unit sprite: its frames have a box, so units bounce in the clip box'),
        12: (0, 'n', 'collision area x'),
        13: (20, 'n', 'collision area y'),
        14: (176, 'n', 'collision area width'),
        15: (180, 'n', 'collision area height'),
        16: (0, 'n', 'tail: frame offset'),
        17: (0, 'n', 'tail: single frame flag'),
        18: (0, 'n', 'tail: highlight frame'),
        19: (0, 'pal', 'tail: timer bar palette (sprite 90)'),
        20: (0, 'anim', 'tail: timer bar animation (sprite 90)'),
        21: (3, 'n', 'tail: palette count C = 3 (stages 0..2 index it)'),
        22: (0, 'pal', 'tail: palette for stage 0'),
        23: (1, 'pal', 'tail: palette for stage 1'),
        24: (2, 'pal', 'tail: palette for stage 2'),
        25: (2, 'nz', 'tail: max active units'),
        26: (30, 'n', 'unit 0 path start x'),
        27: (0, 'n', 'unit 0 path start y'),
        28: (50, 'n', 'unit 0 path end x (!= start x: divisor)'),
        29: (90, 'n', 'unit 0 path end y (> start y: arrival test)'),
        30: (160, 'n', 'unit 0 home x, right of the clip box (arrival is slot x >= home x)'),
        31: (40, 'n', 'unit 0 home y'),
        32: (60, 'n', 'unit 1 path start x'),
        33: (0, 'n', 'unit 1 path start y'),
        34: (80, 'n', 'unit 1 path end x'),
        35: (120, 'n', 'unit 1 path end y'),
        36: (160, 'n', 'unit 1 home x'),
        37: (70, 'n', 'unit 1 home y'),
    }),
    15: dict(variant=(0, 'no variants; uses entries 1, 4, 5, 6'), values={
        0: (TIME, 'nz', 'time limit in seconds (from the values)'),
        1: (S, 'sprite', 'card sprite'),
        2: (3, 'n', 'rope frame base: the rope (entry 1) shows v2 - state - 1, states 0..2'),
        4: (0, 'frame', 'gauge frame while starting or stopping (frame and frame + 1 drawn)'),
        5: (3, 'frame', 'gauge frame while climbing fast'),
        8: (1, 'frame', 'bonus low frame (entry 6)'),
        9: (2, 'frame', 'bonus high frame (entry 4)'),
    }),
    16: dict(variant=(0, 'no variants; uses entries 1-3'), values={
        # The bottle holds tuning 78 x 100 (5000); each frame flows remaining x curve[tilt] / 1000.
        1: (2, 'nz', 'tilt delay count E >= 1; the delays follow the flow curve'),
        2: (0, 'n', 'selected tilt delay < E'),
        4: (0, 'n', 'bar mode 0 (4 reads boss values)'),
        5: (5, 'nz', 'spill weight: spilled += (flow - max flow) x v5'),
        6: (150, 'nz', 'max flow per frame; at or above it spills (autoplay keeps below v6 - 1)'),
        7: (20, 'nz', 'min flow per frame while anything remains'),
        8: (-40, 'nz', 'glass fill in px over the whole bottle (negative: the level rises)'),
        9: (1, 'entry', 'bottle entry (image tilt + v17 + 1)'),
        10: (2, 'entry', 'glass entry'),
        11: (3, 'entry', 'stream entry (y follows the fill)'),
        12: (200, 'nz', 'tilt falls one step per v12 ms while not pouring'),
        13: (1000, 'nz', 'ms the round goes on once the bottle is empty'),
        14: (5, 'nz', 'drop flight divisor'),
        16: (S, 'sprite', 'pour overlay sprite (animations v20..v23)'),
        17: (0, 'frame', 'bottle frame base'),
        18: (4, 'n', 'tilt start = v18 - v17 - 1 = 3: nothing flows below it'),
        19: (-1, 'n', 'drop objects off (else each drop is an entry of sprite 94)'),
        20: (0, 'anim', 'pour animation base (+ 2 x flow / max flow)'),
        21: (2, 'anim', 'pour animation max; a drop landing on it counts as perfect'),
        22: (3, 'anim', 'pour start animation (played once on reaching the tilt start)'),
        23: (4, 'anim', 'stream animation; drops fly while the pour animation is below it'),
        24: (4, 'n', 'flow curve size n; values v25..v24+n (tilt steps above the start)'),
        # Each step doubles the flow: poured while the stream is under half of v6, the next step
        # stays under v6; held all the way, step 3 spills most of a full bottle.
        25: (20, 'nz', 'flow curve 0, per mille of what remains'),
        26: (40, 'nz', 'flow curve 1'),
        27: (80, 'nz', 'flow curve 2'),
        28: (160, 'nz', 'flow curve 3 (800 of a full bottle: spills)'),
        29: (200, 'nz', 'tilt delay 0 in ms (the selected one)'),
        30: (200, 'nz', 'tilt delay 1'),
    }),
    17: dict(variant=(0, 'no variants'), values={
        0: (S, 'sprite', 'jumper sprite (GC.5:1232 frame v4)'),
        1: (0, 'frame', 'start tile x (frame base)'),
        2: (0, 'frame', 'start tile y (frame base)'),
        3: (3, 'nz', 'span: levels end at v1 + v3; jumps = tuning 103 * v3'),
        4: (0, 'frame', 'halo frame'),
        6: (S, 'sprite', 'ball sprite (frame bounds)'),
        7: (0, 'frame', 'ball frame'),
        9: (150, 'n', 'serve marker y'),
        10: (40, 'n', 'serve marker x (right side)'),
        11: (136, 'n', 'serve marker x (left side)'),
        12: (S, 'sprite', 'court background sprite'),
        13: (1, 'frame', 'meter frame of sprite v12, drawn over the fill'),
        14: (0, 'frame', 'meter fill frame (its size is the clip)'),
        15: (88, 'n', 'meter x'),
        16: (200, 'n', 'meter y'),
    }),
    18: dict(variant=(0, 'no variants; uses entry 2'), values={
        1: (S, 'sprite', 'help sprite (scatter frames v21..v22-1)'),
        2: (220, 'n', 'scroll per frame, fixed point (256 = 1 column)'),
        3: (256, 'nz', 'player step per frame with up/down held, fixed point (256 = 1 px)'),
        7: (200, 'color', 'background red'),
        8: (230, 'color', 'background green'),
        9: (255, 'color', 'background blue'),
        10: (255, 'color', 'band red'),
        11: (255, 'color', 'band green'),
        12: (255, 'color', 'band blue'),
        13: (0, 'color', 'edge red'),
        14: (0, 'color', 'edge green'),
        15: (128, 'color', 'edge blue'),
        21: (0, 'frame', 'scatter frame min'),
        22: (2, 'frame', 'scatter frame max (exclusive), > v21'),
        23: (4, 'n', 'overlap highlight width (draw)'),
        24: (0, 'n', 'player offset: its top is shown y + v24'),
        25: (4, 'n', 'player height, = the gap (v28) so that full cover is reachable'),
        26: (0, 'anim', 'icon animation = track animation base'),
        27: (4, 'nz', 'icon count = track animation count (<= track length)'),
        28: (4, 'nz', 'gap height around the curve; divisor in getProgressPercent, even'),
        29: (12, 'nz', 'step min x > 0 (segment widths are divisors)'),
        30: (20, 'n', 'step max x > step min x'),
        31: (10, 'n', 'step min y: the curve keeps to y 166..194, where the player reaches'),
        32: (16, 'n', 'step max y'),
        33: (8, 'n', 'control points, a multiple of 4'),
        34: (0, 'n', 'difficultyTable row + 1; 0 = none: v2, v29-v32 stay (its rows\' y steps 3-11 let a parked marker pass)'),
        35: (0, 'anim', 'spark animation on a perfect pass'),
    }),
    19: dict(variant=(0, 'no variants; uses entries 1-5'), values={
        2: (2, 'nz', 'piece count; pieces are entries v27..v27+v2-1'),
        3: (88, 'n', 'cursor start x'),
        4: (110, 'n', 'cursor start y'),
        5: (0, 'n', 'focus area x'),
        6: (30, 'n', 'focus area y'),
        7: (176, 'n', 'focus area width'),
        8: (150, 'n', 'focus area height'),
        11: (112, 'n', 'drop point x, inside the slot entry (4 at 108..124)'),
        12: (64, 'n', 'drop point y, inside the slot entry (60..76)'),
        13: (-10, 'n', 'nudge gauge x, from the drop point'),
        14: (20, 'n', 'nudge gauge y, from the drop point'),
        15: (3, 'nz', 'nudges (frames with 5 held) to seat a piece, 2 px each; divisor'),
        16: (S, 'sprite', 'button sprite (animation 1)'),
        17: (0, 'n', 'button x, from the drop point'),
        18: (-12, 'n', 'button y, from the drop point'),
        19: (S, 'sprite', 'icon sprite (frame 35)'),
        20: (0, 'n', 'icon offset x'),
        21: (2, 'frame', 'icon offset y, also the blink frame (v21 - 2 >= 0)'),
        22: (S, 'sprite', 'badge sprite'),
        23: (0, 'frame', 'badge frame 0'),
        24: (1, 'frame', 'badge frame 1'),
        25: (176, 'n', 'focus area width while carrying'),
        26: (3, 'n', 'sequence length >= 3 (items 0 and 2 are read)'),
        27: (1, 'entry', 'first piece entry (1, 2)'),
        28: (3, 'entry', 'sequence 0: start reference entry'),
        29: (4, 'entry', 'sequence 1: slot entry'),
        30: (5, 'entry', 'sequence 2: end reference entry'),
    }),
}


def minigame_values(mg):
    vals = MINIGAMES[mg]['values']
    out = [0] * (max(vals) + 1)
    for i, (v, _, _) in vals.items():
        out[i] = v
    return out


def stage_ops(mg):
    ids = list(FIXED_INGAME_SPRITES)
    for i, (v, kind, _) in sorted(MINIGAMES[mg]['values'].items()):
        if kind == 'sprite' and v not in ids:
            ids.append(v)
    if ENTRY_SPRITE.get(mg, S) not in ids:
        ids.append(ENTRY_SPRITE.get(mg, S))
    ops = []
    for sid in ids:
        ops += [0, sid, 0]          # 0 sprite palette: drawCell(sprite, palette 0)
        if sid == BOX_SPRITE:
            for pal in range(1, BOX_PALETTES):
                ops += [0, sid, pal]
    return ops


def stage_commands(mg):
    cmds = [0]                      # 0: allocate and clear the entry table (needed first)
    for (eid, x, y, sprite, frame, param, layer) in ENTRIES:
        cmds += [1, eid, x, y, ENTRY_SPRITE.get(mg, sprite), frame, param, layer]
    return cmds


LEVELS = 33
GROUPS = 7      # bonusIds.length (GameController.20:19)
FIRST_ITEM_TEXT = 46    # item ids 46..78: front-end names 46+k, in-game titles 242+k


def level_minigame(k):
    # The first level of theme 0, the only one open at the first start, plays minigame 4;
    # minigame 0 keeps record 20.
    return 4 if k == 0 else k % 20


# Stages played before a level's own minigame: the oven (6) bakes the ring a minigame 3 stage
# leaves and reads the previous stage's type.
STAGES_BEFORE = {6: [3]}


def level_stages(k):
    mg = level_minigame(k)
    return STAGES_BEFORE.get(mg, []) + [mg]


def level_group(k):
    return k % GROUPS


def level_record(k):
    mg = level_minigame(k)
    out = b''
    out += s16(FIRST_ITEM_TEXT + k)     # id: front-end text id; in-game title id - 46 + 242
    out += s16(0)                       # type (stored, not used)
    out += s16(0)                       # best time (stored, not used)
    out += s16(level_group(k))          # group 0..6 (theme)
    out += s16(0)                       # drop flag 0 (non-zero runs the end animation)
    out += s16(0)                       # effect count
    out += s16(0)                       # second list count (skipped)
    stages = level_stages(k)
    out += s16(len(stages))             # stage count
    for mg in stages:
        out += s16(mg)                  # stage type = minigame id
        variant = MINIGAMES[mg]['variant'][0]
        for v in (variant, 222 + mg, 0, 0, 0, 0):   # levelData: variant, stage text, 4 unused
            out += s16(v)
        for lst in (stage_ops(mg), stage_commands(mg), minigame_values(mg)):
            out += s16(len(lst))
            for v in lst:
                out += s16(v)
    return out

# --------------------------------------------------------------------------------------------
# Strings ("/8")
# --------------------------------------------------------------------------------------------

STRING_COUNT = 300      # highest literal id is 276; level ids reach 274

MINIGAME_TEXT = {
    0: 'aim and press 5 to cut the stack',
    1: 'move the brush over every cell',
    2: 'watch the order, then pick the slots',
    3: 'stop the spinning wheel with 5',
    4: 'trace the route with the arrow keys',
    5: 'move and release 5 to fill the cells',
    6: 'match the lanes',
    7: 'hold the cursor on the target',
    8: 'keep the needle in the zone',
    9: 'hold 5 to charge, release to throw',
    10: 'watch the timers',
    11: 'hold 5 on a block, then press 5 on the base',
    12: 'pick the items with 5',
    13: 'hold 5 to build up power',
    14: 'catch the units and bring them home',
    15: 'press up to climb',
    16: 'hold 5 to pour, do not spill',
    17: 'time your jumps',
    18: 'stay inside the path',
    19: 'carry the pieces to the slots',
}

# The three tables are read in different contexts, and the same id means different things in
# each: 3/4 are the prompt options in table 0, Yes/No of the menu confirm in table 1 and Main
# menu/Quit game in the pause menu of table 2; 26/27 are Levels/Play in table 1 and Yes/No in
# table 2. Ids with no label get "Text <id>".

# Table 0: loaded by load step 22 before the sound prompt (state 6, GameController.21:1560-1615).
TABLE0 = {
    3: 'Enable sound?',     # prompt question
    4: 'On',                # option 1 (key 1 selects, musicOn = true)
    5: 'Off',               # option 2 (default)
}

# Table 1: front end, loaded by load step 0 (lists C and E).
TABLE1 = {
    3: 'Yes', 4: 'No',                          # menu confirm options (GC.2:527, GC.3:461-464)
    11: 'Reset progress',                       # options item, link 56
    12: 'Help',                                 # main menu item (link 57) and help title
    13: 'Demo: on', 14: 'Demo: off',            # options item, link 55
    15: 'Vibration: on', 16: 'Vibration: off',  # options item, link 54
    19: 'Loading...',                           # load list A caption (GC.6:270), link wait text
    20: 'Press any key',                        # title screen (GC.21:1495)
    22: 'Exit game?',                           # exit confirm (GC.2:920)
    23: 'Reset all progress?',                  # reset confirm (GC.2:989)
    26: 'Levels',                               # main menu item, level list heading
    27: 'Play',                                 # main menu item, theme grid
    28: 'Level info',                           # main menu item and heading
    29: 'More games',                           # main menu item, primary link
    30: 'Second link',                          # main menu item, secondary link
    31: 'Options',                              # main menu item and heading
    32: 'About',                                # main menu item and credits title
    33: 'Exit',                                 # main menu item
    34: 'Main menu',                            # main menu heading (GC.3:148)
    35: 'All themes finished!',                 # menu state 14 (GC.3:485)
    36: 'Use the arrow keys to move and 5 to select. Press the right soft key to go back.',
    44: 'Music: on', 45: 'Music: off',          # options item, link 53
    87: '%BAbout',                              # credits line 0 (%B = heading)
    88: '%n',                                   # credits blank line
    89: 'Version %V',                           # credits: %V = MIDlet-Version
    191: 'Choose a level',                      # level wheel heading (GC.3:699), theme 0 locked text
    212: 'Rating',                              # level wheel (GC.3:678)
    213: 'Best',                                # level wheel, next to the best score (GC.3:691)
}
for _i in range(7):
    TABLE1[37 + _i] = 'Theme %d' % (_i + 1)                     # theme grid titles (gridMenuIds)
    TABLE1[79 + _i] = 'Theme %d: its levels' % (_i + 1)         # theme panel text (GC.3:264)
    if _i > 0:
        TABLE1[191 + _i] = 'Theme %d is locked' % (_i + 1)      # grid callout, locked
    TABLE1[198 + _i] = 'Theme %d is open' % (_i + 1)            # grid callout, unlocked
for _k in range(LEVELS):
    TABLE1[FIRST_ITEM_TEXT + _k] = 'Level %d' % (_k + 1)        # level names (item ids)
    TABLE1[216 + _k] = 'Level %d: %s.' % (_k + 1, MINIGAME_TEXT[level_minigame(_k)].capitalize())

# Table 2: in game, loaded by load step 8 (list A).
TABLE2 = {
    0: 'Resume',                                # pause menu (GC.20:50 ids 0, 1|2, 5, 3, 4)
    1: 'Sound: on', 2: 'Sound: off',            # pause menu sound row (GC.6:402)
    3: 'Main menu',                             # pause menu, action 9
    4: 'Quit game',                             # pause menu, action 10, and its confirm text
    5: 'Help',                                  # pause menu, action 8, help title
    6: 'Follow the text shown at the start of each game. Press 5 to act.',  # help body
    7: 'Press 5',                               # stage map and result prompts
    9: 'Item A', 10: 'Item B',                  # minigame 12 item labels (values 21, 22; GC.5:1029)
    11: 'Continue',                             # result footer (GC.4:964, GC.6:963)
    16: 'Too slow!', 17: 'Missed!', 18: 'Careful!', 19: 'Bonus!', 20: 'Faster!',
    21: 'Oops!', 22: 'Excellent!', 23: 'Good!', 24: 'Keep going!',     # play feedback
    25: 'Back to the main menu?',               # pause confirm, action 9
    26: 'Yes', 27: 'No',                        # two-option confirm (GC.4:1167-1170)
    30: 'Passed', 31: 'Good', 32: 'Excellent',  # final result headers for grades 0..2
    34: 'Level passed.', 35: 'Well done!', 36: 'Perfect!',   # final result panels
    141: 'Power',                               # meter label (GC.5:1421)
    146: 'Item', 147: 'Count', 148: 'Rating',   # item panels (GC.17:199-256, GC.5:1010)
    152: 'Failed',                              # final result header and panel, failed grade
    276: 'Press 5 to play',                     # demo mode footer (GC.5:1484)
}
for _m in range(20):
    TABLE2[222 + _m] = 'Game %d: %s' % (_m, MINIGAME_TEXT[_m])  # demo text and stage title
for _k in range(LEVELS):
    TABLE2[242 + _k] = 'Level %d' % (_k + 1)                    # in-game level title


def table(labels):
    return ['%s' % labels[i] if i in labels else 'Text %d' % i for i in range(STRING_COUNT)]

# --------------------------------------------------------------------------------------------
# Packs
# --------------------------------------------------------------------------------------------

MIME_TYPES = ['audio/midi']
SOUND_SLOTS = 9


def build():
    files = {}
    files['0'] = u8(len(MIME_TYPES)) + b''.join(u8(len(m)) + m.encode('ascii') for m in MIME_TYPES)
    # "/1": opened at start-up by openResourceAt("/1", 0, 1), which takes record 0 as the
    # quarter-turn cos table (65 entries, 8 fractional bits: cos(0) = 256) and record 1 as atan2's
    # octant table when it has 257 entries; record 1 is left empty, so atan2 keeps its computed one.
    quarter = 64
    cosine = [int(round(256 * math.cos(2 * math.pi * i / 256))) for i in range(quarter + 1)]
    files['1'] = pack([record(ser_ints(cosine)), b''])
    font = record(placeholder_sprite())
    charmap = record(ser_bytes([0] * 256))          # every character draws frame 0
    files['2'] = pack([font, charmap, font, charmap, b'', b'', font, charmap])
    files['3'] = pack([record(level_record(k)) for k in range(LEVELS)])
    files['4'] = pack([record(midi(60 + i), mime=0) for i in range(SOUND_SLOTS)])
    sprite = record(placeholder_sprite())
    sprites = [sprite] * SPRITE_COUNT
    sprites[BOX_SPRITE] = sprites[TARGET_SPRITE] = record(box_sprite())
    # The draw code starts the serve's animation 1 when 0 ends and may end 1 in the same frame;
    # the update counts a catch only while 1 plays, so one-tick animations would never catch.
    sprites[SERVE_SPRITE] = record(placeholder_sprite(SERVE_TICKS))
    files['5'] = pack(sprites)
    image = record(png_1x1())
    files['6'] = pack([image, image])
    maps = [record(ser_ints([-2 if c in MAP1_OUTSIDE else 0 for c in range(MAP_CELLS)]))]
    maps += [record(ser_ints([0] * MAP_CELLS)) for _ in range(1, MAP_RECORDS)]
    files['7'] = pack(maps + [record(tuning_and_node_blob())])
    files['8'] = pack([record(string_table(table(t))) for t in (TABLE0, TABLE1, TABLE2)])
    return files


def write():
    for name, data in sorted(build().items()):
        with open(os.path.join(HERE, name), 'wb') as f:
            f.write(data)
        print('%s: %d bytes' % (name, len(data)))


if __name__ == '__main__':
    write()
